/*
 * Gson TypeToken subclass that supplies the ProjectPermission type.
 */
package app.ui;

import app.model.ProjectPermission;
import com.google.gson.reflect.TypeToken;

public final class ProductTypeToken extends TypeToken<ProjectPermission> {
}
