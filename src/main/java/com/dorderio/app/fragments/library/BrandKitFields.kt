/*
 * A fragment that lists the brand kit's top-level fields that have a value, and lets the user add,
 * edit or pick them. The field values come from the user details, either fetched over the network
 * or read from Cache. Those values feed itemsCopy, and setCachedItems then refreshes the list and
 * the add menu. A pending add, from the "argAddFlow" argument or an early menu tap, is held in
 * addFlow until items arrive. Picking a field posts an Event, or opens a selector first for fields
 * with no key, and then closes the fragment.
 */
package com.dorderio.app.fragments.library

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.colorToBgr
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.isGuestLibraryAccess
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.showAccountRequiredPrompt
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.showUpgradePrompt
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.createAlertCompatSelectorForFragment
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.showWhenResumed
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import app.model.FontFamily
import app.model.FontVariant
import app.model.TextAsset
import app.display.dpToPx
import app.display.stringRes

class BrandKitFields : RecyclerListFragment2<BrandKitField>() {
    /**
     * Loading shows only while a signed-in user's details have not been fetched yet.
     */
    override val isLoading: Boolean get() = isNotLoggedIn() && fieldValues == null

    /**
     * True once every top-level field is already listed, which removes the add menu.
     */
    private var allFieldsAdded = false
    override fun setCachedItems(items: Collection<BrandKitField>?) {
        setItems(items)

        if (items != null)
            // Set difference of the top-level enum values and the shown items. For example, with
            // top-level fields A, B and C and items [A, C], B is left, so this is false.
            allFieldsAdded = (BrandKitField.values().filter { it.parent == null } - items).isEmpty()

        // Makes the menu be rebuilt, so getMenuResId sees the new allFieldsAdded.
        activity?.invalidateOptionsMenu()

        if (items != null && addFlow) {
            addFlow = false
            // Clears the flag and the argument before showing the dialog, so a later refresh or
            // recreation does not open it again.
            arguments?.remove("argAddFlow")

            showAddNewDialog()
        }
    }

    /** The details loaded are shown through setCachedItems, which opens a pending add. */
    override fun refreshFromCache() = setCachedItems(itemsCopy)

    /** So are the cached ones, that the list shows on resuming without a load. */
    override fun onResume() {
        super.onResume()
        // Skips this while values are missing, since itemsCopy would then be empty and there would
        // be nothing to add to.
        if (addFlow && !isLoading)
            refreshFromCache()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            if (args.containsKey("argBrandKitContext"))
                // The argument is stored as an ordinal. An index outside the enum's range throws.
                context = BrandKitContext.values()[args.getInt("argBrandKitContext")]

            addFlow = args.getBoolean("argAddFlow")
            replaceEditorText = args.getBoolean("argEditorReplaceText")
        }
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)
        if (shown)
            reloadOrRefresh()
        brandKit.fieldList.set(recyclerView)
        val padding = dpToPx(4f).toInt()
        recyclerView.setPadding(padding, padding, padding, padding)
        // Uses whatever details are cached, so rows can be bound before any fetch completes.
        fieldValues = Cache.userDetails
    }

    private var fieldValues: Map<String, Collection<String>>? = null
    private var context = BrandKitContext.defaultContext()

    /**
     * Returns 0 rather than the add menu once allFieldsAdded is true.
     */
    override fun getMenuResId(): Int = if (!allFieldsAdded) R.menu.add else 0

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)

        brandKit.fieldList.button.add.set(menu.findItem(R.id.add))
    }

    override fun refreshFromNetwork() {
        // Signed-in users need their details fetched first. Otherwise the cached values are used
        // directly.
        if (isNotLoggedIn())
            activity?.fetchUserDetails(onFailure = {
                clearLoading()
                if (shown)
                    showRequestError()
            }, callback = { _, details ->
                fieldValues = details
                clearLoading()
                refreshFromCache()
            })
        else {
            clearLoading()
            refreshFromCache()
        }
    }

    override val screen = Screen.BRAND_KIT_FIELDS

    override fun getLayoutRes(viewType: Int) = R.layout.item_brand_kit_field

    private var addFlow = false
    private var replaceEditorText: Boolean = false

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.add) {
            if (!canRefresh())
                // The list cannot refresh yet, so the add is deferred and setCachedItems opens the
                // dialog when items arrive.
                addFlow = true
            else if (isNotLoggedIn() && fieldValues == null) {
                setLoading2(true)

                // The values must be loaded before the dialog can work out which fields are
                // missing, so the dialog opens only after a successful fetch.
                activity?.fetchUserDetails(onFailure = {
                    clearLoading()
                    showRequestError()
                }, callback = { _, details ->
                    fieldValues = details
                    clearLoading()
                    refreshFromCache()
                    showAddNewDialog()
                })
            } else
                showAddNewDialog()

            // Returns true to consume the add item; other items go to the superclass.
            true
        } else
            super.onOptionsItemSelected(item)

    fun showAddNewDialog() {
        // Keeps the enum order, so the index the selector returns maps straight into this list.
        val fieldsToAdd = BrandKitField.values().filter { it.parent == null } - items
        createAlertCompatSelectorForFragment(this, stringRes(R.string.add_new), fieldsToAdd.map { it.title }) { which ->
            val f = fieldsToAdd[which]

            // Passing false makes an upgrade prompt say "Add".
            if (ensureBrandKitAccess(false))
                activity?.let { activity ->
                    with(f) { activity.edit(null) {
                        fieldValues = Cache.userDetails
                        // The new value is re-read first, so itemsCopy includes f at its enum
                        // position. With items [A, C], adding B gives index 1.
                        val index = itemsCopy.indexOf(f)
                        add(index, f)
                        scrollTo(toAdapterPosition(index))
                    } }
                }
        }.showWhenResumed()
    }

    override fun onItemLongClick(v: View, position: Int) {
        editField(items[position], position)
    }

    override fun onItemClick(v: View, position: Int) {
        val f = items[position]

        // In a manager context a tap edits the field, as a long click does. Otherwise the tap
        // selects the field.
        if (context.isManager)
            editField(f, position)
        else if (ensureBrandKitAccess(true)) {
            if (f.hasNoKey) {
                // Offer the field's own value followed by the non-empty values of its child fields
                val values = f.childFields.mapNotNull { child -> child.getValue(fieldValues!!)?.takeIf { it.isNotEmpty() } }

                val allValues = values.toMutableList()
                // A top-level item has a non-null value, because itemsCopy filters on that, so the
                // own value is always offered first. For example, own "X" with children "Y" and ""
                // gives ["X", "Y"].
                allValues.add(0, f.getValue(fieldValues!!)!!)

                createAlertCompatSelectorForFragment(this, f.title, allValues) { which ->
                    if (replaceEditorText)
                        Event("cmdTextChanged", allValues[which], flag = true).post(0L)
                    else {
                        // Not replacing editor text, so a new text asset is built with a fixed
                        // font, size and black colour, converted to BGR order.
                        val textAsset = TextAsset(BrandKitAssetType.TEXT.toString())
                        textAsset.defaultContent = allValues[which]
                        textAsset.settings = TextSettings(FontVariant(FontFamily("Nunito"), "Regular", false, true), 22f)
                        textAsset.setColor(Color.BLACK.colorToBgr())
                        Event("cmdBrandKitElementSelected", string = f.key, data = textAsset, extra = context).post(0L)
                    }

                    close()
                }.showWhenResumed()
                // Returns so that the keyed-field path below does not also post an event.
                return
            }

            // Fields with a key post their cached value directly without a selector. When
            // replacing editor text, null becomes an empty string.
            if (replaceEditorText)
                Event("cmdTextChanged", f.cachedValue ?: "", flag = true).post(0L)
            else
                Event("cmdBrandKitElementSelected", string = f.key, data = f.cachedValue, extra = context).post(0L)

            close()
        }
    }

    override val itemsCopy: List<BrandKitField> get() {
        val fieldValues = fieldValues
        return if (fieldValues != null)
            // Only top-level fields with a value, in enum order. This list is what setCachedItems
            // and showAddNewDialog compare against.
            BrandKitField.values().filter { it.parent == null && it.getValue(fieldValues) != null }
        else
            emptyList()
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BrandKitField> =
        if (viewType <= -4) createEmptyHolder(v, viewType) else BrandKitFieldViewHolder(v)

    inner class BrandKitFieldViewHolder(v: View) : BaseItemHolder(v, true) {
        private val titleView: TextView = itemView.findViewById(R.id.tvTitle)
        private val contentView: TextView = itemView.findViewById(R.id.tvContent)

        override fun bindItem(position: Int, item: BrandKitField) {
            // Tags the row with the field key, or with the lower-case name when the key is empty.
            brandKit.fieldList.button.set(itemView, item.key.takeIf { it.isNotEmpty() } ?: item.toLowerCaseName())

            titleView.text = item.title
            contentView.text = fieldValues?.let { item.getValue(it) }
        }
    }

    fun editField(f: BrandKitField, position: Int) {
        // Opens the editor with the current value, then reloads the values from Cache and rebinds
        // only this row.
        with(f) { (activity ?: return).edit(f.getValue(fieldValues!!)) {
            fieldValues = Cache.userDetails
            refreshItem(position)
        } }
    }

    /**
     * Returns true if the brand kit may be used, otherwise asks the user to sign up or upgrade.
     */
    fun ensureBrandKitAccess(proceed: Boolean): Boolean =
        if (!isNotLoggedIn() && isGuestLibraryAccess()) {
            // In this branch isNotLoggedIn() is false and isGuestLibraryAccess() is true, so an
            // account is required before the brand kit can be used.
            showAccountRequiredPrompt()
            false
        } else if (isLibraryUnlocked())
            true
        else {
            showFragmentToast(R.string.upgrade_now_to_unlock_brand_kit)
            // The prompt text says "Use" when selecting a field and "Add" when adding one,
            // followed by the screen name.
            activity.showUpgradePrompt("${if (proceed) "Use" else "Add"} $screenName")
            false
        }
}
