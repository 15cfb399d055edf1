/*
 * Gson TypeToken subclass that supplies the Design type.
 */
package app.ui;

import app.model.Design;
import com.google.gson.reflect.TypeToken;

public final class ResultTypeToken extends TypeToken<Design> {
}
