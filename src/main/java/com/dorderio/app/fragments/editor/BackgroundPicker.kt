/*
 * Lists editor backgrounds, with content that depends on the background entry of the restrictions
 * object. onCreate copies that entry into basicJson and, if it has images.list, builds a fixed
 * list of backgroundElements from those URLs. That fixed list turns off category browsing.
 * Otherwise, when the background function is restricted, categories come from api/search/category
 * and pages of elements from api/search/backgrounds, parsed by parseElements. setCachedItems puts
 * transparent and color entries in front of the items according to the "basic" flags, and clicks
 * post cmdElementSelected events.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.replaceImageFolder
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.util.toLowerCaseName
import app.display.ScreenProvider
import app.core.isActive
import org.json.JSONArray
import org.json.JSONObject

class BackgroundPicker : ElementPicker() {
    override val screen = Screen.BACKGROUND_PICKER
    private val categoryKey = imagePicker.dropDown.backgroundCategory.key
    private var basicJson: JSONObject? = null
    private var backgroundElements: List<EditorElement>? = null
    /**
     * Falls back to an empty object, so the color entry never gets null permissions.
     */
    private val backgroundPermissions get() = basicJson ?: JSONObject()

    /**
     * Categories and server paging are used only when there is no fixed list and the function is
     * restricted.
     */
    override fun usesCategories() = backgroundElements == null && isFunctionRestricted("function_use_dorderio_background")

    override val isPaginationEnabled get() = usesCategories() && isPaginationAllowed

    override fun setCachedItems(items: Collection<MarketplaceItem>) {
        val modifiedItems = if (items != null) ArrayList<MarketplaceItem>().apply {
            // Outside the company flow, the extra entries are always added. In the company flow,
            // basicJson must exist and basic.color must not be false, so {"basic":{"color":false}}
            // adds nothing.
            if (!isCompanyFlow || basicJson != null && basicJson?.optJSONObject("basic")?.optBoolean("color") != false) {
                // Transparent is left out only when basic.image is explicitly false, and a missing
                // key counts as allowed.
                if (basicJson?.optJSONObject("basic")?.optBoolean("image") != false)
                    add(EditorElement("id_transparent", ElementType.background))

                add(
                    EditorElement("id_color", ElementType.background).apply {
                        permissions = backgroundPermissions
                    }
                )
            }
        } + items else
            items

        super.setCachedItems(modifiedItems)
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        with(imagePicker.imageList) {
            imagePicker.imageList.backgrounds.set(recyclerView)
        }
    }

    override fun fetchCategories() {
        FirestarterK<JSONArray>(
            activity,
            "api/search/category?type=background",
            callback = {
                val result = it.result

                if (result != null) {
                    val categories = ArrayList<String?>()
                    result.mapJsonArrayTo(categories, CategoryNameMapper)
                    // Categories without a "name" map to null and are removed here.
                    setCategories(categories.filterNotNull())
                } else if (isActive)
                    showRequestError()
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override val categoryDescription get() = categoryKey


    override fun onLoadingStateChanged(beginning: Boolean) {
        // Without categories, the local items are shown at once and the loading state is cleared,
        // with no request.
        if (usesCategories()) {
            fetchElements(beginning, "api/search/backgrounds")
            super.onLoadingStateChanged(beginning)
        } else {
            setItems()
            clearLoading()
        }
    }

    /**
     * A fixed list takes precedence, then the inherited items if restricted, and otherwise the
     * list is empty.
     */
    override val itemsCopy: List<MarketplaceItem> get() = backgroundElements ?: (
            if (isFunctionRestricted("function_use_dorderio_background"))
                super.itemsCopy
            else
                emptyList()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        basicJson = restrictions.optJSONObject(ElementType.background.toLowerCaseName())

        // Each URL string becomes an element with the id "background", and only URLs starting with
        // "http" get a "/thumb/" thumbnail URL.
        backgroundElements = basicJson?.optJSONObject("images")?.optJSONArray("list")?.let { list ->
            (0 until list.length()).map { list.getString(it) }.map {
                EditorElement("background", ElementType.background).apply {
                    url = it

                    if (it.startsWith("http"))
                        thumbUrl = it.replaceImageFolder("/thumb/")
                }
            }
        }
    }

    override fun parseElements(jaData: JSONArray, response: JSONObject?, refresh: Boolean): List<EditorElement> =
        (0 until jaData.length()).map { jaData.getJSONObject(it) }.map {
            EditorElement(it.getString("id"), ElementType.background).apply {
                dict = it
                url = it.getString("url")
                // The thumbnail URL swaps "-web." for "-thumb.", so "a-web.jpg" becomes
                // "a-thumb.jpg", and getString throws if "id" or "url" is missing.
                thumbUrl = url!!.replace("-web.", "-thumb.")
            }
        }

    override fun onElementClick(item: MarketplaceItem, v: View, pos: Int) {
        trackSelection(item)

        // Elements from the fixed list post their URL tagged as background content, while all
        // other items post the item itself.
        if (item is EditorElement && item.id == "background")
            Event("cmdElementSelected", item.url.orEmpty(), data = RestrictedContentType.background).post(0L)
        else
            Event("cmdElementSelected", item).post(0L)
    }
}
