package app.callbacks2;

import app.model.Format;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson type token keeping the generic type List of Format.
 */
public final class ObjectListTypeTokenB extends TypeToken<List<? extends Format>> {
}
