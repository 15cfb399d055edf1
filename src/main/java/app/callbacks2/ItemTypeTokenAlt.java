/*
 * Subclassing TypeToken fixes FileUploadEvent as the type Gson resolves through this token.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import app.model.FileUploadEvent;

public final class ItemTypeTokenAlt extends TypeToken<FileUploadEvent> {
}
