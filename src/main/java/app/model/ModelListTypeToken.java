/*
 * Captures List<? extends Country> so Gson keeps the element type that erasure drops.
 */
package app.model;

import com.dorderio.app.model.Country;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ModelListTypeToken extends TypeToken<List<? extends Country>> {
}
