/*
 * Turns a received file path or URL into a video project action. handleUri either redirects to an
 * add-to-video flow, reopens a project already made from that file, or creates a new project.
 * Project creation reports heavy work through a callback that swaps the progress dialog and its
 * dismiss listener. The completion callback then opens the project, shows an error toast, or
 * deletes the result when the dialog was no longer showing. Every path ends by finishing the
 * activity.
 */
package com.dorderio.app

import android.content.Intent
import android.net.Uri
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.core.util.MediaProvider
import com.dorderio.core.util.getIntentUri
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import app.core.AppLogger
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import app.dialogs.ActivityDismissListener
import app.dialogs.VideoCancelDismissListener

/**
 * Subclasses supply the two flags below, which are passed unchanged into redirects and project
 * creation.
 */
abstract class VideoProjectRedirectActivity : FileHandlerActivity() {

    abstract val isSelectingFromGallery: Boolean

    abstract val isVideoTrimmingEnabled: Boolean

    /**
     * Default false; when true, the add-to-video redirect is used even with no saved projects.
     */
    open val isAddToVideoAllowed get() = false

    override val layoutId get() = R.layout.activity_container_no_toolbar

    companion object {
        const val NO_FLAGS2 = 0
    }

    fun handleUri(uriString: String?, suggestedName: String? = null, webUrl: String? = null) {
        val projects = VideoProject.getAll()

        if (uriString != null) {
            // VIEW and EDIT intents skip this branch and always open or create a project directly.
            // The last argument tells the target whether any projects exist.
            if (intent.action != Intent.ACTION_VIEW && intent.action != Intent.ACTION_EDIT && (!projects.isEmpty() || isAddToVideoAllowed)) {
                RedirectTarget.ADD_TO_VIDEO.redirectFromVideo(this, RedirectTarget.VideoRedirect(uriString, suggestedName, isSelectingFromGallery, isVideoTrimmingEnabled, isAddToVideoAllowed, projects.isEmpty()))
                finish()
                return
            }

            // For "/a/b/clip.mp4" this gives "clip.mp4", used by the name-based lookups below.
            val shortName = uriString.substringAfterLast(File.separatorChar)

            // Set by the lookups when a specific source part matched, so the project can open at
            // that part.
            var part: VideoPart? = null

            // Look for a project already made from this file, first by output path, then by source parts, then by file name
            val existingProject =
                projects.find { project ->
                    AppConfig.folderPaths.values.any { folderPath ->
                        AppLogger.toUri(project.getOutputFile(this, folderPath)).path == uriString
                    }
                } ?:
                projects.find { project ->
                    project.firstPartWithFile?.let {
                        (it.sourceUri == uriString).also { match ->
                            if (match)
                                // Only a part whose source URI equals the handled one counts as a match.
                                part = it
                        }
                    } ?: false
                } ?:
                projects.find { project ->
                    project.validParts.find { (it.sourceUri == uriString).also { match -> if (match) part = it } } != null
                } ?:
                projects.find { project -> project.getOutputFile(this).name == shortName } ?:
                projects.find { project ->
                    project.firstPartWithFile?.takeIf { null == shortName }?.also {
                        part = it
                    } != null
                } ?:
                projects.find { project ->
                    project.validParts.find { it.sourceUri?.substringAfterLast(File.separatorChar) == shortName }?.also { part = it } != null
                }

            // Shared between the heavy-processing callback and the completion callback, which runs
            // after it.
            val heavyProcessing = Ref.BooleanRef()

            if (existingProject != null) {
                // The part index is sent as a string, or null when the match was by output file
                // and no part was chosen.
                RedirectTarget.OPEN_VIDEO.redirect(this, existingProject.id, part?.let { existingProject.parts.indexOf(it).toString() })
                finish()
            } else {
                // The heavy-processing callback re-shows the progress dialog with a download or
                // processing message depending on its argument, and installs a dismiss listener
                // that can cancel the work.
                VideoProject.create(this, uriString, isSelectingFromGallery, isVideoTrimmingEnabled, sharedFileName(suggestedName), onHeavyProcessing = {
                    heavyProcessing.element = true

                    progressDialog?.setOnDismissListener(null)
                    dismissProgress()
                    showProgress(R.string.this_may_take_a_while, if (it != null) R.string.downloading_file else R.string.processing)

                    progressDialog?.setOnDismissListener(VideoCancelDismissListener(heavyProcessing, it, this))
                }) { project, error ->
                    if (heavyProcessing.element)
                        // Replaces the cancel listener once work is done, so dismissing now leads
                        // to that listener instead of cancelling.
                        progressDialog?.setOnDismissListener(ActivityDismissListener(this, 0))

                    if (project != null)
                        Event("cmdAddVideoProject", project).post(0L)

                    // A dialog no longer showing means the user dismissed it, so a finished
                    // project is deleted rather than opened.
                    if (isProgressShowing()) {
                        when {
                            project != null -> RedirectTarget.OPEN_VIDEO.redirect(this, project.id)
                            error is IOException -> iToastRes(R.string.the_selected_file_seems_to_be_missing)
                            error != null -> toastCantProcessRequest()
                            else -> iToastRes(R.string.request_cancelled)
                        }
                    } else {
                        project?.delete(this)
                    }

                    finish()
                }
            }
        } else {
            // A null path, e.g. a null Uri from handleVideoUri, ends here.
            iToastRes(R.string.the_selected_file_seems_to_be_missing)
            finish()
        }
    }

    /**
     * The name a new project takes: the suggested one, else that of the shared file (the uri handled
     * may be the app's temporary copy), without its extension.
     */
    private fun sharedFileName(suggestedName: String?) =
        (suggestedName ?: intent.getIntentUri()?.let { MediaProvider.getMediaInfo(it, this).first.path })?.let { File(it).nameWithoutExtension }

    fun handleVideoUri(uri: Uri?, suggestedName: String?) {
        val uriString = uri?.let { subUri -> if (AppLogger.startsWithHttp(subUri.toString())) subUri.toString() else subUri.path }

        handleUri(uriString, suggestedName)
    }
}
