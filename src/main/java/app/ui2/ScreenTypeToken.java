package app.ui2;

import app.model.NavigationItem;
import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for deserializing a single NavigationItem.
 */
public final class ScreenTypeToken extends TypeToken<NavigationItem> {
}
