/*
 * Gson type token for parsing JSON into a VideoProject.
 */
package app.editor;

import com.dorderio.app.model.VideoProject;
import com.google.gson.reflect.TypeToken;

public final class VideoProjectToken extends TypeToken<VideoProject> {
}
