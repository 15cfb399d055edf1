/*
 * Subclassing TypeToken fixes a List of Long as the type Gson resolves.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class LongListType extends TypeToken<List<? extends Long>> {
}
