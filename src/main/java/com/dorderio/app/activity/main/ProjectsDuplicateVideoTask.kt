/*
 * Copies a video project on a background thread. It builds a new VideoProject, gives it a title,
 * the source's timestamp and revision, rendered output files, cloned parts and sticker elements,
 * and saves it synchronously. On the UI thread it then hides progress, stores the new id just
 * after the source in the saved id list and adds the copy to the Projects list at the same spot.
 * Any throwable is logged and reported in a contact-error dialog.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.google.gson.reflect.TypeToken
import app.callbacks2.AppConfig
import kotlin.jvm.internal.Lambda
import app.core.logThrowable
import org.jetbrains.anko.uiThread
import com.dorderio.core.util.getObject
import app.display.putObject

/** Part of [Projects.duplicateProject]. */
internal class ProjectsDuplicateVideoTask(private val project: VideoProject, private val position: Int) : Lambda<Unit>(1), (org.jetbrains.anko.AnkoAsyncContext<Projects>) -> Unit {
    override fun invoke(ctx: org.jetbrains.anko.AnkoAsyncContext<Projects>) {
        try {
            val duplicate = VideoProject()
            // A title that starts with the source id counts as a default, so the copy uses its own
            // id. Otherwise a trailing -number is stripped, so "Party-2" becomes "Party" and
            // "A-B-3" becomes "A-B".
            duplicate.uniqueTitle = if (project.title.startsWith(project.id)) // If the title is default, follow the default of this duplicate
                duplicate.id
            else
                project.title.let { if (Regex(".+?-[0-9]+").matches(it)) it.substringBeforeLast('-') else it }

            duplicate.lastModifiedMs = project.lastModifiedMs
            duplicate.revision = project.revision

            // toSet removes repeated values, so each distinct file type is checked and copied
            // once.
            for (fileType in AppConfig.fileTypes.values.toSet()) {
                // If the fragment or its activity is gone, the task returns at once without saving
                // or touching the UI, and files already copied stay on disk.
                if (project.isRendered(ctx.weakRef.get()?.activity ?: return, fileType)) {
                    val original = project.getOutputFile(ctx.weakRef.get()?.activity ?: return, fileType)
                    val copy = duplicate.getOutputFile(ctx.weakRef.get()?.activity ?: return, fileType)

                    // Any file already at the copy's path is replaced, and the next line gives the
                    // copy the original's modification time.
                    original.copyTo(copy, overwrite = true)

                    copy.setLastModified(original.lastModified())
                }
            }

            // Each part is cloned so the copy does not share part objects with the source.
            duplicate.parts = ArrayList<VideoPart>().apply {
                for (part in project.parts) {
                    add(part.clone())
                }
            }

            duplicate.saveStickerElements(project.stickerElementsJson)
            // Saving synchronously here finishes the save before the UI step records the new id.
            duplicate.saveWithDefaults(async = false)

            ctx.uiThread {
                it.setProgressVisibility(View.GONE)

                with (prefs) {
                    val ids = getObject<MutableList<String>>("prefsKeyVideoProjects", object : TypeToken<MutableList<String>>() {})

                    // With position 2 and five ids (lastIndex 4), the id goes in at index 3. At
                    // position 4 or beyond it is appended, which for position 4 is the same index
                    // 5.
                    if (position < ids.lastIndex)
                        ids.add(position + 1, duplicate.id)
                    else
                        ids.add(duplicate.id)

                    putObject("prefsKeyVideoProjects", ids, object : TypeToken<MutableList<String>>() {})
                }

                // The in-memory list gets the copy at position + 1, in the same order as the
                // stored ids.
                it.add(position + 1, duplicate)
            }
        } catch (e: Throwable) {
            // A copy or save failure ends up here and is shown on the UI thread after logging.
            logThrowable(6, e)

            ctx.uiThread {
                it.setProgressVisibility(View.GONE)
                it.activity?.showContactErrorDialog("duplicate_video", e)
            }
        }
    }
}
