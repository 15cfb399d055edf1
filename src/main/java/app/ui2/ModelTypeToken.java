/*
 * Captures the FileUploadEvent type for Gson deserialization.
 */
package app.ui2;

import app.model.FileUploadEvent;
import com.google.gson.reflect.TypeToken;

public final class ModelTypeToken extends TypeToken<FileUploadEvent> {
}
