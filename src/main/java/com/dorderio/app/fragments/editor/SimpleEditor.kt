/*
 * Hosts one tab per LayerType above a search-and-replace bar over the layer list of the current
 * editor page. The layers, the groups by id, the selection and the match index are kept in fields
 * that onEventMainThread updates as events arrive. Typing a query reaches onQueryTextSubmit, which
 * shows the replace controls and runs searchForward. The searches step selectedLayerIndex through
 * layerElements and post cmdFoundLayerMatch. When a page runs out of matches, they offer to open a
 * neighbouring page by relaunching DesignEditorActivity. A cmdUpdateCurrentPage resets the index,
 * sets pageUpdatePending and requests layers, so the next cmdShowLayers repeats the search in the
 * last direction.
 */
package com.dorderio.app.fragments.editor

import app.editor.TextActionClickListener
import app.callbacks2.Analytics
import android.content.Intent
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.MenuItem
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.getTertiaryColor
import com.dorderio.app.utilities.test.layers
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.core.Searchable
import app.core.args
import app.core.isAttachedAndVisible
import app.core.setFragmentPage
import app.core.toolbarActivity
import app.display.ScreenProvider
import app.display.getStringRes
import app.display.getStringWithArgs
import app.display.hideKeyboard
import app.ui.DrawerEventClickListener
import app.ui2.EditorActionListener
import com.dorderio.core.util.FileOps
import com.dorderio.app.utilities.ViewUtils
import kotlinx.android.synthetic.main.fragment_simple_editor.*
import app.onboarding.ButtonClickListener
import app.listeners.ClickListener
import app.editor.FocusChangeListener
import app.core.logDebug

class SimpleEditor : PagerScreenFragment(), Searchable {

    override val layoutResId get() = R.layout.fragment_simple_editor

    override val screen = Screen.SIMPLE_EDITOR

    override fun hasTabLayout() = true

    /**
     * Adds one Screen.LAYERS page per LayerType value, in enum order; onPageSelected maps a tab
     * position back through LayerType.values(), so both rely on this same order.
     */
    override fun loadPages() {
        LayerType.values().forEach {
            addPage(Screen.LAYERS, getString(it.title), tabDescription = it.tabTestKey.key)
        }
    }

    lateinit var project: Project

    var layerElements: List<EditorElement>? = null
    var layersRequested = false
    var pageUpdatePending = false
    var pageSelectedByTab = false
    var skipSelectionUpdate = false
    var isBackwardSearch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! means the fragment cannot be created without an argProject argument; editorPage
        // on the next line keeps its default of 1 when argEditorCurrentPage is absent.
        project = args.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {})!!
        editorPage = args.getInt("argEditorCurrentPage", editorPage)

        // The query restored here is the one saveQuery writes in onSaveInstanceState.
        restoreQuery(arguments, savedInstanceState)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        tabLayout?.elevation = 0f
        super.onCreateView(savedInstanceState)
        layers.button.close.set(bClose)
        layers.button.undo.set(bUndo)
        layers.button.redo.set(bRedo)
        layers.button.previous.set(bPrevious)
        layers.button.next.set(bNext)
        layers.button.replace.set(bReplace)
        layers.button.replaceAll.set(bReplaceAll)
        layers.button.seeAll.set(bSeeAll)
        layers.button.selectAll.set(bSelectAll)
        layers.button.selectAllResults.set(bSelectAllResults)
        layers.textField.search.set(etSearch)
        layers.textField.replace.set(etReplace)
        // The hint names the current page, for example page 3 when editorPage is 3.
        etSearch.hint = getStringWithArgs(R.string.search_page_d, editorPage)
        // The text is restored before the text-changed listener is attached below, so restoring it
        // does not start a search.
        etSearch.setText(searchText)
        bClose.setOnClickListener(DrawerEventClickListener.hidePicker)
        bUndo.setOnClickListener(DrawerEventClickListener.undo)
        bRedo.setOnClickListener(EditorActionListener.redoClick)
        // Undo and redo visibility is read from the arguments, which cmdUpdateUndoRedo rewrites,
        // so a recreated view shows the last known state; INVISIBLE keeps their layout space.
        bUndo.visibility = if (arguments?.getBoolean("argShowUndo") == true) View.VISIBLE else View.INVISIBLE
        bRedo.visibility = if (arguments?.getBoolean("argShowRedo") == true) View.VISIBLE else View.INVISIBLE
        bSeeAll.setOnClickListener(ClickListener(this, 1))
        bSelectAll.setOnClickListener(ButtonClickListener(this, 0))
        etSearch.setOnFocusChangeListener(FocusChangeListener(this, 2))
        // Every edit drops the current match so the search starts again from the first element,
        // and it only searches while the fragment is attached and visible.
        etSearch.addOnTextChangedListener { s, _, _, _ ->
            selectedLayerIndex = -1
            if (isAttachedAndVisible)
                onQueryTextSubmit(s.toString().trim())
        }
        bPrevious.setOnClickListener(ButtonClickListener(this, 2))
        bNext.setOnClickListener(ButtonClickListener(this, 1))
        bReplace.setOnClickListener(ClickListener(this, 17))
        bReplaceAll.setOnClickListener(TextActionClickListener(this, 3))
        // The IME action on the replace field acts like a tap on the replace button; the safe call
        // covers a view that is already gone.
        etReplace.onImeAction {
            bReplace?.callOnClick()
        }
        bSelectAllResults.setOnClickListener(TextActionClickListener(this, 0))
    }

    /** Whether the editor holds a search (a query is given) rather than a selection of elements. */
    val searchMode: Boolean get() = searchText.isNotEmpty()

    /** Opens the search; [focus] puts the cursor in the search field. */
    fun openSearch(focus: Boolean) {
        if (focus) etSearch.requestFocus()
    }

    /** Closes the search, as the close button does; [done] tells that a replace finished it. */
    fun closeSearch(source: Any?, done: Boolean) = bClose.callOnClick()

    /** Closes the selection, as the close button does. */
    fun closeSelection(source: Any?, done: Boolean) = bClose.callOnClick()

    /**
     * Only one request is outstanding at a time: layersRequested stays set until cmdShowLayers
     * clears it. With no activity nothing is posted and the flag stays false. The activity hash in
     * the event lets this fragment's own cmdRequestLayers handler skip it.
     */
    fun requestLayers(pageOnlySelection: Boolean) {
        if (!layersRequested) {
            activity?.let {
                layersRequested = true
                Event("cmdRequestLayers", number = it.hashCode(), flag = pageOnlySelection).post(0)
            }
        }
    }

    override fun onPause() {
        Fonts.releaseFontRequestThread(requireActivity())
        super.onPause()
    }

    override fun onDestroyView() {
        // Resetting both flags lets a recreated view start with no tab marked as chosen and with
        // the next selection update applied.
        pageSelectedByTab = false
        skipSelectionUpdate = false
        super.onDestroyView()
    }

    override fun onPageSelected(position: Int) {
        // Logs only when the tab actually changes; position indexes LayerType.values() in the same
        // order loadPages used.
        if (position != this.position)
            Analytics.logEvent("Switched layers tab", mapOf("tab" to LayerType.values()[position].name.toLowerCaseUs()))
        pageSelectedByTab = true
        super.onPageSelected(position)
    }

    override val offscreenPageLimit: Int
        get() = super.offscreenPageLimit + 1

    /**
     * -1 means no current match, so a search covers the whole list from its start (forward) or its
     * end (backward).
     */
    var selectedLayerIndex = -1

    /**
     * Page numbers are 1-based. With more than one page, it clears the selection and broadcasts
     * the empty selection tagged with this fragment's hash, which its own cmdSelectElements
     * handler then ignores. Its snackbar action relaunches the editor on the given page. A
     * single-page project only gets the message.
     */
    fun offerSearchingPage(page: Int, textId: Int) {
        if (project.pages.size > 1) {
            etSearch?.hideKeyboard()
            updateSelectedElements(ArrayList())
            Event("cmdSelectElements", number = hashCode(), data = selectedElements, extra = elementsById, flag = false).post(0)
            toolbarActivity?.showActionSnackbar(getStringRes(textId), actionColor = getTertiaryColor(), actionText = getStringWithArgs(R.string.search_page_d, page)) {
                // Page 2 maps to project.pages[1], whose id the editor's script moves to once it
                // has loaded.
                val onEditorLoadCmd = "AppBridge.editor.call('page', 'move_to', {'design_id': ${project.pages[page - 1].id}} )"
                val intent = activity?.let {
                    ViewUtils.createIntent(it, DesignEditorActivity::class.java, arrayOf(
                        "argProject" to project.toJsonString(),
                        "argEditorCurrentPage" to page,
                        "argOnEditorLoadedJsStringToRun" to onEditorLoadCmd)
                    )
                }
                // The flags bring an existing editor activity to the front rather than stacking a
                // new one.
                startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }
        } else {
            toolbarActivity?.showMessage(textId)
        }
    }

    /**
     * Searches for the previous occurrence of [textToSearch] in [layerElements].
     */
    fun searchBackward(textToSearch: String = searchText, silent: Boolean = false) {
        // A case-insensitive substring test; an element with null text never matches.
        fun EditorElement.findMatchingLayerBackward(query: String) = text?.contains(query, ignoreCase = true) == true

        if (textToSearch.isNotEmpty()) {
            isBackwardSearch = true  // Mark that we're doing a backward search

            layerElements?.let { elements ->
                val searchStartIndex = selectedLayerIndex

                // With no match yet, it takes the last matching element. Otherwise it looks only
                // before the current match: from index 4 it checks 3, 2, 1, 0, and from index 0
                // there is nothing before.
                val matchingElementIndex = when {
                    searchStartIndex < 0 -> elements.indexOf(elements.lastOrNull { it.findMatchingLayerBackward(textToSearch) })
                    searchStartIndex > 0 -> elements.indexOf(elements.subList(0, searchStartIndex).lastOrNull { it.findMatchingLayerBackward(textToSearch) })
                    else -> -1  // We're at the first element, no previous match here
                }
                if (matchingElementIndex > -1) {
                    selectedLayerIndex = matchingElementIndex
                    announceSearchMatch()
                } else {
                    // Wraps to the last match in the whole list. The page offered is the previous
                    // one, wrapping from page 1 of 3 to page 3.
                    val matchingElementIndexInPage = elements.indexOf(elements.lastOrNull { it.findMatchingLayerBackward(textToSearch) })
                    val nextPage = if (editorPage > 1) editorPage - 1 else project.pages.size

                    // With silent set, the start_reached offer appears even when nothing matches;
                    // the index then becomes -1, so announceSearchMatch posts nothing.
                    if (matchingElementIndexInPage > -1 || silent) {
                        selectedLayerIndex = matchingElementIndexInPage
                        offerSearchingPage(nextPage, R.string.start_reached)
                        announceSearchMatch()
                    } else {
                        offerSearchingPage(nextPage, R.string.no_results)
                    }
                }
            }
        }
    }

    /**
     * Searches for the next occurrence of [textToSearch] in [layerElements].
     */
    fun searchForward(textToSearch: String = searchText, silent: Boolean = false) {
        fun EditorElement.findMatchingLayer(query: String) = text?.contains(query, ignoreCase = true) == true

        if (textToSearch.isNotEmpty()) {
            isBackwardSearch = false

            layerElements?.let { elements ->
                val searchStartIndex = selectedLayerIndex

                val matchingElementIndex = when {
                    searchStartIndex < 0 -> elements.indexOf(elements.firstOrNull { it.findMatchingLayer(textToSearch) })
                    // From index 2 of six elements it checks 3 to 5; from the last element it
                    // finds nothing and falls through to the wrap below.
                    searchStartIndex < elements.size - 1 -> elements.indexOf(elements.subList(searchStartIndex + 1, elements.size).firstOrNull { it.findMatchingLayer(textToSearch) })
                    else -> -1
                }

                if (matchingElementIndex > -1) {
                    selectedLayerIndex = matchingElementIndex
                    announceSearchMatch()
                } else {
                    val matchingElementIndexInPage = elements.indexOf(elements.firstOrNull { it.findMatchingLayer(textToSearch) })
                    // The page offered is the next one, wrapping from page 3 of 3 to page 1.
                    val nextPage = if (editorPage < project.pages.size) editorPage + 1 else 1

                    if (matchingElementIndexInPage > -1 || silent) {
                        selectedLayerIndex = matchingElementIndexInPage
                        offerSearchingPage(nextPage, R.string.end_reached)
                        announceSearchMatch()
                    } else {
                        offerSearchingPage(nextPage, R.string.no_results)
                    }
                }
            }
        }
    }

    fun announceSearchMatch() {
        // Posts only a real index, so a -1 left by a silent search announces nothing.
        if (selectedLayerIndex > -1)
            Event("cmdFoundLayerMatch", selectedLayerIndex).post(0)
    }

    /**
     * Walks up the parent chain through elementsById, which holds only group layers. The walk
     * stops at the first parentId not found there.
     */
    fun forEachAncestorLayer(element: EditorElement, body: (EditorElement) -> Unit) {
        elementsById[element.parentId]?.let {
            body(it)
            forEachAncestorLayer(it, body)
        }
    }

    /**
     * Filled from cmdShowLayers; entries are added or replaced there, never removed in this class.
     */
    var elementsById = mutableMapOf<String, EditorElement>()
    /**
     * Keyed by the element id's hash: true while a thumbnail request for that id is in flight.
     */
    var thumbnailRequested = SparseBooleanArray()
    var selectedElements: MutableList<EditorElement> = arrayListOf()
    var editorPage = 1

    /**
     * A set skipSelectionUpdate swallows one update: the Select all label is left as it is and the
     * flag resets. Otherwise the label reads Deselect only when the selection equals, in order and
     * content, the layers that allow multi-select.
     */
    fun updateSelectedElements(elements: MutableList<EditorElement>) {
        selectedElements = elements

        if (skipSelectionUpdate) {
            skipSelectionUpdate = false
        } else {
            val selectableElements = layerElements?.filterTo(arrayListOf(), EditorElement::allowMultiSelect)
            bSelectAll?.setText(if (selectableElements == selectedElements) R.string.action_deselect else R.string.select_all)
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdShowLayers" -> {
                // A true flag means the list shows only the layers in the selection, so See all
                // replaces Select all.
                if (event.flag == true) {
                    tvTitle.setText(R.string.layers_in_selection)
                    bSeeAll.visibility = View.VISIBLE
                    bSelectAll.visibility = View.GONE
                } else {
                    tvTitle.setText(R.string.layers)
                    bSeeAll.visibility = View.GONE
                    bSelectAll.visibility = View.VISIBLE
                }

                // During a page change the index stays as cmdUpdateCurrentPage reset it, so the
                // search repeated below starts afresh on the new page.
                if (!pageUpdatePending) {
                    selectedLayerIndex = -1
                }

                // Unchecked casts: data must hold the page's layers and extra the current
                // selection.
                val layers = event.data as List<EditorElement>
                layerElements = layers

                for (layer in layers) {
                    if (layer.type == ElementType.group) {
                        elementsById[layer.id] = layer
                    }
                }

                updateSelectedElements(event.extra as MutableList<EditorElement>)

                logDebug("Showing layers: ${if (layers.isEmpty()) "none" else layers.joinToString { it.id }}")
                // Clearing the flag here is what allows the next requestLayers call to post.
                layersRequested = false

                // After a page change the search is repeated on the new layers in the last
                // direction; the index is already -1, so it starts from the end or the start.
                if (pageUpdatePending) {
                    pageUpdatePending = false
                    if (isBackwardSearch) {
                        searchBackward()
                    } else {
                        searchForward()
                    }
                }
            }
            "cmdEditorElementsSelected" -> {
                updateSelectedElements(event.data as MutableList<EditorElement>)
            }
            "cmdSelectElements" -> {
                // Skips selections this fragment posted itself.
                if (event.number != hashCode()) {
                    updateSelectedElements(event.data as MutableList<EditorElement>)
                }
            }
            "cmdShowThumbnail" -> {
                // The thumbnail arrived, so a new request for that id is allowed again.
                thumbnailRequested.put(event.string!!.hashCode(), false)
            }
            "cmdUpdateCurrentPage" -> {
                if (event.project == project) {
                    editorPage = event.number
                    pageUpdatePending = true
                    // The match index belongs to the previous page.
                    selectedLayerIndex = -1
                    // Old thumbnail files are deleted before the new page's layers are requested.
                    FileOps.deleteFiles(EditorElement.thumbnailFiles())
                    requestLayers(true)
                }
            }
            "cmdRequestLayers" -> {
                if (activity?.hashCode() != event.number) {
                    // Asks for the filtered list when the event says so, or when the user picked a
                    // tab while See all is hidden.
                    val filterOnly = event.flag == true || (pageSelectedByTab && bSeeAll?.visibility == View.GONE)
                    requestLayers(filterOnly)
                }
            }
            "cmdRequestThumbnail" -> {
                if (activity?.hashCode() != event.number) {
                    val elementId = event.string!!
                    // One request per id at a time. The cached file is deleted and the state reset
                    // before reposting, tagged with the activity hash so this handler skips the
                    // repost. The flag clears after 5 seconds even if no thumbnail arrives.
                    if (!thumbnailRequested[elementId.hashCode()]) {
                        activity?.let { activity ->
                            thumbnailRequested.put(elementId.hashCode(), true)
                            val thumbFile = EditorElement.thumbFileFor(elementId)
                            thumbFile.delete()
                            layerElements?.find { it.id == elementId }?.let { it.thumbState = it.baseThumbState }
                            Event("cmdRequestThumbnail", elementId, activity.hashCode()).post(0)

                            runAfterDelay(5000L) {
                                thumbnailRequested.put(elementId.hashCode(), false)
                            }
                        }
                    }
                }
            }
            "cmdUpdateProjectInEditor" -> {
                if (event.project == project)
                    // Matches by equality, then keeps the incoming instance so later page lookups
                    // use its data.
                    project = event.project!!
            }
            "cmdUpdateUndoRedo" -> {
                val undoOn = event.data == true
                val redoOn = event.extra == true

                // Written into the arguments so onCreateView restores the same visibility after
                // the view is recreated.
                arguments?.putBoolean("argShowUndo", undoOn)
                arguments?.putBoolean("argShowRedo", redoOn)

                bUndo.visibility = if (undoOn) View.VISIBLE else View.INVISIBLE
                bRedo.visibility = if (redoOn) View.VISIBLE else View.INVISIBLE
            }
            "cmdReloadLayer" -> {
                // Ignores reloads it posted itself. The layer's urls and thumbnail are cleared,
                // and its in-flight flag is reset so a new thumbnail can be requested.
                if (event.number != hashCode()) {
                    val layerId = event.string!!
                    val layer = layerElements?.find { it.id == layerId }

                    thumbnailRequested.put(layerId.hashCode(), false)
                    layer?.let { element ->
                        element.url = null
                        element.thumbUrl = null
                        element.thumbFile?.delete()
                    }

                    // Ancestor groups show the reloaded layer in their thumbnails, so reload them as well
                    if (event.flag != true && layer != null)
                        // Each ancestor is cleared the same way and reposted as its own
                        // cmdReloadLayer tagged with this hash, so this handler does not process
                        // it again.
                        forEachAncestorLayer(layer) {
                            thumbnailRequested.put(it.id.hashCode(), false)
                            it.url = null
                            it.thumbUrl = null
                            it.thumbFile.delete()

                            Event("cmdReloadLayer", it.id, hashCode()).post(0)
                        }
                }
            }
        }
    }

    override fun setPageFragment(page: Int, tab: ScreenProvider, fragment: ScreenFragment) {
        arguments?.let {
            // Each page fragment gets a copy of every argument, such as the project, the page and
            // the undo/redo flags, and then its page index.
            fragment.args.putAll(it)
        }
        fragment.setFragmentPage(page)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Runs after super, so the saved query is added to the same bundle.
        saveQuery(outState)
    }

    /**
     * The backing store for query; searchMode and both searches read it.
     */
    var searchText = ""

    override val isCaseSensitive = false
    override val queryTime = 200L
    fun isLocked() = false
    fun hasSearchBar() = true
    fun keepsPagesLoaded() = true
    override val isSearchVisible get() = hasSearchBar()
    override var query get() = searchText
        set(value) { searchText = value }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Searches the pager first, then toggles the navigation and replace controls. The forward
        // search starts from the current selectedLayerIndex, which the text listener has just
        // reset to -1.
        searchPager(query, false)

        if (query.isNotEmpty()) {
            bPrevious.fadeIn(300)
            bNext.fadeIn(300)
            bReplace.fadeIn(300)
            bReplaceAll.fadeIn(300)
            bSelectAllResults.fadeIn(300)
            ivReplace.fadeIn(300)
            etReplace.fadeIn(300)
            searchForward(query)
        } else {
            bPrevious.fadeOut(300)
            bNext.fadeOut(300)
            bReplace.fadeOut(300, hideWhenDone = false)
            bReplaceAll.fadeOut(300, hideWhenDone = false)
            bSelectAllResults.fadeOut(300, hideWhenDone = false)
            ivReplace.fadeOut(300, hideWhenDone = false)
            etReplace.fadeOut(300, hideWhenDone = false)
        }

        return true
    }

    override fun onSuggestionSelected(suggestion: String) { }
    val buttonsView: View? get() = llButtons

    override fun onMenuItemActionCollapse(item: MenuItem) = true
    override fun onMenuItemActionExpand(item: MenuItem) = true

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
