package app.editor;

import com.dorderio.app.model.VideoProject;

/**
 * Gives access to a video project.
 */
public interface VideoProjectProvider {
    /**
     * A single accessor, so callers can read a video project without knowing the concrete screen.
     */
    VideoProject getVideoProject();
}
