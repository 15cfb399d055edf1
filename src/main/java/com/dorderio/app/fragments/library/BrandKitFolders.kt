/*
 * Shows the brand-kit folders of one content type as a grid, led by a row for the current folder
 * that holds its name, a back button and the add-element and add-folder buttons. The fragment
 * arguments, and later "cmdShowBrandKitFolders" events, set the folder id, title, query and
 * content type. Items are cached per folder id in the brand kit context's map and filtered to the
 * content type before caching. Tapping a folder or the add-element button posts
 * "cmdBrandKitElementSelected". A "cmdRefreshProjectFolders" event marks the current cache key in
 * the shared stale set, which keeps isLoading true until putCacheTime stores a new time for that
 * key.
 */
package com.dorderio.app.fragments.library

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.model.FolderAsset
import com.dorderio.app.Screen
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.fragments.FolderDropAndScrollOnDragListener
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitContentsById
import com.dorderio.app.utilities.isFeatureEnabled
import com.dorderio.app.utilities.isLibraryUnlocked
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.showEditTextDialogForFragment
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import app.core.getContentTypeArg
import app.core.getTitleArg
import app.core.isActive
import org.json.JSONObject
import app.display.ResourceHelper
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class BrandKitFolders : BrandKitElements<FolderAsset>(), FolderDragListener {

    override val layoutResId: Int
        get() = R.layout.fragment_wrap_content_static_list

    val hasOptions: Boolean
        get() = false

    override val screen = Screen.BRAND_KIT_FOLDERS

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.FOLDER

    override val hasHeader: Boolean
        get() = false

    var folderTitle: String? = null

    override var dragView: View? = null

    /**
     * Set in onCreate from the content type argument's ordinal; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contentType: BrandKitAssetType
        private set

    override val isPaginationEnabled: Boolean
            get() = false
    
    override val isScrollListenerNeeded: Boolean
        get() = false

    override val headerCount: Int
        get() = 0

    /** The current folder's row (TYPE_CURRENT_FOLDER: its name, back and add-folder buttons) leads the folders. */
    override val footerCount get() = leadingItemCount()

    /** Folders are added from that row's add-folder button: no add tile (there is no layout for one) leads them. */
    override fun addButtonCount() = 0
    
    /**
     * One column per 180 px of display width, never fewer than one: 1080 px gives 6 columns, 150
     * px gives 1.
     */
    override val spanCount: Int get() = Math.max(1, displaySize().x / 180)
    
    /**
     * Stays true while this fragment's cache key is in staleFolderKeys, even after the base class
     * has finished loading.
     */
    override val isLoading: Boolean get() = super.isLoading || staleFolderKeys.contains(defaultCacheKey)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        restoreQuery(arguments, savedInstanceState)

        // Falls back to 0 when the arguments bundle or the "argFolderId" entry is missing.
        rootFolderId = arguments?.getLong("argFolderId", 0L) ?: 0L
        folderTitle = getTitleArg()
        // The argument indexes values() directly, so an out-of-range ordinal throws
        // ArrayIndexOutOfBoundsException.
        contentType = BrandKitAssetType.values()[getContentTypeArg()]

        if (contentType == BrandKitAssetType.LOGO)
            // Can only switch editing off: a logo list whose context has no logo is never
            // editable.
            editable = brandKitContext.hasLogo && editable
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        recyclerView.isNestedScrollingEnabled = false
        // Items that the list around drags are dropped on these folders
        if ((parentFragment as? BrandKitElements<*>)?.dragListener != null)
            recyclerView.setOnDragListener(FolderDropAndScrollOnDragListener(this))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveQuery(outState)
    }

    override fun onEventMainThread(event: Event) {
        // Runs before, and apart from, the when below, so a matching logo update reloads a
        // read-only list and the event still reaches super in the else branch.
        if (event.command == "cmdBrandKitItemsUpdated" &&
                contentType == BrandKitAssetType.LOGO &&
                event.data == contentType &&
                !editable)
            reloadData()
        when {
            event.command == "cmdRefreshProjectFolders" -> {
                // event.number is used as a BrandKitContext ordinal and must lie in range.
                if (event.data == contentType && brandKitContext == BrandKitContext.values()[event.number]) {
                    // Marks this folder's data as stale
                    staleFolderKeys += defaultCacheKey
                }
            }
            event.command == "cmdShowBrandKitFolders" -> {
                if (event.data == contentType && brandKitContext == BrandKitContext.values()[event.number]) {
                    // The event carries the folder id in delay (null becomes 0), the title in
                    // string and the query in text (null becomes empty).
                    rootFolderId = event.delay ?: 0L
                    folderTitle = event.string
                    query = event.text ?: ""
                    reloadData()

                    // A flag of true also refreshes, after the local reload.
                    if (event.flag == true)
                        reloadOrRefresh()
                }
            }
            else -> super.onEventMainThread(event)
        }
    }
    
    /** Inside a folder this row tells that the folder is empty only while the list around it shows nothing either. */
    override fun showEmptyView() = super.showEmptyView() && (folderId <= 0L || (parentFragment as? BrandKitElements<*>)?.isEmpty != false)

    override fun hasCachedData(dataKey: String): Boolean {
        // Only the root folder uses cached data
        return folderId <= 0L && super.hasCachedData(dataKey)
    }

    override fun add(index: Int, element: FolderAsset) {
        super.add(index, element)
        if (isActive())
            recyclerView.requestLayout()
    }

    /**
     * The layout request happens only when the base class returned a removed element; a null
     * result skips the apply block.
     */
    override fun remove(index: Int): FolderAsset? = super.remove(index)?.apply {
        if (isActive())
            recyclerView.requestLayout()
    }

    /**
     * Goes through replaceItem with true rather than super.set.
     */
    override fun set(index: Int, element: FolderAsset): FolderAsset = replaceItem(index, element, true).apply {
        if (isActive())
            recyclerView.requestLayout()
    }

    override fun insertItems(position: Int, items: Collection<FolderAsset>) {
        super.insertItems(position, items)
        if (isActive())
            recyclerView.requestLayout()
    }

    override fun cachedItems(): MutableList<FolderAsset>? {
        // Reads the per-folder list from the brand kit context's map with an unchecked cast, so
        // every holder of the same context shares it.
        return brandKitContext.brandKitContentsById[folderId] as MutableList<FolderAsset>?
    }

    override fun setItems(items: List<FolderAsset>) {
        // Writes to the same map entry that cachedItems reads, keyed by the current folder id.
        brandKitContext.brandKitContentsById[folderId] = items
    }

    override fun setCachedItems(items: Collection<FolderAsset>) {
        // For logos, editing needs a logo, the "assets_manage" feature in company contexts, and a
        // context that is not read-only.
        if (contentType == BrandKitAssetType.LOGO)
            editable = brandKitContext.hasLogo &&
                    (!brandKitContext.isCompany || isFeatureEnabled("assets_manage")) &&
                    !brandKitContext.isReadOnly()
        super.setCachedItems(
                items.filter { BrandKitAssetType.parseType(it.contentType) == contentType }
        )
    }

    override fun putCacheTime(dataKey: String, time: Long) {
        super.putCacheTime(dataKey, time)
        // Storing a fresh time ends the stale mark that isLoading checks.
        staleFolderKeys -= dataKey
    }

    override fun clearLoading() {
        // The base clearing runs only at the root, with no query and the library unlocked;
        // otherwise the data is reloaded and the refresh is ended.
        if (folderId <= 0L && query.isEmpty() && isLibraryUnlocked())
            super.clearLoading()
        else {
            reloadData()
            onRefreshFinished()
        }
    }

    /**
     * The header label is the lowercased section name for images, icons, videos and text; every
     * other type gets a null label.
     */
    inner class FolderViewHolder(view: View) : HeaderViewHolder(view, when (contentType) {
        BrandKitAssetType.IMAGE -> ResourceHelper.getString(R.string.photos_and_backgrounds).toLowerCaseLocale()
        BrandKitAssetType.ICON -> ResourceHelper.getString(R.string.stickers_shapes_and_objects).toLowerCaseLocale()
        BrandKitAssetType.VIDEO -> ResourceHelper.getString(R.string.videos).toLowerCaseLocale()
        BrandKitAssetType.TEXT -> ResourceHelper.getString(R.string.smart_text).toLowerCaseLocale()
        else -> null
    }), FolderDragListener.DragTarget {
        val nameView: TextView = view.findViewById(R.id.tvName)
        private val backButton: View = view.findViewById(R.id.bBack)
        private val addElementButton: View = view.findViewById(R.id.bAddElement)
        // The add-folder button can only show for these five types, as onItemSelected checks.
        private val showAddButton = contentType in setOf(BrandKitAssetType.IMAGE, BrandKitAssetType.ICON, BrandKitAssetType.VIDEO, BrandKitAssetType.TEXT, BrandKitAssetType.LOGO)

        // Binds the add-element and add-folder views to the brandKit handles of the content type;
        // the types that map to null bind nothing.
        init {
            when (contentType) {
                BrandKitAssetType.IMAGE -> brandKit.imageList.button.add
                BrandKitAssetType.ICON -> brandKit.elementList.button.add
                BrandKitAssetType.VIDEO -> brandKit.videoList.button.add
                BrandKitAssetType.TEXT -> brandKit.textList.button.add
                BrandKitAssetType.LOGO -> brandKit.logoList.button.add
                BrandKitAssetType.COLOR, BrandKitAssetType.FONT, BrandKitAssetType.FOLDER,
                BrandKitAssetType.PALETTE, BrandKitAssetType.CONTENT -> null
            }?.set(addElementButton)

            when (contentType) {
                BrandKitAssetType.IMAGE -> brandKit.imageList.button.addFolder
                BrandKitAssetType.ICON -> brandKit.elementList.button.addFolder
                BrandKitAssetType.VIDEO -> brandKit.videoList.button.addFolder
                BrandKitAssetType.TEXT -> brandKit.textList.button.addFolder
                BrandKitAssetType.LOGO -> brandKit.logoList.button.addFolder
                BrandKitAssetType.COLOR, BrandKitAssetType.FONT, BrandKitAssetType.FOLDER,
                BrandKitAssetType.PALETTE, BrandKitAssetType.CONTENT -> null
            }?.set(addButton)

            // Posts a special item whose type is the content type's string, through addElement.
            addElementButton.setOnClickListener { addElement(createSpecialItem(contentType.toString())) }
            backButton.setOnClickListener { activity?.onBackPressed() }
            // Starting states only; onItemSelected sets the real visibility.
            addButton.visibility = View.GONE
            addElementButton.visibility = View.INVISIBLE
        }

        override val backView = backButton

        override val isDraggable: Boolean
            get() = true

        override val elevation = 1.5f

        override val parent: Nothing?
            get() = null

        // Visibility follows the folder id: with id 5 the name and back button show and the label
        // hides; with -1 the name and label show and back hides; with 0 only the label shows.
        // INVISIBLE keeps the add-element button's space.
        override fun onItemSelected(position: Int) {
            nameView.text = folderTitle
            nameView.visibility = if (folderId != 0L) View.VISIBLE else View.GONE
            labelTv?.visibility = if (folderId > 0L) View.GONE else View.VISIBLE
            backButton.visibility = if (folderId > 0L) View.VISIBLE else View.GONE
            addButton.visibility = if (editable && query.isEmpty() && showAddButton) View.VISIBLE else View.GONE
            addElementButton.visibility = if (!editable) View.INVISIBLE else View.VISIBLE
        }
    }

    /** A tapped folder is opened by the list around, as [addElement] asks it to. */
    override fun selectElement(item: FolderAsset) = addElement(item)

    fun addElement(item: FolderAsset) {
        // Does nothing when checkBrandKitAccess(true) refuses; the event carries the context
        // ordinal, the item and the content type.
        if (checkBrandKitAccess(true))
            Event("cmdBrandKitElementSelected", "", brandKitContext.ordinal, null, item, contentType).post(0L)
    }

    @LayoutRes
    override fun getLayoutRes(viewType: Int): Int {
        return when (viewType) {
            TYPE_FOLDER -> R.layout.item_folder
            TYPE_CURRENT_FOLDER -> R.layout.item_brand_kit_current_folder
            else -> super.getLayoutRes(viewType)
        }
    }

    /**
     * Folder cells use SectionViewHolder; the leading current-folder row uses FolderViewHolder.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<FolderAsset> = when (viewType) {
        TYPE_FOLDER -> SectionViewHolder(v)
        TYPE_CURRENT_FOLDER -> FolderViewHolder(v)
        else -> super.createDefaultViewHolder(v, viewType)
    }

    override fun createSpecialItem(type: String) = FolderAsset(type)

    /**
     * Folders aren't listed while searching.
     */
    override val itemsCopy get() = if (query.isNotEmpty()) emptyList() else super.itemsCopy

    override fun launchAddFlow(type: String, elementType: BrandKitAssetType?) {
        // The dialog callback returns null once a folder is created, or the add_name string
        // resource when the name is empty.
        if (checkBrandKitAccess()) {
            showEditTextDialogForFragment(
                R.string.add_new_folder, R.string.name,
                inputType = InputType.TYPE_TEXT_FLAG_CAP_WORDS
            ) { name ->
                when {
                    name.isNotEmpty() -> {
                        FolderAsset(BrandKitAssetType.FOLDER.toString()).create {
                            this.name = name
                            // The new folder records this list's type as its lowercased name,
                            // which setCachedItems later matches against.
                            this.contentType = this@BrandKitFolders.contentType.toLowerCaseName()
                        }
                        null
                    }
                    else -> R.string.add_name
                }
            }
        }
    }

    override fun parseItem(joItem: JSONObject): FolderAsset = FolderAsset(joItem)

    /**
     * Copies through clone() rather than reparsing JSON.
     */
    override fun copyItem(item: FolderAsset): FolderAsset = item.clone()

    companion object {
        private const val TYPE_FOLDER = 0
        // Negative id, so it cannot clash with TYPE_FOLDER's 0.
        private const val TYPE_CURRENT_FOLDER = -2

        /** Cache keys of folders whose data has to be fetched again */
        val staleFolderKeys = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }
    
    /**
     * The fragment is its own Recycler.
     */
    override val recycler: Recycler<*>
        get() = this
}
