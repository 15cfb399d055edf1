/*
 * Subclassing TypeToken fixes a List of FileItem as the type Gson resolves.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import app.model.FileItem;

import java.util.List;

public final class ModelListType extends TypeToken<List<? extends FileItem>> {
}
