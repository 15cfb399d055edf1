/*
 * Lists shapes for the editor's shape picker one category at a time, loading each category either
 * as a JSON shape library fetched by URL or, when delegation is on, by posting events that another
 * component answers. fetchItems picks the category index, tries the cache and then sends the
 * request. Every answer (the network callback or onEventMainThread) goes through parseElements
 * into showShapes, which either shows one selected category or appends a page to the unfiltered
 * list. lastSearch and categoryIndex link a request to its answer, so answers for a category that
 * is no longer selected are dropped.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Size
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.core.util.snakeCaseToTitle
import com.dorderio.invitations.R
import app.core.AppLogger
import app.core.active
import app.display.resourceId
import app.display.string
import org.json.JSONArray
import org.json.JSONObject

class ShapePicker : ElementPicker() {
    companion object {
        /**
         * Order matters: categoryIndex indexes this list directly, both for the request URL and
         * for the labels built in fetchCategories.
         */
        val categories2 = listOf("basic", "animal", "arrow", "dialog_balloon", "electronics", "flowchart", "game", "math", "misc", "music", "object", "symbol", "web")
    }

    /**
     * When true, shapes and categories arrive through events handled in onEventMainThread instead
     * of the network request.
     */
    var delegateShapeRequests = false
    override val screen = Screen.SHAPE_PICKER

    override val categoryDescription = elementPicker.dropDown.shapeCategory.key

    override val emptyMessageRes
        get() = if (isNotLoggedIn) super.emptyMessageRes else R.string.sign_in_to_gain_completely_free_access_to_hundreds_of_customizable_shapes

    /**
     * Category in effect when the request was sent; an answer is used only while this still equals
     * category.
     */
    private var lastSearch = ""
    /**
     * Index into categories2, which doubles as the page number when no category is selected.
     */
    private var categoryIndex = -1

    override fun fetchItems(refresh: Boolean) {
        super.fetchItems(refresh)

        lastSearch = category
        // Entries of categories are one ahead of categories2
        categoryIndex = categories.indexOf(category) - 1

        // No category is selected, so the category index below -1 or 0 gives a negative result;
        // the list then pages through categories2, starting at 0 on refresh or else at lastPage +
        // 1 (lastPage 2 loads categories2[3]).
        if (categoryIndex < 0) {
            category = ""
            lastSearch = category
            categoryIndex = if (refresh) 0 else getRecyclerPagination().lastPage + 1
        }

        // A next page already cached under the screen name plus categories[categoryIndex + 1] is
        // shown without any request.
        if (!refresh && category.isEmpty() && categories.isNotEmpty()) {
            Cache.elementsByKey[screen.name + "_" + categories.getOrNull(categoryIndex + 1)]?.let { nextItems ->
                if (nextItems.isNotEmpty()) {
                    showShapes(nextItems, true)
                    return
                }
            }
        }

        if (delegateShapeRequests)
            Event("cmdRequestShapes", categoryIndex).post(0)
        else {
            val url = "assets/js/editor/modules/shapelib/${categories2[categoryIndex]}.json"
            FirestarterK<Any>(activity, url) { result ->
                // Check if the search is still relevant and the fragment is active
                if (lastSearch == category && this@ShapePicker.active) {
                    // False when the result is not a JSONObject or has no "data" key.
                    val hasData = (result.result as? JSONObject)?.has("data") ?: false
                    if (hasData) {
                        val jaShapes = (result.result as JSONObject).getJSONArray("data")
                        showShapes(parseElements(jaShapes, result.result as JSONObject).toList(), false)
                    } else {
                        // The error is shown only while the fragment is added, but the empty
                        // message is shown either way.
                        if (isAdded)
                            showRequestError()

                        showEmptyMessage()
                    }
                }
            }
        }
    }

    /**
     * Paging applies only to the unfiltered list, where each page is one whole category.
     */
    override val isPaginationEnabled
        get() = isPaginationAllowed && category.isEmpty()

    /**
     * Handles four cases: a selected category from cache, a selected category that is empty, a
     * fresh selected category (cached under defaultCacheKey), or a page of the unfiltered list.
     */
    fun showShapes(items: List<MarketplaceItem>, fromCache: Boolean) {
        if (fromCache && category.isNotEmpty()) {
            setCachedItems(items)
        } else if (items.isEmpty() && category.isNotEmpty()) {
            showEmptyMessage()
        } else if (items.isNotEmpty() && category.isNotEmpty()) {
            Cache.elementsByKey[defaultCacheKey] = items.toMutableList()
            putCacheTime()
            setCachedItems(items)
        } else if (items.isNotEmpty()) {
            if (!fromCache) {
                // A fresh first page drops every per-category cache entry before refilling them
                // page by page.
                if (categoryIndex == 0)
                    categories.forEach { Cache.elementsByKey.remove(screen.name + "_" + it) }

                categories.getOrNull(categoryIndex + 1)?.let { nextCategory ->
                    Cache.elementsByKey[screen.name + "_" + nextCategory] = items.toMutableList()
                    putCacheTimeDefault(screen.name + "_" + nextCategory)
                }
            }

            getRecyclerPagination().lastPage = categoryIndex
            // Because categories is one ahead, the last page is categories.lastIndex - 1; with 13
            // entries in categories2 and 14 in categories, more pages remain while categoryIndex <
            // 12.
            getRecyclerPagination().isMorePages = categoryIndex < categories.lastIndex - 1

            if (categoryIndex == 0) {
                Cache.elementsByKey[defaultCacheKey] = items.toMutableList()
                putCacheTime()
                setCachedItems(items)
            } else {
                // Later pages are appended to the cached list and the adapter; if no cached list
                // exists, only the adapter grows.
                Cache.elementsByKey[defaultCacheKey]?.addAll(items)
                addItemsDefault(items)
            }
        }

        // Runs on every branch, even when items is empty and no category is selected.
        clearLoading()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        delegateShapeRequests = arguments?.getBoolean("argDelegateShapeRequests") ?: false
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)
        elementPicker.shapeList.set(recyclerView)
    }

    override fun fetchCategories() {
        if (delegateShapeRequests)
            Event("cmdRequestShapeCategories").post(0)
        else
            setCategories(categories2.map { "shapes_$it".resourceId("string").takeIf { id -> id != 0 }?.let { id -> string(id) } ?: it.snakeCaseToTitle() })
    }

    override fun parseElements(jaData: JSONArray, sizeSource: JSONObject?, animate: Boolean): List<EditorElement> =
        (0 until jaData.length()).map { jaData.getJSONObject(it) }.mapIndexed<JSONObject, EditorElement> { index, jo ->
            val shapeSize = jo.takeIf { it.has("size") }?.getDouble("size")?.toFloat() ?:
            sizeSource?.takeIf { it.has("size") }?.getDouble("size")?.toFloat() ?:
                300f

            val strokeWidth = shapeSize / 20f
            // The box is padded by one stroke width on each side and the path is shifted by the
            // same amount; for size 300, strokeWidth is 15, the viewBox is 330 by 330, and the
            // drawn stroke width is 3.
            val boxSize = shapeSize + 2 * strokeWidth
            val viewBox = "0 0 $boxSize $boxSize"
            val scaledStrokeWidth = shapeSize / 100f
            val fillColor = "#404E62"
            val strokeColor = "#405E7F"
            val path = jo.getString("path")
            val svgString = "<svg xmlns='http://www.w3.org/2000/svg' " +
                    "width='100' " +
                    "height='100' " +
                    "viewBox='$viewBox'>" +
                    "<path " +
                    "transform='translate($strokeWidth, $strokeWidth)' " +
                    "fill='$fillColor' " +
                    "stroke='$strokeColor' " +
                    "stroke-width='$scaledStrokeWidth' " +
                    "stroke-dasharray='none' " +
                    "d='$path'" +
                    "></path>" +
                    "</svg>"
            AppLogger.logVerbose("svg2: $svgString")

            // The element id is the shape's position in the array.
            EditorElement(index.toString(), ElementType.shape).apply {
                this.svgString = svgString
                this.svgPath = path
                this.fillColor = fillColor
                this.strokeColor = strokeColor
                this.strokeWidth = scaledStrokeWidth
                this.size = Size(shapeSize, shapeSize)
            }
        }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdProcessShapes" -> if (lastSearch == category) showShapes(parseElements(event.data as JSONArray).toList(), false)
            "cmdGotShapeCategories" -> setCategories(event.data as MutableList<String>)
        }
    }
}
