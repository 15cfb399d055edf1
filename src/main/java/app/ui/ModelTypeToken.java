/*
 * Gson type token that captures FileUploadEvent for generic deserialization.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import app.model.FileUploadEvent;

public final class ModelTypeToken extends TypeToken<FileUploadEvent> {
}
