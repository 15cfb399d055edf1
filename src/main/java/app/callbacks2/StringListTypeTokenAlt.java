/*
 * A second Gson type token for List<? extends String>, same captured type.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListTypeTokenAlt extends TypeToken<List<? extends String>> {}
