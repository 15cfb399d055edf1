package app.editor;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Token for a list of strings.
 */
public final class StringListToken extends TypeToken<List<? extends String>> {
}
