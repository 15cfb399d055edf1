/*
 * Subclassing TypeToken fixes a List of AppInfo as the type Gson resolves.
 */
package app.callbacks2;

import com.google.gson.reflect.TypeToken;

import app.model.AppInfo;

import java.util.List;

public final class ResponseListType extends TypeToken<List<AppInfo>> {
}
