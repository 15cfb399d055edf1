/*
 * Shows the text assets of one brand kit folder as a grid, caching the loaded list in
 * brandKitContext.brandKitVideosById under folderId and letting users add, edit, rename, remove or
 * pick texts. createViewHolder routes view types: 0 gets a TextViewHolder, anything below -4 gets
 * a MoreViewHolder, and the rest go to the base class, while layoutFor picks the matching layout.
 * Adding and editing both go through a text dialog whose callback returns null to close it or a
 * string resource to show as an error. Picking either hands the item to pickElement or, in picker
 * mode, posts a cmdTextChanged event carrying its content.
 */
package com.dorderio.app.fragments.library

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.model.FontFamily
import app.model.FontVariant
import app.model.TextAsset
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.TextSettings
import com.dorderio.app.model.brandKitVideosById
import com.dorderio.app.utilities.colorToBgr
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.showEditTextDialogForFragment
import com.dorderio.invitations.R
import org.json.JSONObject
import app.menu.IconPopupMenu
import app.core.toolbarActivity

class BrandKitTexts : BrandKitElementsWithPlaceholders<TextAsset>() {

    override val screen = Screen.BRAND_KIT_TEXTS

    /**
     * Adding, and with it uploading, is allowed only while the brand kit context is not read-only.
     */
    fun canAddItems() = !brandKitContext.isReadOnly()

    override fun canUpload() = canAddItems()

    override fun setItems(items: List<TextAsset>) {
        // Replaces the cached list for this folder, which is the same map entry that cachedItems
        // reads back.
        brandKitContext.brandKitVideosById[folderId] = items
    }

    fun createTextViewHolder(v: View, viewType: Int): RecyclerViewHolder<TextAsset> =
        if (viewType == 0) TextViewHolder(v) else super.createViewHolder(v, viewType)

    /**
     * Values below -4, such as the -5 emptyViewType returned with the custom empty layout, get a
     * MoreViewHolder; everything else falls through to createTextViewHolder.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<TextAsset> =
        if (viewType < -4) MoreViewHolder(v) else createTextViewHolder(v, viewType)

    /**
     * Only the first footer position gets type 25, and only when adding is allowed; every other
     * footer position gets -2.
     */
    override fun getFooterViewType(position: Int) = if (position == 0 && canAddItems()) 25 else -2

    override fun cachedItems() = brandKitContext.brandKitVideosById[folderId] as MutableList<TextAsset>?

    override val placeholderCount: Int
        get() = if (editable && searchQuery.isEmpty()) R.layout.item_brand_kit_text_empty else R.layout.item_empty

    override fun createSpecialItem(text: String) = TextAsset(text)

    override val assetType get() = BrandKitAssetType.TEXT

    /**
     * Allows one column per 240 pixels of screen width, for example 1080 / 240 = 4 columns, and
     * never fewer than 1 on narrow screens.
     */
    override val spanCount get() = kotlin.math.max(1, screenSize.x / 240)

    override fun shouldShowToolbar() = true

    /**
     * Two footers when adding is allowed, matching the add row from getFooterViewType, otherwise
     * one.
     */
    override val footerCount get() = 1 + if (canAddItems()) 1 else 0

    // A custom empty layout shifts the view type by one
    override val emptyViewType get() = -4 - (if (placeholderCount == R.layout.item_brand_kit_text_empty) 1 else 0)

    override fun parseItem(joItem: JSONObject) = TextAsset(joItem)

    fun createItemViewHolder(view: View, viewType: Int): RecyclerViewHolder<TextAsset> =
        if (viewType < -4) MoreViewHolder(view) else super.createViewHolder(view, viewType)

    override fun layoutFor(viewType: Int) =
        when (viewType) {
            // Editable rows switch to the edit layout only while the brand kit context is in
            // editing mode.
            0 -> if (editable && brandKitContext.isEditing()) R.layout.item_brand_kit_text_edit else R.layout.item_brand_kit_text
            1 -> R.layout.item_brand_kit_text_add
            else -> super.layoutFor(viewType)
        }

    inner class TextViewHolder(v: View) : BrandKitElements<TextAsset>.NamedElementViewHolder(v, true) {
        val tvContent: TextView = v.findViewById(R.id.tvContent)

        init {
            // The hint is removed when the context is editing but this list is not editable, so
            // empty content shows blank.
            if (!editable && brandKitContext.isEditing())
                tvContent.hint = null
        }

        override fun bind(position: Int, item: TextAsset) {
            super.bind(position, item)
            tvContent.text = item.defaultContent
        }
    }

    inner class MoreViewHolder(v: View) : RecyclerListFragment2<TextAsset>.AbstractItemHolder(v) {
        init {
            // Tapping the row starts the add dialog, while the bMore button inside it opens the
            // placeholder menu instead.
            v.setOnClickListener { launchAddFlow(assetType.toString(), assetType) }
            val bMore: View = v.findViewById(R.id.bMore)
            bMore.setOnClickListener { showPlaceholderMenu(it) }
        }
    }

    override fun copyItem(item: TextAsset) = item.clone()

    /**
     * Three exclusive cases: edit in place while editing, pick when the context is not a picker,
     * and otherwise post the content as an event if brand kit access is granted.
     */
    override fun selectElement(item: TextAsset) {
        if (editable && brandKitContext.isEditing()) {
            item.editContent()
        } else if (!brandKitContext.isPicker()) {
            pickElement(item, null)
        } else if (checkBrandKitAccess(true)) {
            if (brandKitContext.isPicker())
                toolbarActivity?.setAppBarExpanded(true)

            Event("cmdTextChanged", item.defaultContent, flag = true).post(0L)
        }
    }

    override fun showItemMenu(v: View, position: Int) {
        val item = items[position]

        val activity = activity ?: return

        IconPopupMenu(activity, v, Gravity.END or Gravity.BOTTOM).apply {
            // The name entry reads add name when the item has no name yet and edit name otherwise.
            setTitleResIds(
                R.id.edit to R.string.edit,
                R.id.edit_name to if (item.name.isNullOrEmpty()) R.string.add_name else R.string.edit_name,
                R.id.delete to R.string.remove
            )
            inflate(R.menu.brand_kit_text)

            brandKit.button.edit.set(menu.findItem(R.id.edit))
            brandKit.button.editName.set(menu.findItem(R.id.edit_name))
            brandKit.button.remove.set(menu.findItem(R.id.delete))

            // Edit is handled here by opening the content dialog; every other entry, including
            // rename and remove, goes to onItemMenuItemClick with the item and its position.
            setOnMenuItemClickListener { menuItem ->
                if (menuItem.itemId == R.id.edit) {
                    item.editContent()
                    true
                } else {
                    onItemMenuItemClick(menuItem, item, position)
                }
            }

            show()
        }
    }

    override fun launchAddFlow(type: String, elementType: BrandKitAssetType?) {
        if (checkBrandKitAccess()) {
            // Input is capitalized and multi-line; returning null from the callback closes the
            // dialog, while returning a string resource keeps it open with that error.
            showEditTextDialogForFragment(R.string.add_new, R.string.enter_your_text_here, inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE) { content ->
                if (content.isNotEmpty()) {
                    // New texts start in Nunito Regular at size 22, in black converted by
                    // colorToBgr.
                    TextAsset(BrandKitAssetType.TEXT.toString()).create {
                        defaultContent = content
                        settings = TextSettings(
                            FontVariant(
                                FontFamily("Nunito"),
                                "Regular", false, true
                            ),
                            22f
                        )
                        setColor(colorToBgr(Color.BLACK))
                    }
                    null
                } else {
                    R.string.must_not_be_empty
                }
            }
        }
    }

    /**
     * Worked cases: old "a" and new "a" closes with no change; old "a" and new "b" updates; old
     * "a" and new "" shows must_not_be_empty; old null or "" and new "" closes with no change.
     */
    fun TextAsset.editContent(): AlertDialog? =
        showEditTextDialogForFragment(R.string.default_content, R.string.enter_your_text_here, initialText = defaultContent, inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE) { newContent ->
            if (newContent != defaultContent && !(newContent.isEmpty() && defaultContent?.isNotEmpty() != true)) {
                if (newContent.isNotEmpty()) {
                    update { defaultContent = newContent }
                    null
                } else {
                    R.string.must_not_be_empty
                }
            } else {
                null
            }
        }
}
