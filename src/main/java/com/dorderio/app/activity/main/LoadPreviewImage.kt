/*
 * Loads page preview images. The outer class, used by the design editor, fetches a resized
 * preview. It hands request setup to LoadPreviewNoStore and the outcome to LoadPreviewCallback.
 * The nested class loads the preview on the scheduling screen, or pings for the next page.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import app.model.Page
import com.dorderio.app.model.Size
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withPlaceholderAndBrokenImage
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy

internal class LoadPreviewImage(
    private val projectPage: Page,
    private val ivPreview: ImageView,
    private val editor: DesignEditorActivity
) : (DesignEditorActivity, Boolean) -> Unit {
    override fun invoke(activity: DesignEditorActivity, success: Boolean) {
        // Skips the load once the activity is finishing or destroyed, so no request targets a dead
        // view.
        if (!activity.isDestroyed && !activity.isFinishing) {
            val smallPreviewUrl = projectPage.adjustSizePath("/877/")

            activity.loadImageWithCallback(
                smallPreviewUrl,
                ivPreview,
                callback = activity,
                throwableCallback = LoadPreviewNoStore(activity, success, ivPreview),
                success = LoadPreviewCallback(editor, projectPage)
            )
        }
    }

    internal class LoadPreviewImage(
        private val page: Page,
        private val scaledDesignSize: Size,
        private val pingFailed: Boolean,
        private val index: Int
    ) : (SchedulePostActivity, Boolean) -> Unit {
        override fun invoke(p1: SchedulePostActivity, p2: Boolean) {
            if (p2) {
                val creator = loadPath(page.adjustSizePath("/877/"))
                // The policy calls configure this same creator, so their return value need not be
                // kept; previews of projects created without opening then bypass Picasso's disk
                // and memory caches.
                if (p1.project.isCreatedWithoutOpening) creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                // A non-positive size falls back per side to 300 wide or 150 high: width 0 and
                // height 200 become 300x200. mutate keeps the placeholder drawable's state
                // separate from other users.
                creator.withPlaceholderAndBrokenImage(
                    p1.ivDesign.drawable.mutate()).resizeTo((scaledDesignSize.width.takeIf { it > 0 } ?: 300f), (scaledDesignSize.height.takeIf { it > 0 } ?: 150f)).into(p1.ivDesign)
            } else if (!pingFailed) {
                // A failed load asks for the page after index only when no earlier ping failed.
                p1.project.pingAndNotifyForPage(p1, index + 1, page)
            }
        }
    }
}
