package app.model

import com.dorderio.app.model.FileAction

/**
 * The state of one file job (upload, download, import or conversion), posted under the event
 * command and stored so that screens can show it again. uri names the file, local path or URL;
 * status is the text shown, its first line the file; data is what the action needs, such as the
 * imported project's id or the JSON list of downloaded paths.
 */
data class FileUploadEvent(
    val event: String,
    val uri: String,
    val notificationId: Int = 0,
    val progress: Int = 0,
    val isIndeterminate: Boolean = false,
    val isExpectUserAction: Boolean = false,
    var status: String = "",
    var action: FileAction? = null,
    val data: String? = null,
    val notificationTag: String? = null
) {
    /**
     * For a failed conversion, the name of the conversion to run again.
     */
    var retryAction: String? = null

    /** Set once a screen has acted on the event, so that others leave it. */
    var handled = false

    /** The command the event is posted under. */
    val command get() = event

    val isUpgrade get() = action == FileAction.UPGRADE

    /** A job still running has no follow-up action yet. */
    val inProgress get() = action == null
}
