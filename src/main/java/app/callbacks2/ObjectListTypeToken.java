/*
 * Gson type token keeping the generic type List of ListItem.
 */
package app.callbacks2;

import app.model.ListItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ObjectListTypeToken extends TypeToken<List<? extends ListItem>> {
}
