/*
 * Gson type token that keeps the generic type List of FontUploadedEvent for parsing.
 */
package app.callbacks2;

import app.model.FontUploadedEvent;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class DocumentListTypeToken extends TypeToken<List<? extends FontUploadedEvent>> {
}
