/*
 * Gson TypeToken subclass that keeps the generic type List<ProjectPermission> at runtime.
 */
package app.ui;

import app.model.ProjectPermission;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class PriceListTypeToken extends TypeToken<List<ProjectPermission>> {
}
