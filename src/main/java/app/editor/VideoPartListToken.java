/*
 * Gson type token that captures a List of DocumentVersion subtypes.
 */
package app.editor;

import app.model.DocumentVersion;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class VideoPartListToken extends TypeToken<List<? extends DocumentVersion>> {
}
