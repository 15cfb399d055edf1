package app.callbacks2;

import app.model.Format2;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson type token keeping the generic type List of Format2.
 */
public final class ObjectListTypeTokenB extends TypeToken<List<? extends Format2>> {
}
