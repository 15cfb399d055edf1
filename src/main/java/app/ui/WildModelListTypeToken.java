/*
 * Gson type token that captures List<? extends FileItem> for generic deserialization.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.model.FileItem;

public final class WildModelListTypeToken extends TypeToken<List<? extends FileItem>> {
}
