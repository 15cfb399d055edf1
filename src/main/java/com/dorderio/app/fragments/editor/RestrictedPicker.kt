/*
 * Shows restricted editor options as text rows or image tiles, with the content type chosen by an
 * index in the arguments, and posts the chosen option as an event. onCreate reads the type and the
 * options, either as JSON elements or as a plain string array. Image holders load thumbnails and
 * record each image's intrinsic size into the matching element. setViewMargin either selects at
 * once or, for a video whose size is still loading, stores the position so the load callback
 * selects it. Selecting dismisses the picker before posting.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.isPro
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.dorderio.core.util.withPlaceholderAndError
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.core.argInt
import app.core.args
import org.json.JSONObject
import app.display.dpToPxInt
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class RestrictedPicker : RecyclerListFragment2<String>() {
    class ElementListTypeToken : TypeToken<List<EditorElement.Source>>()

    override val screen = Screen.RESTRICTED_PICKER
    override val isStaggered: Boolean get() = contentType in listOf(RestrictedContentType.image, RestrictedContentType.video)
    private var contentType = RestrictedContentType.text
    private var elements = listOf<EditorElement.Source>()
    private var items2 = listOf<String>()
    private var pendingPosition = -1
    /**
     * Positions whose image load has started but not finished; bindItem adds them and the load
     * callback removes them.
     */
    private val loadingPositions = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())

    override val spanCount: Int get() = when {
        // For example, a phone screen 1080 pixels wide gives 1080 / 100 = 10 columns;
        // coerceAtLeast keeps at least one column on very narrow widths.
        contentType == RestrictedContentType.logo || contentType == RestrictedContentType.icon -> (screenSize.x / if (isTablet) 120 else 100).coerceAtLeast(1)
        contentType == RestrictedContentType.text -> 1
        // Landscape applies only to image and video types, because logo, icon and text are matched
        // first.
        isLandscape -> if (isPro()) 9 else 6
        else -> if (isTablet) if (isPro()) 6 else 4 else if (isPro()) 3 else 2
    }

    override fun getLayoutRes(viewType: Int): Int = when (contentType) {
        RestrictedContentType.text -> R.layout.item_text_option
        else -> R.layout.item_image_option
    }

    override val layoutRes: Int get() = R.layout.fragment_static_list

    override fun canRefresh(): Boolean = false

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<String> = when (contentType) {
        RestrictedContentType.text -> TextOptionViewHolder(v)
        else -> ImageOptionViewHolder(v)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // argInt is used as an ordinal of RestrictedContentType, so an out-of-range value throws.
        contentType = RestrictedContentType.values()[argInt]
        // Without JSON elements under argOptions, elements stays the empty list.
        elements = args.getJsonExtraFromBundle<List<EditorElement.Source>>("argOptions", ElementListTypeToken()) ?: elements

        // With no elements, a string array under the same key is required, and the non-null
        // assertion throws if it is absent.
        items2 = if (elements.isNotEmpty()) elements.map { it.thumbUrl } else args.getStringArray("argOptions")!!.toList()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        onViewCreated(savedInstanceState)
        if (swipeRefreshEnabled) initSwipeRefresh()
        val padding = dpToPxInt(4)
        recyclerView.setPadding(padding, padding, padding, padding)

        // Nothing to pick from, so close the picker shortly after it is shown
        if (items2.isEmpty())
            runAfterDelay(100L) { dismiss() }
    }

    override fun markLoaded() = Unit

    override val itemsCopy: List<String>
        get() = when (contentType) {
            // Logo and icon options may be JSON objects; for those, the shown string is their
            // thumb_src, while plain strings pass through unchanged.
            RestrictedContentType.logo, RestrictedContentType.icon -> items2.map { if ('{' in it) JSONObject(it).optString("thumb_src") else it }
            else -> items2
        }

    override fun setViewMargin(v: View, position: Int) {
        // getOrNull returns null when the options came from a plain string array and elements is
        // empty.
        val element = elements.getOrNull(position)

        // A video option whose size is still loading gets selected once its image has loaded
        if (contentType == RestrictedContentType.video && element != null && element.size == null && position in loadingPositions) {
            // Only one position can be pending, so a later deferred video replaces an earlier one.
            pendingPosition = position
        } else {
            pendingPosition = -1
            selectElement(position, element)
        }
    }

    inner class ImageOptionViewHolder(v: View) : BaseItemHolder(v, true) {
        val image: ImageView = v.findViewById(R.id.ivImage)

        override fun bindItem(position: Int, item: String) {
            whenLaidOut(position) {
                // Marking the position before the load starts lets setViewMargin defer selection
                // until the size is known.
                loadingPositions += position
                loadImageUrl(item, image, modification = {
                    it.withPlaceholderAndError(R.drawable.empty_cover).resizeToRecyclerItemDefault(this, margin = dpToPxInt(8))
                }) { _, success ->
                    if (success) {
                        val element = elements.getOrNull(position)

                        if (element != null) {
                            // The loaded drawable's intrinsic size fills the element's size, which
                            // is the null check setViewMargin relies on.
                            val w = image.drawable.intrinsicWidth
                            val h = image.drawable.intrinsicHeight
                            element.size?.let {
                                it.width = w.toFloat()
                                it.height = h.toFloat()
                            } ?: run {
                                element.size = Size(w, h)
                            }

                            if (position == pendingPosition)
                                selectElement(position, element)
                        }
                    } else if (position == pendingPosition)
                        // On a failed load, a pending position is still selected, possibly with no
                        // size, so the picker does not wait forever.
                        selectElement(position, elements.getOrNull(position))

                    // Removed after both success and failure, so a later setViewMargin for this
                    // position selects immediately.
                    loadingPositions -= position
                }
            }
        }
    }

    inner class TextOptionViewHolder(v: View) : BaseItemHolder(v, true) {
        val label: TextView = v.findViewById(R.id.tvLabel)

        override fun bindItem(position: Int, item: String) {
            label.text = item
        }
    }

    fun selectElement(position: Int, element: EditorElement.Source?) {
        // The picker is dismissed before the event is built and posted.
        dismiss()

        val data = items[position]
        // Video options never count as vector; others do only when their string contains '{' and
        // parses to JSON with is_vector true.
        val isVector = contentType != RestrictedContentType.video && items2[position].run { '{' in this && JSONObject(this).optBoolean("is_vector") }

        // The type's ordinal travels as the number, so a receiver can tell which content type was
        // picked.
        Event("cmdElementSelected", data, number = contentType.ordinal, extra = element, flag = isVector).post(0L)
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
