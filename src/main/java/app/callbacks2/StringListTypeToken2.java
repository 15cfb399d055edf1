/*
 * Gson type token keeping the generic type List of String.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListTypeToken2 extends TypeToken<List<? extends String>> {
}
