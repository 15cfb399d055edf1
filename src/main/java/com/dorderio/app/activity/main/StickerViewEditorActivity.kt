/*
 * Hosts a sticker canvas built on StickerView and keeps an undo/redo history of its changes as
 * EditorElement snapshots. StickerView callbacks for insertion, reordering, editing and deletion
 * turn changes into StickerActionRecord entries on undoStack. undo and redo move records between
 * the two stacks and ask each record to remove, move or rebuild a sticker; isUndoRedoInProgress
 * makes further undo/redo calls return early while a rebuild runs off the UI thread. Event bus
 * commands and crop results add or change stickers through addOrReplaceDrawableSticker, which
 * registers a pendingDownloads entry, loads a bitmap or SVG, places the sticker and then calls
 * completeStickerDownload. Font sizes move between element units and canvas pixels through
 * getScaledHeight.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentContainerView
import org.jetbrains.anko.AnkoAsyncContext
import app.display.cacheFolder
import app.display.displayMetrics
import app.display.str
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.StandardText
import com.dorderio.app.model.StickerConverter
import com.dorderio.app.model.TextSettings
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.parseFloat
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.core.base.blockClicks
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.fragment.ScreenFragment
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import com.pixplicity.sharp.Sharp
import com.dorderio.app.utilities.parseSvg
import app.display.toDrawable
import com.dorderio.core.util.fetchBitmap
import com.dorderio.core.util.fileRequest
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.inflate
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.setupWindow
import com.dorderio.core.util.showCheckboxDialog
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.urlRequest
import com.dorderio.core.view.ImageView
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.theartofdev.edmodo.cropper.CropImage
import app.callbacks2.AppConfig
import app.core.AppLogger
import com.dorderio.app.model.ActionItem
import app.model.BrandKitItem
import app.model.IconAsset
import app.model.LogoAsset
import com.dorderio.app.model.FontSettings
import app.model.MediaAsset
import app.model.TextAsset
import com.dorderio.app.network.Response
import org.json.JSONObject
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.app.utilities.setupStickerView
import java.io.File
import java.net.URL
import java.util.Stack
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlin.math.roundToInt

/**
 * Subclasses supply layersLayoutId and the remaining EditorActivity hooks. As ScalableCanvas it
 * gives StickerConverter the canvas size and base scale.
 */
abstract class StickerViewEditorActivity : EditorActivity(), StickerView.OnStickerOperationListener,
    StickerConverter.ScalableCanvas {

    /**
     * One reversible step in the history. Both methods receive the activity so they can reach its
     * StickerView and undo/redo flag.
     */
    interface StickerAction {

        fun undo(activity: StickerViewEditorActivity)

        fun redo(activity: StickerViewEditorActivity)

    }

    companion object {
        /**
         * SVG attribute names that carry a colour value.
         */
        val COLOR_ATTRIBUTES = listOf(
            "fill",
            "stop-color",
            "flood-color",
            "lighting-color",
        )

        /**
         * Matches an opening tag of one of the listed SVG elements that has a fill, colour, stroke
         * or similar attribute whose value does not start with 'none or 'url. The single quotes
         * match SVG text after addOrReplaceSvgStickerFromString has turned double quotes into
         * single ones.
         */
        val SVG_COLOR_TAG_PATTERN =
            Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? (fill|color|stop-color|flood-color|lighting-color|stroke)=(?!'none|'url)[^>]+?>")

        /**
         * Same element names and colour properties as above, in CSS rule form: a selector followed
         * by a brace block whose property value is not none or url.
         */
        val SVG_COLOR_CSS_PATTERN =
            Pattern.compile("(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting) *?\\{[^}]*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}]+?\\}")

        /**
         * Same check for an inline style='...' attribute on one of the listed elements.
         */
        val SVG_STYLE_ATTRIBUTE_PATTERN =
            Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? style=' *?\\{?[^}']*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}']+?\\}?'")
    }

    /**
     * Layout inflated in onCreate into the first child of containerLayout, replacing that child's
     * views.
     */
    abstract val layersLayoutId: Int

    /**
     * The kind of step follows from which snapshot is null and from the indices. A null
     * before-snapshot means an insertion, a null after-snapshot means a deletion, the same id with
     * different indices means a move, and anything else means a replacement of properties.
     * Example: inserting at index 3 is recorded as (null, element, -1, 3).
     */
    class StickerActionRecord(
        /** `null` to record an insertion. */
        var elementBefore: EditorElement?,
        /** `null` to record a deletion. */
        var elementAfter: EditorElement?,
        /** -1 for an insertion. If there was no move then this is the same as #newIndex */
        val oldIndex: Int,
        /** -1 for a deletion. */
        val newIndex: Int
    ) : StickerAction {

        init {
            // At least one snapshot is required; undo and redo also throw if both ids are null.
            require(elementBefore != null || elementAfter != null) { "old and new must not both be null" }
        }

        override fun undo(activity: StickerViewEditorActivity) {
            // Undo starts from the after-state, which is what the canvas currently shows, so the
            // live sticker is found by the after-snapshot's id.
            val id = elementBefore?.id
            val idAfter = elementAfter?.id

            // Null for a deletion, because that sticker is no longer in the view.
            val sticker = idAfter?.let { stickerId -> activity.stickerView.stickers.find { it.id == stickerId } }

            when {
                id == null && idAfter == null -> throw IllegalStateException()
                idAfter != null && id == null -> {
                    // Undoing an insertion removes the sticker. isUndo = true keeps
                    // onStickerDeleted from pushing a new record.
                    activity.stickerView.removeSticker(sticker, fromUser = false, isUndo = true)
                }
                // Undoing a deletion rebuilds the sticker from the before-snapshot off the UI
                // thread and re-inserts it at its old index. The flag is cleared only after the UI
                // thread has added the sticker, so undo/redo requests in between are ignored.
                id != null && idAfter == null -> activity.doAsync {
                    weakRef.get()?.isUndoRedoInProgress = true
                    StickerConverter.instance.elementToSticker(this, elementBefore!!) { host, restored ->
                        host.uiThread { it.stickerView.addSticker(restored!!, oldIndex) }
                        host.uiThread { it.isUndoRedoInProgress = false }
                    }
                }
                // Undoing a move puts the sticker back at oldIndex.
                id == idAfter && oldIndex != newIndex -> {
                    activity.stickerView.run {
                        moveSticker(getStickerIndex(sticker), oldIndex, false, true)
                    }
                }
                else -> activity.doAsync {
                    weakRef.get()?.isUndoRedoInProgress = true
                    StickerConverter.instance.elementToSticker(this, elementBefore!!) { host, restored ->
                        host.uiThread { it.stickerView.replace(sticker, restored!!) }
                        host.uiThread { it.isUndoRedoInProgress = false }
                    }
                }
            }
        }

        /**
         * Mirror of undo. The live sticker is looked up by the before-snapshot's id, and the
         * after-state is applied. Unlike undo(), the activity's redo() pushes nothing onto
         * undoStack itself.
         */
        override fun redo(activity: StickerViewEditorActivity) {
            val id = elementBefore?.id
            val idAfter = elementAfter?.id

            // Null for an insertion, whose sticker is not on the canvas yet.
            val sticker = id?.let { stickerId -> activity.stickerView.stickers.find { it.id == stickerId } }

            when {
                id == null && idAfter == null -> throw IllegalStateException()
                id != null && idAfter == null -> {
                    // Unlike the undo path, removal here leaves isUndo at its default.
                    activity.stickerView.removeSticker(sticker, fromUser = false)
                }
                // Re-inserting rebuilds the after-snapshot at newIndex, with the same flag
                // handling as in undo.
                idAfter != null && id == null -> activity.doAsync {
                    weakRef.get()?.isUndoRedoInProgress = true
                    StickerConverter.instance.elementToSticker(this, elementAfter!!) { host, restored ->
                        host.uiThread { it.stickerView.addSticker(restored!!, newIndex) }
                        host.uiThread { it.isUndoRedoInProgress = false }
                    }
                }
                id == idAfter && oldIndex != newIndex -> {
                    activity.stickerView.run {
                        moveSticker(getStickerIndex(sticker), newIndex, false, false)
                    }
                }
                else -> activity.doAsync {
                    weakRef.get()?.isUndoRedoInProgress = true
                    StickerConverter.instance.elementToSticker(this, elementAfter!!) { host, restored ->
                        host.uiThread { it.stickerView.replace(sticker, restored!!) }
                        host.uiThread { it.isUndoRedoInProgress = false }
                    }
                }
            }
        }
    }

    override val supportsStickers = true

    /**
     * Multiplier on the view height in getScaledHeight; it is assigned in onSizeChanged.
     */
    private var scale = 1f

    /**
     * The top holds the newest step. onTrimMemory removes entries from the bottom, where the
     * oldest steps are.
     */
    internal val undoStack = Stack<StickerAction>()
    /**
     * Filled by undo and emptied by clearRedoStack when a new change comes in.
     */
    private val redoStack = Stack<StickerAction>()

    /**
     * Set while a record rebuilds a sticker asynchronously; undo and redo return early while it is
     * true.
     */
    internal var isUndoRedoInProgress = false

    /**
     * Before-state for the next recordStickerEdit. It is taken when focus, a text update or a crop
     * begins, and replaced after each recorded edit, so consecutive edits chain into separate
     * history steps.
     */
    private var elementBeforeTextEdit: EditorElement? = null

    /** Media being downloaded, by download id */
    internal val pendingDownloads = ConcurrentHashMap<String, Media>()

    /** Cache used when turning stickers into selectable elements */
    private val selectableElements = mutableListOf<EditorElement>()

    /**
     * Set by a cmdOnLicensedPing addressed to this activity. It is cleared in
     * completeStickerDownload once no download is pending and the cart has no paid media. While it
     * is true, RemoveBackground is offered.
     */
    private var isLicensed = false

    /**
     * Looked up on every access rather than cached.
     */
    private val stickerView get() = findViewById<StickerView>(R.id.stickerView)

    private val layersContainer get() = findViewById<FragmentContainerView>(R.id.layersContainer)

    private val bUndoP get() = findViewById<ImageView>(R.id.bUndoP)

    private val bUndoL get() = findViewById<ImageView>(R.id.bUndoL)

    private val bRedoP get() = findViewById<ImageView>(R.id.bRedoP)

    private val bRedoL get() = findViewById<ImageView>(R.id.bRedoL)

    override fun getHeight(): Int = stickerView.height

    override fun getWidth(): Int = stickerView.width

    /**
     * Converts element units to canvas pixels, using 1080 as the reference height. Example: a 1620
     * px tall view with scale 1 gives 1.5, so a 40-unit font becomes 60 px.
     */
    fun getScaledHeight(): Float = scale * stickerView.height / 1080f

    /** Element sizes times this are sticker sizes on the canvas. */
    override fun getBaseScale(): Float = getScaledHeight()

    /**
     * Asks whether an SVG should stay recolourable. A raster fallback is picked first: paid media
     * use their thumbUrl; otherwise a url or thumbUrl that does not end in .svg. Ticking the box,
     * or having no raster, sends the media down the SVG path. Otherwise the raster is placed as an
     * ELEMENT sticker.
     */
    fun addOrReplaceSvgStickerWithConfirmation(media: Media) {
        val url = media.url
        val thumb = media.thumbUrl
        val thumbUrl = when {
            media.paid -> media.thumbUrl
            url != null && !url.endsWith(".svg", true) -> media.url
            thumb != null && !thumb.endsWith(".svg", true) -> media.thumbUrl
            else -> null
        }

        // Fills only a missing thumbUrl, so the URL branch of addOrReplaceDrawableSticker has
        // something to fetch.
        if (media.thumbUrl == null)
            media.thumbUrl = thumbUrl

        // Shared by both lambdas: the checkbox callback writes it and the confirm callback reads
        // it. It starts as the dialog's initial state.
        var changeColors = false

        showCheckboxDialog(
            R.string.i_want_to_be_able_to_change_colors_etc,
            R.string.want_to_change_any_colors_q,
            R.string.if_not_tap_ok_to_add_the_sticker_as_an_image_etc,
            changeColors,
            {
                if (changeColors || thumbUrl == null)
                    addSvgSticker(media)
                else
                    addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
            }
        ) { checked ->
            changeColors = checked
        }
    }

    /**
     * Ends one download started by addOrReplaceDrawableSticker; its success and failure paths call
     * this with the same id. Progress is hidden only when the map is empty, so overlapping loads
     * keep the indicator up until the last one ends.
     */
    fun completeStickerDownload(downloadId: String) {
        pendingDownloads.remove(downloadId)

        // Asks for a garbage collection off the UI thread after a bitmap has been placed or
        // dropped.
        doAsync { System.gc() }

        if (pendingDownloads.isEmpty()) {
            hideProgress()

            if (isLicensed && shoppingCart.isEmpty())
                isLicensed = false
        }
    }

    /**
     * Passes selectableElements, the cache that onStickerDeleted prunes by sticker id.
     */
    fun toEditorElement(sticker: Sticker): EditorElement =
        StickerConverter.instance.stickerToElementIn(sticker, this, selectableElements)

    /**
     * Includes SVG text; used for the edit snapshots taken by setElementBeingEdited and
     * recordStickerEdit.
     */
    fun toEditorElementWithSvg(sticker: Sticker): EditorElement =
        StickerConverter.instance.stickerToElement(sticker, this, true)

    /**
     * Omits SVG text; used for the insertion, move and deletion records.
     */
    fun toEditorElementWithoutSvg(sticker: Sticker): EditorElement =
        StickerConverter.instance.stickerToElement(sticker, this, false)

    /** When a sticker is being edited we want to have a snapshot at the time the user begins editing. */
    fun Sticker.setElementBeingEdited() {
        elementBeforeTextEdit = toEditorElementWithSvg(this)
    }

    fun clearRedoStack() {
        // The redo buttons fade only when something was actually cleared, so repeated calls don't
        // restart the animation.
        if (redoStack.isNotEmpty()) {
            redoStack.clear()
            bRedoP.fadeOut(300)
            bRedoL.fadeOut(300)
        }
    }

    /**
     * The undo buttons fade in only on the change from empty to one entry. Clicks are blocked for
     * 300 ms, the length of the fade.
     */
    fun pushUndoAction(action: StickerAction) {
        undoStack.push(action)

        if (undoStack.size == 1) {
            bUndoP.fadeIn(300)
            bUndoL.fadeIn(300)
        }

        blockClicks(300L)
    }

    /**
     * Every insertion that is not an undo is recorded with oldIndex -1. User insertions also
     * discard redo history.
     */
    override fun onStickerAdded(index: Int, sticker: Sticker, fromUser: Boolean, isUndo: Boolean) {
        if (fromUser)
            clearRedoStack()

        if (!isUndo)
            pushUndoAction(StickerActionRecord(null, toEditorElementWithoutSvg(sticker), -1, index))

        selectElement(toEditorElement(sticker))
    }

    override fun onStickerTapped(sticker: Sticker) {
        selectElement(toEditorElement(sticker))
    }

    /**
     * Snapshot at focus time, used as the before-state of the coming edit.
     */
    override fun onStickerFocused(sticker: Sticker) {
        sticker.setElementBeingEdited()
    }

    override fun onStickerEdited(sticker: Sticker) {
        recordStickerEdit(sticker)

        selectElement(toEditorElement(sticker))
    }

    /** Call this after sticker properties have changed, records the change against the last snapshot. */
    fun recordStickerEdit(sticker: Sticker) {
        val index = stickerView.getStickerIndex(sticker)

        clearRedoStack()

        elementBeforeTextEdit?.let { old ->
            val element = toEditorElementWithSvg(sticker)

            // The stored after-snapshot has no SVG text, and it also becomes the next edit's
            // before-state.
            element.svgString = null
            pushUndoAction(StickerActionRecord(old, element, index, index))
            elementBeforeTextEdit = element
        }
    }

    /**
     * A move stores the same snapshot twice; only the indices differ, which the record reads as a
     * move.
     */
    override fun onStickerReordered(index: Int, newIndex: Int, sticker: Sticker, fromUser: Boolean, isUndo: Boolean) {
        if (fromUser)
            clearRedoStack()

        if (!isUndo) {
            val element = toEditorElementWithoutSvg(sticker)
            pushUndoAction(StickerActionRecord(element, element, index, newIndex))
        }
    }

    override fun onStickerSelected(sticker: Sticker) {
        selectElements(mutableListOf(toEditorElement(sticker)), true)
    }

    /**
     * If the sticker's id is a pending download key, the deletion counts as a cancelled download
     * and is not recorded. Removing the key also makes placeSticker discard the late result. Any
     * other non-undo deletion is recorded as (element, null, index, -1). In both cases the cached
     * element is dropped and the selection cleared.
     */
    override fun onStickerDeleted(index: Int, sticker: Sticker, fromUser: Boolean, isUndo: Boolean) {
        if (fromUser)
            clearRedoStack()

        when {
            pendingDownloads.containsKey(sticker.id) -> completeStickerDownload(sticker.id)

            !isUndo ->
                pushUndoAction(StickerActionRecord(toEditorElementWithoutSvg(sticker), null, index, -1))
        }

        selectableElements.removeAll { it.id == sticker.id }
        super.clearSelection()
        showEmptyState()
    }

    override fun onStickerDeselected() {
        super.clearSelection()
        showEmptyState()
    }

    override fun clearSelection() {
        super.clearSelection()
        showEmptyState()
    }

    /**
     * Deselects on the canvas and redraws only when a sticker was selected.
     */
    override fun showEmptyState() {
        if (stickerView.currentSticker != null) {
            stickerView.currentSticker = null
            stickerView.invalidate()
        }
    }

    /**
     * Posts the selected text sticker's font size in element units (sticker scale × pixel size ÷
     * getScaledHeight), or null data when no text sticker is selected. The cmdTextSizeScaleChanged
     * handler then reselects the sticker if the size picker is showing.
     */
    override fun onSizeChanged(newWidth: Int, newHeight: Int) {
        scale = newHeight.toFloat() / newHeight

        Event("cmdTextSizeScaleChanged", (stickerView?.currentSticker as? TextSticker)?.let {
            it.scale * it.settings.fontSize / getScaledHeight()
        }).post(0L)
    }

    /**
     * Ignores null. After the base focus, it snapshots the current sticker so the following edit
     * has a before-state.
     */
    override fun focusElement(element: EditorElement?, fromUser: Boolean) =
        element?.let {
            super.focusElement(it, fromUser)

            stickerView?.currentSticker?.let { sticker ->
                sticker.setElementBeingEdited()
            }
        }

    /**
     * Acts only when a text sticker is selected; it returns Unit then and null otherwise. The
     * element's font size is converted to canvas units for the base update and restored
     * afterwards. Example: 30 units with sticker scale 2 and scaled height 1.5 becomes 40 during
     * the call, then 30 again.
     */
    override fun updateElement(element: EditorElement?, saveState: Boolean) =
        element?.let {
            (stickerView.currentSticker as? TextSticker)?.let { sticker ->
                val fragment = currentScreen
                // With the text editor panel open, onPanelFragmentChanged first records any text
                // change and clears selectedElement.
                if (fragment?.screen == Screen.PULL_OUT_TEXT_EDITOR)
                    onPanelFragmentChanged(fragment)

                sticker.setElementBeingEdited()

                element.textSettings!!.fontSize.let { previousFontSize ->
                    it.textSettings!!.fontSize *= sticker.scale / getScaledHeight()
                    super.updateElement(element, saveState)
                    it.textSettings!!.fontSize = previousFontSize
                }
            }
            Unit
        }

    /**
     * Paid media of drawable stickers, one per licenseId, recomputed on every read.
     */
    val shoppingCart: List<Media>
        get() = stickerView.stickers.asSequence()
            .mapNotNull { (it as? DrawableSticker)?.media }
            .filter { it.paid }
            .distinctBy { it.licenseId }
            .toList()

    /**
     * The record moves to redoStack before it runs. Buttons fade only on transitions: the undo
     * stack emptying, or the redo stack gaining its first entry. The selection is cleared before
     * the record changes the canvas.
     */
    override fun undo() {
        if (isUndoRedoInProgress || undoStack.isEmpty())
            return

        val action = undoStack.pop()

        redoStack.push(action)

        if (undoStack.isEmpty()) {
            bUndoP.fadeOut(300)
            bUndoL.fadeOut(300)
        }

        if (redoStack.size == 1) {
            bRedoP.fadeIn(300)
            bRedoL.fadeIn(300)
        }

        blockClicks(300L)
        showEmptyState()

        action.undo(this)
    }

    /**
     * The popped record is not pushed back onto undoStack here.
     */
    override fun redo() {
        if (isUndoRedoInProgress || redoStack.isEmpty())
            return

        val action = redoStack.pop()

        if (redoStack.isEmpty()) {
            bRedoP.fadeOut(300)
            bRedoL.fadeOut(300)
        }

        blockClicks(300L)

        action.redo(this)
    }

    /**
     * Leaves the app bar alone while any download or pending action is still running.
     */
    override fun setAppBarExpandedIfIdle(expanded: Boolean) {
        if (pendingDownloads.isEmpty() && pendingActions.isEmpty())
            super.setAppBarExpandedIfIdle(expanded)
    }

    /**
     * Starts from the base list and removes LayerOrderAll and RemoveBackground unless they are
     * allowed below. LayerOrderAll needs every sticker selected; for example, 3 selected elements
     * on a 3-sticker canvas.
     */
    override fun getApplicableActionsForElements(
        textOrImage: Boolean,
        editorElements: List<EditorElement>
    ): List<ActionItem> =
        super.getApplicableActionsForElements(textOrImage, editorElements).toMutableList().apply {
            // Layers and Group are listed, but the filter below only checks the other two types,
            // so these two are never removed here.
            val advancedActions = mutableListOf(
                ElementActionType.Layers,
                ElementActionType.Group
            )

            if (stickerView.stickerCount == editorElements.size)
                advancedActions += ElementActionType.LayerOrderAll

            // RemoveBackground is offered when licensed, where the plan has the background remover,
            // while a selected element is still downloading, or when its media is in the shopping cart.
            if (isLicensed || com.dorderio.app.utilities.isBackgroundRemoverAvailable ||
                editorElements.map { it.id }.intersect(pendingDownloads.keys).isNotEmpty() ||
                editorElements.mapNotNull { it.mediaId }.intersect(shoppingCart.mapNotNull { it.mediaId }.toSet()).isNotEmpty()
            ) {
                advancedActions += ElementActionType.RemoveBackground
            }

            removeAll {
                (it.type == ElementActionType.LayerOrderAll || it.type == ElementActionType.RemoveBackground) &&
                    it.type !in advancedActions
            }
        }

    /**
     * Fallback order: base handling first. Then, with an empty fragment back stack, secondary
     * tools or the picker, then the layers panel, which also deselects. Returning false lets the
     * back press through.
     */
    override fun handleScreenBack(): Boolean {
        if (super.handleScreenBack())
            return true

        if (supportFragmentManager.backStackEntryCount <= 0) {
            if (hideSecondaryToolsIfOpen() || hidePullOutPicker())
                return true

            if (closeLayers(false)) {
                super.clearSelection()
                showEmptyState()
                return true
            }
        }

        return false
    }

    /**
     * Sends title, message and data as one JSON payload through contactSupport.
     */
    override fun showFeedback(title: String?, message: String?, data: JSONObject?) {
        contactSupport(Support.LIVE_BUG, true) { json ->
            json.put("title", title).put("message", message).put("data", data)
        }
    }

// EventBus ===================================================================================================

    override fun onEventMainThread(event: Event) {
        // Commands not matched go to the base. cmdOnLicensedPing and cmdFontSelected also forward
        // to the base after acting.
        when (event.command) {
            "cmdElementSelected" -> {
                // Keeps the picker open while it is replacing a sticker; pendingPickerQuery holds
                // that sticker's id, as the stickerToReplace defaults show.
                if (pendingPickerQuery == null)
                    hidePullOutPicker()

                val element = event.data as EditorElement

                when (element.type) {
                    // Shapes come from inline SVG text. The element id is stored as shapeId, and
                    // modify returns true so the sticker is kept.
                    ElementType.shape -> {
                        val media = Media(Media.typeAsset)

                        media.svgString = element.svgString
                        media.size = Size(element.size!!.width, element.size!!.height)

                        addOrReplaceDrawableSticker(media, DrawableSticker.Type.SVG) { sticker, _ ->
                            sticker.shapeId = element.id
                            true
                        }
                    }

                    // Branch order: inline SVG text wins. A URL without .svg on a non-vector
                    // element becomes a raster ELEMENT. Clean icons go straight to SVG, and other
                    // vectors ask the user.
                    ElementType.sticker -> {
                        val media = Media(Media.typeOnlineUrl)
                        media.copyLicenseDataFrom(element)
                        media.url = element.url
                        media.thumbUrl = element.thumbUrl
                        media.svgString = element.svgString
                        media.size = Size(element.size!!.width, element.size!!.height)

                        when {
                            media.svgString != null ->
                                addOrReplaceSvgStickerFromString(media.svgString!!, media)
                            element.url?.endsWith(".svg", true) != true && !element.isVector ->
                                addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                            element.cleanIcon ->
                                addSvgSticker(media)
                            else ->
                                addOrReplaceSvgStickerWithConfirmation(media)
                        }
                    }

                    // A font size of zero stays 0 px; otherwise sp are converted with
                    // scaledDensity, so 20 sp at 3.0 gives 60 px. The sticker is added only once
                    // its typeface has loaded.
                    ElementType.text -> {
                        val fontSize = StandardText.valueOf(element.id).fontSize
                        val sizePx = if (fontSize != 0f) displayMetrics().scaledDensity * fontSize else 0f
                        val fontFamily = AppConfig.defaultFonts.first()
                        // Uses the first default font, with the style closest to weight 400.
                        val font = FontSettings(fontFamily, fontFamily.findClosestStyle(400, false), false, true)
                        val settings = TextSettings(font, sizePx)
                        val sticker = TextSticker(settings, str(R.string.double_tap_on_text_to_edit))

                        Fonts.loadTypeface(this, font.fontFamily, font.style) { typeface ->
                            sticker.typeface = typeface
                            sticker.buildLayout()
                            stickerView.addSticker(sticker)
                            stickerView.invalidate()
                        }
                    }

                    else -> Unit
                }
            }

            "cmdOnLicensedPing" -> if (event.number == hashCode()) {
                // Only a ping carrying this instance's hashCode sets the flag.
                isLicensed = true
                super.onEventMainThread(event)
            }

            "cmdOnLicensed" -> {
                // For each licence, every drawable sticker with that licenseId is replaced by the
                // licensed asset, preferring a MediaAsset. Replacements are not recorded in
                // history. They keep the old sticker's type unless the asset is a MediaAsset of
                // type 1. getValue throws when the map lacks the licence id.
                @Suppress("UNCHECKED_CAST")
                val licenseables = event.data as List<Licenseable>
                @Suppress("UNCHECKED_CAST")
                val assetsByLicenseId = event.extra as Map<String, Set<BrandKitItem>>

                for (licenseable in licenseables) {
                    val assets = assetsByLicenseId.getValue(licenseable.licenseId)
                    val primaryAsset = assets.find { it is MediaAsset } ?: assets.firstOrNull()

                    if (primaryAsset != null) {
                        // The download id is the old sticker's id, so deleting that sticker
                        // meanwhile cancels its replacement.
                        stickerView.stickers.asSequence().filter {
                            (it as? DrawableSticker)?.media?.licenseId == licenseable.licenseId
                        }.filterIsInstance<DrawableSticker>().forEach { oldSticker ->
                            addOrReplaceDrawableSticker(
                                primaryAsset.toMedia(),
                                if ((primaryAsset as? MediaAsset)?.type == 1) DrawableSticker.Type.ELEMENT else oldSticker.type,
                                false,
                                oldSticker,
                                false
                            )
                        }
                    } else {
                        // An empty asset set is logged and shown to the user instead of being
                        // thrown.
                        val e = Exception("License ${licenseable.purchaseJson} returned invalid assets: ${assets.joinToString { it.assetId.toString() }}")
                        AppLogger.logWarning(e)
                        showError(e)
                    }
                }
            }

            "cmdTextSizeChanged" -> {
                // Inverse of the value posted in onSizeChanged. Example: number 40, sticker scale
                // 2 and scaled height 1.5 give 20 units, which is 30 px. Only updates with flag
                // true are recorded; others change the sticker without a history entry.
                val sticker = event.data as? TextSticker ?: stickerView.currentSticker as? TextSticker ?: return
                val fontSizeSp = event.number / sticker.scale
                val newFontSizePx = getScaledHeight() * fontSizeSp
                selectedElement?.textSettings?.fontSize = newFontSizePx
                sticker.settings.fontSize = newFontSizePx
                sticker.buildLayout()

                if (event.flag == true)
                    recordStickerEdit(sticker)

                stickerView.invalidate()
            }

            "cmdBrandKitElementSelected" -> {
                // Only selections made from the editor's brand kit are handled. Others are dropped
                // without reaching the base.
                val brandKitContext = event.extra as? BrandKitContext

                if (brandKitContext?.isEditor == true) {
                    if (pendingPickerQuery == null)
                        hidePullOutPicker()

                    when (val element = event.data) {
                        is TextAsset -> {
                            val sticker = TextSticker(element.settings, element.defaultContent!!, element.colorHex)
                            val font = sticker.settings.font

                            Fonts.loadTypeface(this, font.fontFamily, font.style) { typeface ->
                                sticker.typeface = typeface
                                sticker.buildLayout()
                                stickerView.addSticker(sticker)
                                stickerView.invalidate()
                            }
                        }

                        is LogoAsset -> {
                            val media = element.toMedia()

                            // Type 2 assets go through the recolour confirmation; other types are
                            // placed as raster elements.
                            if (element.type == 2)
                                addOrReplaceSvgStickerWithConfirmation(media)
                            else
                                addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                        }

                        is IconAsset -> {
                            val media = element.toMedia()

                            if (element.type == 2)
                                addOrReplaceSvgStickerWithConfirmation(media)
                            else
                                addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                        }

                        is BrandKitImage -> addOrReplaceDrawableSticker(element.toMedia(), DrawableSticker.Type.IMAGE)
                    }
                }
            }

            "cmdTextSizeScaleChanged" ->
                if (anchorView?.tag == R.layout.editor_text_size_picker) {
                    stickerView.currentSticker?.let { sticker ->
                        selectElement(toEditorElement(sticker))
                    }
                }

            "cmdFontSelected" -> {
                // Updates the font of the element and the sticker, rebuilding the layout once the
                // typeface loads. No history record is made here; the base still receives the
                // event.
                val element = selectedElement
                val font = event.data

                if (element != null && font is FontSettings) {
                    val brandKitContext = event.extra as? BrandKitContext

                    if (brandKitContext?.isEditor == true) {
                        val sticker = stickerView.currentSticker as? TextSticker ?: return

                        element.textSettings!!.font = font

                        Fonts.loadTypeface(this, font.fontFamily, font.style) { typeface ->
                            sticker.typeface = typeface
                            sticker.buildLayout()
                            stickerView.invalidate()
                        }

                        super.onEventMainThread(event)
                    }
                }
            }

            "cmdProceedUnlicensed" ->
                finish()

            "cmdTextChanged" -> {
                val sticker = event.data as? TextSticker ?: stickerView.currentSticker as? TextSticker ?: return

                // A null string clears the sticker text to "" while setting the element's text to
                // null.
                selectedElement?.text = event.string

                sticker.text = event.string ?: ""
                sticker.buildLayout()

                if (event.flag == true)
                    recordStickerEdit(sticker)

                stickerView.invalidate()
            }

            "cmdMediaSelected" -> {
                // Only editor image and background picks are handled. Flag true places the pick as
                // an ELEMENT, otherwise as an IMAGE. SVGs, found by confirmed extension or URL, go
                // to the confirmation dialog.
                if (event.flow != MediaPickingFlow.EDITOR_IMAGE && event.flow != MediaPickingFlow.EDITOR_BACKGROUND)
                    return

                if (pendingPickerQuery == null)
                    hidePullOutPicker()

                setAppBarExpanded(true)

                // Work on a copy so the picked media stays untouched
                val media = event.media!!.toJsonString().fromJson(object : TypeToken<Media>() {})!!

                if (media.confirmedExtension != "svg" && media.url?.endsWith(".svg", true) != true)
                    addOrReplaceDrawableSticker(
                        media,
                        if (event.flag == true) DrawableSticker.Type.ELEMENT else DrawableSticker.Type.IMAGE
                    )
                else
                    addOrReplaceSvgStickerWithConfirmation(media)
            }

            else -> super.onEventMainThread(event)
        }
    }

    /**
     * Maps the crop rectangle onto the media size of the current drawable sticker and stores it on
     * both the sticker and the Crop action's element. If the crop was made on an image of a
     * different size, coordinates are scaled. Example: a 500 px wide crop image for 2000 px media
     * scales x by 4.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            val result = CropImage.getActivityResult(data) ?: return
            var croppedRect = result.cropRect ?: return
            val sticker = stickerView.currentSticker as? DrawableSticker ?: return
            val action = items.find { it.type == ElementActionType.Crop } ?: return
            val oldWidth = sticker.media.size.width
            val oldHeight = sticker.media.size.height
            val xScale = oldWidth / result.wholeImageRect.width()
            val yScale = oldHeight / result.wholeImageRect.height()

            if (xScale != 1f || yScale != 1f) {
                AppLogger.logVerbose("Image size has changed since cropping started (probably because user started crop on thumbnail), scaling by $xScale x $yScale")

                croppedRect.set(
                    (croppedRect.left * xScale).roundToInt(),
                    (croppedRect.top * yScale).roundToInt(),
                    (croppedRect.right * xScale).roundToInt(),
                    (croppedRect.bottom * yScale).roundToInt()
                )
            }

            // Before-state for a later recordStickerEdit; it is taken before cropRect changes.
            sticker.setElementBeingEdited()

            // A crop whose rounded width and height equal the media size means no crop and is
            // stored as null.
            sticker.cropRect = if (croppedRect.width() == oldWidth.roundToInt() && croppedRect.height() == oldHeight.roundToInt())
                null
            else
                croppedRect

            if (sticker.cropRect != null) {
                if (action.editorElement.cropArea == null)
                    action.editorElement.cropArea = RectF()

                action.editorElement.cropArea!!.set(sticker.cropRect!!)
            } else {
                action.editorElement.cropArea = null
            }

            // Recomputes the action's colour from its updated crop area and scrolls to it.
            action.color = action.resolveColor(this)

            scrollTo(items.indexOf(action))

            sticker.invalidate(this) {
                stickerView.invalidate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate.
        setupWindow()

        super.onCreate(savedInstanceState)

        val group = containerLayout!!.getChildAt(0) as ViewGroup
        // Looked up before the views are removed, so it can still be re-added after the clear. As
        // the last child, it is drawn above the inflated layout.
        val container = layersContainer

        group.removeAllViews()
        group.inflate(layersLayoutId, true)
        group.addView(container)

        stickerView.setOnStickerOperationListener(this)
        setupStickerView(stickerView)
    }

    /**
     * When leaving the text editor panel, any text that differs from the snapshot is recorded.
     * Then, whenever an element was selected, the selection and subtitle are cleared.
     */
    override fun onPanelFragmentChanged(fragment: ScreenFragment?) {
        if (selectedElement != null) {
            val sticker = stickerView.currentSticker

            if (sticker is TextSticker && fragment?.screen == Screen.PULL_OUT_TEXT_EDITOR) {
                if (sticker.text != elementBeforeTextEdit?.text)
                    recordStickerEdit(sticker)
            }

            selectedElement = null
            supportActionBar?.subtitle = ""
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // Moderate running pressure keeps the 50 newest undo steps; low running pressure or
        // background MODERATE keeps 20. Critical and complete clear both stacks and hide the
        // buttons without fading. Other levels return. Trimming keeps redo history.
        val trimToLength = when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> 50
            TRIM_MEMORY_RUNNING_LOW -> 20
            TRIM_MEMORY_RUNNING_CRITICAL -> 0
            TRIM_MEMORY_MODERATE -> 20
            TRIM_MEMORY_COMPLETE -> 0
            else -> return
        }

        if (trimToLength > 0) {
            while (undoStack.size > trimToLength) {
                AppLogger.logInfo("Low memory, undo stack trimmed to $trimToLength entries")
                // firstElement is the bottom of the Stack, the oldest step.
                undoStack.remove(undoStack.firstElement())
            }
        } else {
            AppLogger.logWarning("Critically low memory, clearing redo and undo stacks")
            undoStack.clear()
            redoStack.clear()
            bUndoP?.visibility = View.INVISIBLE
            bUndoL?.visibility = View.INVISIBLE
            bRedoP?.visibility = View.INVISIBLE
            bRedoL?.visibility = View.INVISIBLE
        }
    }

    /**
     * Central loader. It picks a download id (the replaced sticker's id, else the url, fileUrl,
     * SVG text or the media's string form) and registers it. It then loads from inline SVG text, a
     * local or cached file, or the thumbnail URL. By default it replaces the sticker named by
     * pendingPickerQuery.
     */
    fun addOrReplaceDrawableSticker(
        media: Media,
        type: DrawableSticker.Type,
        forceDownload: Boolean = false,
        stickerToReplace: DrawableSticker? = pendingPickerQuery?.let { id ->
            stickerView.stickers.find { it.id == id } as? DrawableSticker
        },
        recordReplace: Boolean = true,
        modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)? = null
    ) {
        val downloadId = stickerToReplace?.id ?: media.url ?: media.fileUrl ?: media.svgString ?: media.toString()
        pendingDownloads[downloadId] = media
        showProgress(false)

        val folder = File(cacheFolder, "stickers")
        folder.mkdirs()

        // A removed background carries over from the replaced sticker to the new one.
        val backgroundRemoved = stickerToReplace?.media?.backgroundRemoved == true
        val svgString = if (type == DrawableSticker.Type.SVG) media.svgString else null
        // For SVG type, the text moves from media onto the new sticker's svgString.
        media.svgString = null

        val cachedFile = if (media.type != Media.typeLocalUrl && media.type != Media.typeAsset)
            File(folder, media.url!!.replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '-'))
        else
            null

        // SVG text gets a fresh random file. Remote media reuse an existing cache file unless
        // forceDownload is set. Local and asset media use fileUrl, with file: URLs converted to
        // paths. A null file means fetching the URL.
        val file = when {
            svgString != null -> File(folder, "${UUID.randomUUID()}.svg").also { media.fileUrl = it.path }
            !forceDownload && cachedFile?.exists() == true -> cachedFile
            cachedFile == null -> when {
                media.fileUrl?.startsWith("file:") == true -> File(URL(media.fileUrl).toURI())
                media.fileUrl != null -> File(media.fileUrl!!)
                else -> null
            }
            else -> null
        }

        // Discards the result when the id no longer maps to this media, either because it was
        // cancelled or because another load took the id. modify runs off the UI thread and can
        // veto placement by returning false; the download is completed either way.
        fun placeSticker(newSticker: DrawableSticker) {
            if (pendingDownloads[downloadId] != media)
                return

            if (backgroundRemoved)
                newSticker.media.backgroundRemoved = true

            doAsync {
                val keep = modify?.invoke(newSticker, this) ?: true

                runOnUiThread {
                    if (keep) {
                        if (stickerToReplace != null)
                            stickerView.replace(stickerToReplace, newSticker, recordReplace)
                        else
                            stickerView.addSticker(newSticker)
                    }

                    completeStickerDownload(downloadId)
                }
            }
        }

        when {
            svgString != null -> doAsync {
                // The file is written off the UI thread; the SVG is parsed and placed on the UI
                // thread.
                file?.writeText(svgString)
                runOnUiThread { placeSticker(DrawableSticker(Sharp.loadString(svgString).parseSvg()!!.toDrawable(), media, type).also { it.svgString = svgString }) }
            }

            file != null -> fileRequest(file).fetchBitmap(this) { bitmap ->
                if (bitmap != null) {
                    placeSticker(DrawableSticker(BitmapDrawable(resources, bitmap), media, type))
                } else {
                    // A failed decode deletes the cache file so a bad copy is not reused next
                    // time.
                    cachedFile?.delete()
                    showErrorToast()
                    completeStickerDownload(downloadId)
                }
            }

            else -> {
                val creator = urlRequest(media.thumbUrl)

                // Paid media with versions are resized to their full size and cropped from the
                // top-left.
                if (media.paid && media.versions != null)
                    creator.resizeTo(media.size.width, media.size.height).centerCrop(Gravity.TOP or Gravity.START)

                creator.fetchBitmap(this) { bitmap ->
                    if (bitmap != null) {
                        // A fetched bitmap is saved as a full-quality PNG into the cache file in
                        // the background.
                        cachedFile?.let { target ->
                            doAsync { target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
                        }

                        placeSticker(DrawableSticker(BitmapDrawable(resources, bitmap), media, type))
                    } else {
                        showErrorToast()
                        completeStickerDownload(downloadId)
                    }
                }
            }
        }
    }

    /**
     * With both fileUrl and file present, the SVG text is read from the file. Otherwise media.url
     * is downloaded as text. Either way it goes to addOrReplaceSvgStickerFromString with the same
     * download id. A downloaded result is dropped if the id was cancelled, and a failed download
     * completes it.
     */
    fun addOrReplaceExternalSvgSticker(
        media: Media,
        type: DrawableSticker.Type,
        downloadId: String,
        stickerToReplace: DrawableSticker? = null,
        file: File? = null,
        modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)? = null,
        recordReplace: Boolean = true
    ) {
        if (media.fileUrl != null && file != null) {
            doAsync {
                val svgString = file.readText()

                runOnUiThread {
                    addOrReplaceSvgStickerFromString(svgString, media, type, stickerToReplace, downloadId, modify, recordReplace)
                }
            }
        } else {
            FirestarterK<String>(this, media.url!!, baseUrl = "") { response: Response<String> ->
                val svgString = response.result

                if (svgString == null) {
                    showErrorToast()
                    completeStickerDownload(downloadId)
                } else if (pendingDownloads[downloadId] == media) {
                    addOrReplaceSvgStickerFromString(svgString, media, type, stickerToReplace, downloadId, modify, recordReplace)
                }
            }
        }
    }

    /**
     * For a URL, forces the svg extension and derives a png thumbnail when none exists;
     * ".../icon.png" becomes ".../icon.svg" with thumb ".../icon.png". A non-URL value moves to
     * fileUrl, and both URL fields are cleared.
     */
    fun addSvgSticker(media: Media) {
        val url = media.url

        if (url != null && AppLogger.isUrl(url)) {
            media.url = media.url!!.replaceAfterLast('.', "svg")

            if (media.thumbUrl == null)
                media.thumbUrl = media.url!!.replaceAfterLast('.', "png")
        } else {
            if (media.fileUrl == null)
                media.fileUrl = media.url

            media.url = null
            media.thumbUrl = null
        }

        addOrReplaceDrawableSticker(media, DrawableSticker.Type.SVG)
    }

    /**
     * Normalises the text, takes the size from the viewBox and loads through
     * addOrReplaceDrawableSticker with forceDownload. The normalised text is stored on the media
     * and the sticker. Without four numbers in the viewBox, it shows an error and completes the
     * download.
     */
    fun addOrReplaceSvgStickerFromString(
        svgString: String,
        media: Media,
        type: DrawableSticker.Type = DrawableSticker.Type.SVG,
        stickerToReplace: DrawableSticker? = pendingPickerQuery?.let { id ->
            stickerView.stickers.find { it.id == id } as? DrawableSticker
        },
        downloadId: String = stickerToReplace?.id ?: media.url ?: media.fileUrl ?: media.svgString ?: media.toString(),
        modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)? = null,
        recordReplace: Boolean = true
    ) {
        // Normalise quotes and whitespace so attributes can be read with simple string operations
        val svg = svgString.replace('"', '\'')
            .replace(Regex(" *?; *?"), ";")
            .replace(Regex(" *?: *?"), ":")
            .replace(Regex(" *?= *?"), "=")
            .replace(Regex(" *?' *?"), "'")

        // Uses the first viewBox; unparseable parts are dropped. Width and height are the third
        // and fourth numbers, so viewBox='0 0 24 32' gives 24 × 32.
        val viewBox = svg.substringAfter("viewBox='").substringBefore('\'').split(' ').mapNotNull { parseFloat(it) }

        if (viewBox.size >= 4) {
            media.type = Media.typeAsset
            media.size = Size(viewBox[2], viewBox[3])
            media.svgString = svg

            addOrReplaceDrawableSticker(media, type, true, stickerToReplace, recordReplace) { sticker, context ->
                sticker.svgString = svg
                modify?.invoke(sticker, context) ?: true
            }
            return
        }

        showErrorToast()
        completeStickerDownload(downloadId)
    }

    /**
     * Both hooks are left empty in this class.
     */
    override fun onEditorLoaded() {}

    override fun onPageChanged() {}
}
