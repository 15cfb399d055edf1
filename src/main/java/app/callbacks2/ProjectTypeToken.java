/*
 * Gson type token for reading a single Project from JSON.
 */
package app.callbacks2;

import com.dorderio.app.model.Project;
import com.google.gson.reflect.TypeToken;

public final class ProjectTypeToken extends TypeToken<Project> {
}
