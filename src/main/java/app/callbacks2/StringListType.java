/*
 * Subclassing TypeToken fixes a List of String as the type Gson resolves.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListType extends TypeToken<List<? extends String>> {
}
