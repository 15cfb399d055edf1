/*
 * Captures List<NavigationItem> so Gson keeps the element type when deserializing.
 */
package app.ui2;

import app.model.NavigationItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ListOfItemsTypeToken extends TypeToken<List<NavigationItem>> {
}
