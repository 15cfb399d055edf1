package com.dorderio.app.widget

import android.content.Context
import app.display.ResourceHelper
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.core.fragment.OptionItem
import com.dorderio.invitations.R

/**
 * The options of a video project, each offered where [isAvailable] allows it for the project and
 * the screen showing it.
 */
enum class VideoAction(
    override val iconId: Int,
    override val titleId: Int,
    val isAvailable: (VideoProject, Context) -> Boolean,
    val hideWhenEditing: Boolean = false,
    val hideWhenNotEditing: Boolean = false
) : OptionItem {
    SAVE(R.drawable.ic_save_24dp, R.string.save, VideoActionHostUnlinked),
    UPLOAD_TO_MY_ASSETS(R.drawable.ic_file_upload_24dp, R.string.my_assets, VideoActionNoBrandKit),
    UPLOAD_TO_WORKSPACE_ASSETS(R.drawable.ic_file_upload_24dp, R.string.workspace_assets, VideoActionWorkspaceNoBrandKit),
    UPLOAD_TO_YOUTUBE(R.drawable.source_youtube, R.string.video_action_youtube, VideoActionYouTubeUnlinked),
    EDIT(R.drawable.ic_edit_24dp, R.string.edit, VideoActionTrue, hideWhenEditing = true),
    VIEW(R.drawable.editor_view_video, R.string.video_action_view, VideoActionFileExists),
    SHARE(R.drawable.ic_share_24dp, R.string.share, VideoActionHostUnlinkedAgain),
    DUPLICATE(R.drawable.ic_content_copy_24dp, R.string.video_action_duplicate, VideoActionTrue, hideWhenEditing = true),
    DELETE(R.drawable.ic_delete_24dp, R.string.video_action_delete, VideoActionTrue);

    companion object {
        /** The part type of the project in the last options dialog. */
        var partType: VideoPart.Type? = null
    }

    /**
     * A screen that shows video projects: its brand kit context decides where videos are saved.
     */
    interface VideoActionHost {
        val brandKitContext: BrandKitContext?

        val videoTitle: String
            get() = ResourceHelper.getString(R.string.video)

        fun getProjectVideoTitle(project: VideoProject): String = project.title
    }
}

/** The video editor, while it shows a project that is only viewed. */
val VideoAction.VideoActionHost.isReadOnly: Boolean
    get() = (this as? VideoEditorActivity)?.isReadOnly == true

/** The project that the host is assembling a video for. */
val VideoAction.VideoActionHost.pendingVideo: VideoProject?
    get() = (this as? VideoEditorActivity)?.pendingVideo

val VideoAction.VideoActionHost.isAssembling: Boolean
    get() = (this as? VideoEditorActivity)?.isAssembling == true

/** A file type that the host requires for its videos, whatever the project chose. */
val VideoAction.VideoActionHost.extensionOverride: String?
    get() = if (brandKitContext != null) "mp4" else null

fun VideoAction.VideoActionHost.getVideoExtension(project: VideoProject): String? = extensionOverride ?: project.assembledFileExtension
