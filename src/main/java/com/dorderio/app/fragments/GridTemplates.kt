/*
 * Shows collage grid layouts in a three-column list, fetched from the "grid/fetch" endpoint three
 * photo counts at a time. fetchItems first makes sure a placeholder PNG has been copied from the
 * assets into the svgCache directory. It then posts the photo-count range and cell size, writes
 * each returned layout to the cache as an SVG file on a background thread, and records the batch
 * in Cache.generatedTemplatesByKey before updating the list on the UI thread. GridViewHolder shows
 * the cached SVGs in a WebView, getPreviewUri turns that WebView into a PNG, and selectTemplate
 * passes the preview and grid JSON on to project creation.
 */
package com.dorderio.app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.forEachJsonObject
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.toastIfOfflineInFragment
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.invitations.R
import app.display.ResourceHelper
import app.display.ScreenProvider
import java.io.File
import kotlin.jvm.internal.Ref
import app.model.GridArrangement
import app.model.SizeHolder
import okhttp3.FormBody
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import app.core.isActive
import app.core.logVerbose
import app.util.setupWebView
import app.core.toUri

class GridTemplates : Templates() {

    private val gridScreen = Screen.GRID_TEMPLATES

    override fun getScreen2(): ScreenProvider {
        return gridScreen
    }

    override fun restoreInstanceState(bundle: Bundle?) {
        super.restoreInstanceState(bundle)
        // Runs after the base restore, so the grid always ends up with three columns.
        setColumnCount(3)
    }

    /**
     * Create ViewHolders for the appropriate layout type.
     */
    override fun createDefaultViewHolder(view: View, i: Int): RecyclerViewHolder<SizeHolder> {
        // View type 3 marks grid items; getItemViewType and getLayoutRes must use the same number.
        return if (i == 3)
            GridViewHolder(view)
        else super.createDefaultViewHolder(view, i)
    }

    /**
     * Selects appropriate view type for a given layout position.
     */
    override fun getItemViewType(i: Int): Int {
        return if (items[i] is GridArrangement)
            3
        else
            super.getItemViewType(i)
    }

    override fun getLayoutRes(i: Int): Int {
        return if (i == 3)
            R.layout.item_grid_template
        else
            super.getItemLayoutId(i)
    }

    override fun fetchItems(refresh: Boolean) {
        // Without the placeholder file, the method returns early and calls itself again once the
        // copy has been attempted.
        if (!File(File(ResourceHelper.cacheDirectory, "svgCache").apply { mkdirs() }, "imageplaceholder_no_text.png").exists()) {
            // The placeholder image has to be copied from the assets before any grid can be shown
            doAsyncLogged {
                // Locking on the class and checking again inside the lock keeps two concurrent
                // fetches from writing the same file.
                synchronized(GridTemplates::class.java) {
                    if (!File(File(ResourceHelper.cacheDirectory, "svgCache").apply { mkdirs() }, "imageplaceholder_no_text.png").exists()) {
                        weakRef.get()?.activity?.assets?.open("imageplaceholder_no_text.png")?.use { input ->
                            File(File(ResourceHelper.cacheDirectory, "svgCache").apply { mkdirs() }, "imageplaceholder_no_text.png").outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }

                    // Calls fetchItems again on the UI thread, where the outer file check now
                    // normally passes.
                    uiThread { it.fetchItems(refresh) }
                }
            }

            return
        }

        val cacheKey = defaultCacheKey

        val p = getRecyclerPagination()

        // Example: a refresh asks for 1 to 3 photos; after that, with lastPage 3, the next page
        // asks for 4 to 6.
        val minPhotos = if (refresh) 1 else p.lastPage + 1

        val maxPhotos = minPhotos + 3 - 1

        logVerbose("fetching grids for num of images: $minPhotos - $maxPhotos")

        // The same cell size is sent to the server and used as the SVG viewBox.
        val rightWidth = computeCellSize(null, null)

        val body = FormBody.Builder()
            .add("min_photos", "$minPhotos")
            .add("max_photos", "$maxPhotos")
            .add("width", rightWidth.width.toString())
            .add("height", rightWidth.height.toString())
            .build()

        val fragment = this

        // The callback checks isActive first, so nothing touches a fragment that is no longer
        // active.
        FirestarterK<JSONObject>(activity, "grid/fetch", body) { result ->
            if (fragment.isActive()) {
                // Only a "SUCCESS" status counts; a null result or any other status falls through
                // to the failure branch.
                if (result.result?.optString("STATUS") == "SUCCESS") {
                    // lastPage stores the highest photo count fetched, not a page number.
                    // hasMorePages compares it against Dorderio.maxTemplateRows.
                    p.lastPage = maxPhotos

                    val list = result.result?.optJSONArray("MESSAGE")

                    if (list != null && list.length() > 0) {
                        fragment.doAsyncLogged {
                            // Numbering starts from the arrangement length of the first grid.
                            // Example: lengths 1,1,2,2,2 give indices 1,2,1,2,3.
                            val joArrangement = list.getJSONObject(0).getJSONObject("arrangement")
                            var lastProcessedNumOfPhotos = joArrangement.length()
                            var lastIndex = 1
                            val items = ArrayList<SizeHolder>()
                            list.forEachJsonObject { joGrid ->
                                val grid = GridArrangement(joGrid.getJSONObject("arrangement"))

                                // Grids with the same number of photos are numbered consecutively
                                if (grid.arrangement.length() == lastProcessedNumOfPhotos)
                                    grid.index = lastIndex++
                                else {
                                    // The count advances by exactly one when the length changes,
                                    // and the index restarts at 1.
                                    lastProcessedNumOfPhotos += 1
                                    lastIndex = 1
                                    grid.index = lastIndex++
                                }

                                // An SVG that is already cached is reused; format must be non-null
                                // here or the !! throws.
                                val f = grid.cacheFile(format!!, preview = false)

                                if (!f.exists()) {
                                    // Each rect gets a gainsboro fill, so the photo slots show as
                                    // grey boxes.
                                    val defs = joGrid.getString("defs").replace("<rect id", """<rect fill="gainsboro" id""")

                                    val svgString =
                                        """<svg viewBox="0 0 ${rightWidth.width} ${rightWidth.height}" width="100%" height="100%" xmlns="http://www.w3.org/2000/svg"
                        xmlns:xlink="http://www.w3.org/1999/xlink">
                        <defs id="layout_defs">${defs}</defs>
                        <g class="main"><title>Main</title>${joGrid.getString("svg")}</g></svg>"""
                                    svgString.byteInputStream().use { inputStream ->
                                        f.outputStream().use {
                                            inputStream.copyTo(it)
                                        }
                                    }
                                }

                                items += grid
                            }

                            // A refresh replaces the cached list and its timestamp. Loading more
                            // only appends if a list already exists under the key.
                            if (refresh) {
                                Cache.generatedTemplatesByKey[cacheKey] = items
                                updateCacheTimestamp(cacheKey)
                            } else {
                                Cache.generatedTemplatesByKey[cacheKey]?.addAll(items)
                            }

                            // On the UI thread, a refresh replaces the adapter items and later
                            // pages are appended; either way the loading state is cleared.
                            uiThread { screen ->
                                if (refresh)
                                    screen.setCachedItems(items)
                                else
                                    screen.addItems(items)

                                screen.clearLoading()
                            }
                        }
                    } else {
                        // The empty view appears only when nothing is listed yet; a toast shows if
                        // the device is offline.
                        if (isEmpty)
                            showEmptyView()

                        fragment.toastIfOfflineInFragment(R.string.could_not_fetch_templates)
                        fragment.clearLoading()
                    }
                } else {
                    if (isEmpty)
                        showEmptyView()

                    fragment.toastIfOfflineInFragment(R.string.could_not_fetch_templates)
                    fragment.clearLoading()
                }
            }
        }
    }

    inner class GridViewHolder(view: View) : BaseItemHolder(view, true) {
        private val webView = view.findViewById(R.id.wvTemplate) as WebView

        init {
            val flTemplate = view.findViewById<View>(R.id.flTemplate)!!
            // Giving the container the cell size keeps the WebView the same size as the SVG
            // viewBox.
            applyCellSize(flTemplate)
            setupWebView(webView)
        }

        override fun bindItem(i: Int, item: SizeHolder) {
            val grid = item as GridArrangement

            // The transition name is unique per cache key and position.
            webView.transitionName = "${defaultCacheKey}_$i"

            // Clearing the page first stops a recycled holder from showing its previous grid until
            // the delayed load runs.
            webView.loadUrl("about:blank")

            runAfterDelay {
                val f = findFormatForItem(grid)!!

                // Loads the cached SVG file written by fetchItems by its file URI.
                webView.loadUrl(grid.cacheFile(f, preview = false).toUri().toString())
            }
        }
    }

    /**
     * The "_grids" suffix keeps grid entries apart from the base class's cache entries.
     */
    override val defaultCacheKey: String
        get() = "${super.defaultCacheKey}_grids"

    /**
     * Draws the WebView at its current size onto a white background. A width or height of zero
     * makes createBitmap throw.
     */
    override fun getPreviewUri(view: View, index: Int, item: SizeHolder): Uri? {
        val arrangement = item as? GridArrangement ?: return null

        val previewContainer = view!!.findViewById(R.id.wvTemplate) as WebView
        val bitmap = Bitmap.createBitmap(previewContainer.width, previewContainer.height,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        previewContainer.draw(canvas)

        val f = findFormatForItem(item)!!

        // The preview PNG is a separate file from the SVG and is overwritten each time this runs.
        val file = arrangement.cacheFile(f, preview = true)

        file.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            // The bitmap is recycled once compressed, inside the stream's use block.
            bitmap.recycle()
        }

        return file.toUri()
    }

    /** Picks a collage: a design of the size is made, and the editor opens it with the collage's preview and its grid. */
    override fun selectTemplate(view: View?, position: Int, item: SizeHolder) {
        // Items that are not grids go to the base implementation; a null view ends the call with
        // no action.
        val grid = item as? GridArrangement ?: return super.selectTemplate(view, position, item)
        val itemView = view ?: return
        val params = JSONObject().put("grid", grid.arrangement)
        // A null format is sent as id 0. The preview URI is taken from the view as it looks at
        // this moment.
        createProjectFromTemplate(position, null, format?.id ?: 0L, false, 0, params, LoadEditorCallback(this, restrictions, Ref.ObjectRef(),
            position, item, itemView, format, getPreviewUri(itemView, position, item)?.toString(), true, Ref.ObjectRef(), params, null))
    }

    override fun isAddPageFlow(): Boolean = false
    /**
     * The add-page item is hidden in both change-template flows.
     */
    override fun hasAddPageItem(): Boolean = flow != PickTemplateFlow.CHANGE_TEMPLATE && flow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
    override val screen: Screen get() = gridScreen
    override fun isSearchVisible(): Boolean = false

    override val hasMorePages: Boolean get() {
        val lastPage = getRecyclerPagination().lastPage
        // Example: with maxTemplateRows 9, fetching 1–3, 4–6 and 7–9 brings lastPage to 9, which
        // stops paging.
        return lastPage < Dorderio.maxTemplateRows
    }
}
