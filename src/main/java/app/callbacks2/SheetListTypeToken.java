package app.callbacks2;

import app.model.AppInfo;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson type token keeping the generic type List of AppInfo.
 */
public final class SheetListTypeToken extends TypeToken<List<AppInfo>> {
}
