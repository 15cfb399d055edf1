/*
 * Shows one page of a project as a zoomable image. onCreate rebuilds the Project from the
 * "argProject" JSON argument, and onViewCreated then sets zoom levels and starts loadImage when
 * the project has an encoded id. loadImage first loads a small thumbnail, and once that finishes
 * it loads a higher-resolution image with the thumbnail as placeholder. If the larger image fails,
 * the status text is shown and the page is requested again through pingAndNotifyForPage. A
 * matching "cmdOnTheFlyJpegIsNowThere" event either retries the load or shows a broken-image icon,
 * and raw PDF projects skip image loading entirely.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.core.base.fadeOut
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.into
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToDisplay
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import app.display.displayMetrics
import kotlinx.android.synthetic.main.fragment_viewer_page.*
import app.core.isActiveFragment

class ViewerPage : ScreenFragment() {

    override val screen = Screen.VIEWER_PAGE

    /**
     * Assigned in onCreate, which must run before layoutId or onViewCreated read it.
     */
    lateinit var project: Project

    fun loadImage() {
        if (!project.isRawPdf) {
            tvStatus?.visibility = View.GONE
            val page = project.pages[position]
            // The bound passed to fitSize is twice the screen size in pixels, so a 1080x1920
            // display gives a 2160x3840 bound.
            val size = Size(page.width, page.height).fitSize(
                Size(displayMetrics().widthPixels * 2f, displayMetrics().heightPixels * 2f)
            )

            // Shared setup applied to both the thumbnail and the high-resolution request, so both
            // follow the same cache and size rules.
            val manageCacheAndScale: RequestCreator.() -> Unit = {
                if (project.isCreatedWithoutOpening) {
                    // For projects created without opening, Picasso does not store these images in
                    // its disk or memory cache.
                    networkPolicy(NetworkPolicy.NO_STORE)
                        .memoryPolicy(MemoryPolicy.NO_STORE)
                }

                if (size.width > 0 && size.height > 0)
                    resizeTo(size.width, size.height).centerInside()
                else
                    resizeToDisplay()
            }

            // The thumbnail is the "/344/" variant, and the larger request starts only from this
            // request's completion callback.
            val thumbRequest = loadPath(page.adjustSizePath("/344/"))
            thumbRequest.manageCacheAndScale()
            thumbRequest.into(
                photoView,
                this
            ) { _ ->
                if (isActiveFragment()) {
                    // Screens narrower than 1024 pixels get the "877" path variant, so a
                    // 720-pixel-wide screen uses "877" and a 1440-pixel one uses "1754".
                    val resolution = if (displaySize().x < 1024) "877" else "1754"
                    val hiresRequest = loadPath(page.adjustSizePath("/$resolution/"))
                    hiresRequest.manageCacheAndScale()

                    // The thumbnail already in the view becomes the placeholder, so the view is
                    // not blanked while the larger image loads.
                    photoView?.drawable?.let {
                        hiresRequest.placeholder(it)
                    }

                    photoView?.let { view ->
                        hiresRequest.into(view, this) { loadedHiRes ->
                            // Falls back to the status text and asks for the page again when the full image fails
                            if (!loadedHiRes && isActiveFragment() && !activity.isOfflineWithToast) {
                                tvStatus?.visibility = View.VISIBLE

                                // The page number passed is one-based, so position 0 is reported
                                // as page 1.
                                activity?.let {
                                    project.pingAndNotifyForPage(it, position + 1, page)
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        if (!project.isRawPdf) {
            photoView?.setScaleLevels(1f, 2f, 5f)
        }

        if (project.encodedId.isNotEmpty()) {
            loadImage()
        }
    }

    // Life cycle ======================================================================================


    override val layoutId get() =
            if (project.isRawPdf && !isPdfFreeFlavor) R.layout.fragment_viewer_page_pdf
            else R.layout.fragment_viewer_page

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no argument, a default Project() is used so the lateinit property is always set.
        project = arguments?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Events ==========================================================================================

    fun onEventMainThread(event: Event) {
        // An event matches only when its command, its string equal to encodedId, and its delay
        // equal to this page's id all agree, and getOrNull avoids an exception for an out-of-range
        // position.
        if (event.command == "cmdOnTheFlyJpegIsNowThere" && event.string == project.encodedId
            && event.delay == project.pages.getOrNull(position)?.id) {
            // A null flag counts as success, so only an explicit false shows the broken-image
            // icon.
            if (event.flag != false) {
                loadImage()
            } else if (isActiveFragment()) {
                loadResource(R.drawable.ic_broken_image_gray_24dp)
                    .fit()
                    .centerInside()
                    .into(photoView)
            }
        }
    }
}
