/*
 * Gson TypeToken subclass that keeps the generic type List<? extends FileItem> at runtime.
 */
package app.ui;

import app.model.FileItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ItemListTypeToken extends TypeToken<List<? extends FileItem>> {
}
