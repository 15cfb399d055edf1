/*
 * Captures Design as a Gson type token, so JSON can be read into a Design.
 */
package app.editor;

import com.google.gson.reflect.TypeToken;

import app.model.Design;

public final class DesignTypeToken extends TypeToken<Design> {
}
