/*
 * Gson TypeToken that captures List<? extends Project>, so Gson can rebuild the generic list type.
 */
package app.network;

import com.dorderio.app.model.Project;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ProjectListTypeToken extends TypeToken<List<? extends Project>> {
    public ProjectListTypeToken() {
        super();
    }
}
