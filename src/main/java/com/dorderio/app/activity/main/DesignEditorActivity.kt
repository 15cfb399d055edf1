package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.core.app.NotificationCompat
import app.core.AppLogger
import app.core.describeNetwork
import app.display.ResourceHelper
import app.model.ElementActionItem
import app.model.MediaAsset
import app.model.Page
import app.model.PrintOrder
import app.model.TextAsset
import app.ui.DesignEditorDismissListener
import app.ui.EditorWebChromeClient
import app.ui.EventDispatchRunnable
import app.ui.ExportDownloadClickListener
import app.ui.ExportShareClickListener
import app.ui.SharingDismissListener
import app.ui.TouchListener
import app.util.BridgeUtils
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Margins
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Format
import com.dorderio.app.network.silentSignInAsync
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport as contactSupportWith
import com.dorderio.app.utilities.fetchStandardSizesIfStale
import com.dorderio.app.utilities.whenCacheReady
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.withUserDetails
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.createNotificationChannelCompat
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.withArgs
import com.dorderio.invitations.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import org.jetbrains.anko.AnkoAsyncContext
import com.dorderio.core.util.createAlertCompatWithMessage
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.lang.ref.WeakReference
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import kotlin.math.min

/**
 * The design editor: a web editor page in [R.id.webView] driven through AppBridge (BridgeUtils),
 * whose events arrive through [eventListener], with the native tool bars, pull-out panels and the
 * sticker overlay of its base classes. Started with "argProject" (JSON) or "argProjectId"; it
 * returns the saved project as "argProject".
 */
class DesignEditorActivity : StickerViewEditorActivity() {

    companion object {
        const val REQUEST_CHANGE_TEMPLATE = 9100
        const val REQUEST_SCHEDULE_COMPARISON = 9105

        /** Group layers are opened this many levels deep. */
        private const val MAX_LAYER_DEPTH = 3

        /**
         * Lists the layers of [elements] in place, then fetches the details of each group among them
         * from the editor and lists its parts after it. [callback] gets the list once every fetch
         * has finished or failed.
         */
        fun collectLayers(
            asyncContext: AnkoAsyncContext<DesignEditorActivity>,
            elements: List<EditorElement>,
            inSelection: Boolean,
            restrictions: JSONObject,
            parentElement: EditorElement?,
            recursionLevel: Int,
            callback: (List<EditorElement>) -> Unit
        ) {
            val logPrefix = "${if (inSelection) "selection" else "page"} ${parentElement?.id ?: ""}".trim()
            val layers = elements.toMutableList()
            // One count for this call itself, so the list is not handed on before the loop ends
            val waiting = arrayOf(1)

            for (layer in elements)
                requestLayerDetails(asyncContext, logPrefix, layer, inSelection, restrictions, recursionLevel, waiting, layers, callback)

            checkForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
        }

        private fun requestLayerDetails(
            asyncContext: AnkoAsyncContext<DesignEditorActivity>,
            logPrefix: String,
            layer: EditorElement,
            inSelection: Boolean,
            restrictions: JSONObject,
            recursionLevel: Int,
            waiting: Array<Int>,
            layers: MutableList<EditorElement>,
            callback: (List<EditorElement>) -> Unit
        ) {
            if (layer.type != ElementType.group || layer.subElements.isNotEmpty() || recursionLevel >= MAX_LAYER_DEPTH)
                return

            synchronized(waiting) { waiting[0]++ }
            val requested = asyncContext.uiThread(
                PrepareLayersActivityReceived(layer.id, waiting, logPrefix, recursionLevel, layers, inSelection, callback, asyncContext, restrictions, layer)
            )
            // Without an activity nothing is fetched, so the layer counts as done
            if (!requested)
                checkForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
        }

        /**
         * Lists the parts of a group whose details have just arrived after it, then counts the
         * group as done.
         */
        fun prepareLayerDetails(
            asyncContext: AnkoAsyncContext<DesignEditorActivity>,
            logPrefix: String,
            id: String,
            inSelection: Boolean,
            restrictions: JSONObject,
            recursionLevel: Int,
            waiting: Array<Int>,
            layers: MutableList<EditorElement>,
            callback: (List<EditorElement>) -> Unit,
            layer: EditorElement
        ) {
            if (recursionLevel + 1 < MAX_LAYER_DEPTH && layer.subElements.isNotEmpty()) {
                synchronized(layers) {
                    val index = layers.indexOf(layer)
                    layers.addAll(index + 1, layer.subElements.filter { it !in layers })
                }
                AppLogger.logDebug("$logPrefix prepareLayers layer $id has ${layer.subElements.size} parts")

                for (part in layer.subElements)
                    requestLayerDetails(asyncContext, logPrefix, part, inSelection, restrictions, recursionLevel + 1, waiting, layers, callback)
            }

            checkForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection, callback)
        }

        /**
         * Counts one fetch as done; the last one hands the layers on.
         */
        fun checkForCompletion(
            waiting: Array<Int>,
            logPrefix: String,
            recursionLevel: Int,
            layers: MutableList<EditorElement>,
            inSelection: Boolean,
            callback: (List<EditorElement>) -> Unit
        ) {
            val done = synchronized(waiting) {
                waiting[0]--
                waiting[0] == 0
            }

            if (done) {
                AppLogger.logDebug("$logPrefix prepareLayers finished at level $recursionLevel with ${layers.size} layers")
                callback(synchronized(layers) { layers.toList() })
            }
        }

        /**
         * Deletes the elements from the design, in one call for all of them.
         */
        fun deleteElements(elements: List<EditorElement>, activity: DesignEditorActivity, userAction: Boolean) {
            val webView = activity.findViewById<WebView>(R.id.webView) ?: return

            if (elements.any { it.type == ElementType.background })
                BridgeUtils.callDesign(webView, "background", "delete")

            val ids = elements.filter { it.type != ElementType.background }.joinToString(",", transform = DesignEditorActivitySelect)

            if (ids.isNotEmpty())
                BridgeUtils.evaluateJs(webView, "AppBridge.design.call('delete', [$ids])")

            activity.elements = activity.elements.filter { it !in elements }
            activity.selectedElements = activity.selectedElements.filter { it !in elements }

            if (userAction) {
                activity.elementsChanged = true
                activity.trackEditorAction("Delete")
            }

            Event("cmdRequestLayers").post(300L)
        }

        /**
         * Calls an editor function; if the editor reports that the user is not signed in, a silent
         * sign-in is attempted and the call is sent again.
         */
        fun callEditorFunction(param: String, activity: DesignEditorActivity, action: String) {
            val webView = activity.findViewById<WebView>(R.id.webView) ?: return

            activity.eventListener?.subscribeOnce("editor.error.not_signed_in", DesignEditorActivitySafeEditorCall(activity, action, param))
            BridgeUtils.callEditor(webView, action, param)
        }

        /**
         * The copyright report of an imported PDF: asks for a reason before the form is sent.
         */
        @JvmStatic
        fun showReportPdf(activity: DesignEditorActivity, view: View) {
            activity.createAlertCompat(R.string.report_copyright_infringement, null) {
                positiveButton(R.string.report) { ActivityClickListener(activity, 0).onClick(view) }
                negativeButton(android.R.string.cancel) { }
            }?.show()
        }
    }

    enum class ActionOnSave {
        SHARE, DOWNLOAD, CONVERT, PRINT, ORDER_PRINT, CHECK_PDF_PROOF, SCHEDULE, PAGES, RESIZE, VIEW, DEFER_EVENT
    }

    enum class PrintStep(val screen: Screen, val titleId: Int) {
        IMAGES(Screen.PULL_OUT_PRINT_IMAGES, R.string.image_quality),
        BLEED(Screen.PULL_OUT_PRINT_BLEED, R.string.bleed),
        PROOF(Screen.PULL_OUT_PRINT_PROOF, R.string.proof)
    }

    enum class Alignment(val viewId: Int, val js: String) {
        left(R.id.bAlignLeft, "left"),
        centerHorizontal(R.id.bAlignCenterHorizontal, "center"),
        right(R.id.bAlignRight, "right"),
        top(R.id.bAlignTop, "top"),
        centerVertical(R.id.bAlignCenterVertical, "middle"),
        bottom(R.id.bAlignBottom, "bottom")
    }

    /** Spinner positions follow this order. */
    enum class AlignRelativeTo {
        page, selection
    }

    /**
     * An export that the editor page renders itself (video and animated formats), queued in
     * [pendingActions2] and run one at a time.
     */
    data class PendingAction(val format: Format, val quality: String, val pages: IntArray?, val shareToPackage: String?) {
        override fun toString() = "${format.name}_${quality}_${pages?.joinToString("-") ?: "all"}_${shareToPackage ?: ""}"
    }

    // region State

    @JvmField var project: Project? = null
    @JvmField var projectId: String? = null
    /** One-based. */
    @JvmField var currentPage = 1
    @JvmField var restrictions = JSONObject()
    @JvmField var activeDialog: Dialog? = null
    @JvmField var printStep: PrintStep? = null
    @JvmField var loadedResourceCount = 0
    @JvmField var loadingProgressOffset = 0
    @JvmField var exportCounter = 0

    var folderId = 0L
    var restrictedTemplate: RestrictedTemplate? = null
    var pendingSelectionTitle: String? = null
    var pendingStatusText: String? = null
    var onPageChangedJs: String? = null
    var eventListener: EditorEventListener? = null
    var networkCallback: Any? = null
    var lostConnectionSnackbar: WeakReference<Snackbar>? = null

    var printOrder: PrintOrder? = null
    var printPages: IntArray? = null
    val pendingPrintSteps = mutableSetOf<PrintStep>()
    var canNavigate = false
    var isExportPending = false

    override fun isExporting() = isExportPending
    var bleedAbsent = false
    var bleedCheckSkipped = false
    val bleedPresent get() = !bleedAbsent
    var margins: Margins? = null
    var originalMargins: Margins? = null

    var actionOnSave: ActionOnSave? = null
    var deferredEvent: Event? = null
    var isSaving = false
    var isSavingPage = false
    var closing = false
    var closeAfterSave = false
    var hasRetriedSignIn = false
    var historyLocked = false
    var isHistoryLoading = false
    var applyingVersion = false
    var currentVersion = -1
    var editorNotReady = true
    var elementSelected = false
    var elementsChanged = false
    var keepPagesOnFetch = false
    var backgroundChanged = false
    var elementDragging = false
    var isRateExperienceShown = false
    /** The network description at the last save, to tell a changed connection from the same one. */
    var pendingSelectJs = ""
    val changedElementIds = mutableSetOf<Long>()
    val editedDesignIds = mutableSetOf<Long>()

    val backgroundIds: MutableList<String> = mutableListOf()
    val backgroundRemovals = mutableMapOf<String, MarketplaceItem>()
    val elementIdsPendingUpdate = mutableSetOf<String>()
    private val paidMedia = mutableMapOf<String, MarketplaceItem>()

    val pendingActions2: Queue<PendingAction> = ConcurrentLinkedQueue()
    var currentAction: String? = null
    var notificationBuilder: NotificationCompat.Builder? = null
    var pendingPageResult: Pair<Int, String>? = null

    @get:JvmName("cachedItemsOrItems") @set:JvmName("putCachedItems")
    var cachedItems: List<ElementActionItem>?
        get() = items
        set(value) = setCachedItems(value)
    var titleResId = 0
    private var saveEnabled = true
    private var actionsEnabled = true
    private var uploader: com.dorderio.app.network.EditorUploader? = null
    private var pendingIdleActions = mutableListOf<() -> Unit>()

    val currentPageId: Long?
        get() = project?.pages?.getOrNull(currentPage - 1)?.id

    override val layersLayoutId: Int
        get() = R.layout.activity_design_editor

    override val titleRes: Int
        get() = R.string.edit

    override val panelFragment: ScreenFragment?
        get() = supportFragmentManager.fragments.filterIsInstance<ScreenFragment>()
            .firstOrNull { it.isAdded && it.id == R.id.layersContainer && it.screen == Screen.SIMPLE_EDITOR }

    /** The layers of the page, with their find and replace. */
    override fun getPullOutFragment(expand: Boolean): ScreenFragment? =
        Screen.SIMPLE_EDITOR.create().withArgs("argProject" to project?.toJsonString(), "argEditorCurrentPage" to currentPage)

    override val isAddingElement: Boolean
        get() = true

    override fun canDragElements() = printStep != null

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent
        project = extras.getStringExtra("argProject")?.let { ResourceHelper.gson.fromJson(it, Project::class.java) }
        projectId = project?.encodedId?.takeIf { it.isNotEmpty() } ?: extras.getStringExtra("argProjectId")
        currentPage = extras.getIntExtra("argEditorCurrentPage", 1).coerceAtLeast(1)
        folderId = extras.getLongExtra("argFolderId", 0L)
        pendingSelectionTitle = extras.getStringExtra("argPreviewUrl")
        onPageChangedJs = extras.getStringExtra("argOnPageChangedJsStringToRun")
        printOrder = extras.getStringExtra("argPrintOrder")?.let { ResourceHelper.gson.fromJson(it, PrintOrder::class.java) }
        printPages = extras.getIntArrayExtra("argPrintPages")

        setUpWebView()
        watchConnection()
        setUpEditorEventListeners()

        findViewById<View>(R.id.bEditorActionNext)?.setOnClickListener(DesignEditorClickListener(this, 0))
        findViewById<View>(R.id.bReportBadPdf)?.setOnClickListener(DesignEditorClickListener(this, 1))
        findViewById<View>(R.id.bReportPdf)?.setOnClickListener(ActivityClickListener(this, 0))
        // The earlier versions of the page, asked for by the user.
        findViewById<View>(R.id.bHistoryP)?.setOnClickListener { loadHistory(JSONObject(), true) }

        loadEditor(extras.getStringExtra("argUrlString"))
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setUpWebView() {
        val webView = findViewById<WebView>(R.id.webView) ?: return

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = EditorWebChromeClient(this)
        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                loadedResourceCount++
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // The editor page asks for the current project through this path
                if (request?.url?.path?.endsWith("/app/refetch_project") == true)
                    runOnUiThread(DesignEditorActivityRefetchProject(this@DesignEditorActivity, intent.getBooleanExtra("cmdShowAnimation", false)))
                return null
            }

            // The editor page refused the user: one silent sign-in, after which the page loads again.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (request?.isForMainFrame == true && errorResponse?.statusCode in listOf(401, 403) && !hasRetriedSignIn)
                    silentSignInAsync("EDITOR page: load", SilentSignInHandler(this@DesignEditorActivity, UrlLoadingResultHandler(this@DesignEditorActivity, intent.getStringExtra("argUrlString") ?: "")))
            }
        }
        webView.addJavascriptInterface(AppBridgeReceiver(this), "AndroidAppBridge")
    }

    /**
     * The native end of AppBridge: the editor page posts every event here, and it is handed to the
     * subscribers of [eventListener] on the main thread.
     */
    class AppBridgeReceiver(activity: DesignEditorActivity) {
        private val activityRef = WeakReference(activity)
        private val handler = Handler(Looper.getMainLooper())

        @JavascriptInterface
        fun postEvent(eventName: String, json: String?) {
            val listener = activityRef.get()?.eventListener ?: return
            val joParams = Ref.ObjectRef<JSONObject?>()
            val jaParams = Ref.ObjectRef<JSONArray?>()
            val string = Ref.ObjectRef<String?>()

            when (val value = json?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() }) {
                is JSONObject -> joParams.element = value
                is JSONArray -> jaParams.element = value
                null -> string.element = json
                else -> string.element = value.toString()
            }

            handler.post(EventDispatchRunnable(listener, eventName, joParams, jaParams, string, json ?: ""))
        }
    }

    private fun setUpEditorEventListeners() {
        eventListener = EditorEventListener().apply {
            subscribe("editor.loaded", EditorLoadedListener(this@DesignEditorActivity))
            subscribe("editor.close", EditorCloseListener(this@DesignEditorActivity))
            subscribe("editor.file.catch", EditorFileCatchListener(this@DesignEditorActivity))
            subscribe("page.history.restore", PageHistoryRestoreListener(this@DesignEditorActivity))
            subscribe("page.history.undo", PageHistoryUndoListener(this@DesignEditorActivity))
            subscribe("page.history.redo", PageHistoryRedoListener(this@DesignEditorActivity))
            subscribeAll("error", EditorErrorListener(this@DesignEditorActivity))
            subscribe("page.save.error", DesignEditorSaveListener(this@DesignEditorActivity))
            subscribe("page.save.start", PageSaveStartListener(this@DesignEditorActivity))
            subscribe("page.saved", PageSavedListener(this@DesignEditorActivity))
            subscribe("page.autosaved", PageAutosavedListener(this@DesignEditorActivity))
            subscribe("page.changed", PageChangedListener(this@DesignEditorActivity))
            subscribe("editor.printing.error", EditorPrintingErrorListener(this@DesignEditorActivity))
            subscribe("editor.export.error", EditorExportErrorListener(this@DesignEditorActivity))
            subscribe("editor.export.progress", EditorExportProgressListener(this@DesignEditorActivity))
            subscribe("editor.export.done") { json, _, data -> onExportRendered(json, data) }
            subscribe("design.shape.parts", DesignShapePartsListener)
            subscribe("page.info", PageInfoListener(this@DesignEditorActivity))
            subscribe("page.updated", PageUpdatedListener(this@DesignEditorActivity))
            subscribe("design.layers", DesignLayersListener(this@DesignEditorActivity))
            subscribe("page.history", PageHistoryListener(this@DesignEditorActivity))
            subscribe("design.selection.changed", DesignSelectionChangedListener(this@DesignEditorActivity))
            subscribe("design.selection", DesignSelectionListener(this@DesignEditorActivity))
            subscribe("editor.resized", EditorResizedListener(this@DesignEditorActivity))
            subscribe("design.image.crop.start", DesignImageCropStartListener(this@DesignEditorActivity))
            subscribe("design.background.crop.start", DesignBackgroundCropStartListener(this@DesignEditorActivity))
            subscribe("design.element.selected", DesignElementSelectedListener(this@DesignEditorActivity))
            subscribe("design.element.dblclick", DesignElementDoubleClickListener(this@DesignEditorActivity))
            subscribe("design.background.selected", DesignBackgroundSelectedListener(this@DesignEditorActivity))
            subscribe("design.background.dblclick", DesignBackgroundDoubleClickListener(this@DesignEditorActivity))
            subscribe("design.background.changed", DesignBackgroundChangedListener(this@DesignEditorActivity))
            subscribe("design.element.updated", DesignElementUpdatedListener(this@DesignEditorActivity))
            subscribe("editor.printing.replace_image", PrintingReplaceImageListener(this@DesignEditorActivity))
            subscribe("design.image.checkQuality.start", ImageQualityCheckStartListener(this@DesignEditorActivity))
            subscribe("editor.printing.imagesQualityChecked", ImageQualityCheckFinishedListener(this@DesignEditorActivity))
            subscribe("page.pages.changed", PagesChangedListener(this@DesignEditorActivity))
            subscribe("page.moved", FetchCurrentPageListener(this@DesignEditorActivity))
            subscribe("design.video.source.changed", VideoSourceUpdatedListener(this@DesignEditorActivity))
            subscribe("design.image.source.changed", ImageSourceChangedListener(this@DesignEditorActivity))
            subscribe("design.background.removeBackground.success", BackgroundSucceededListener(this@DesignEditorActivity))
            subscribe("design.background.removeBackground.error", BackgroundFailedListener(this@DesignEditorActivity))
            subscribe("design.background.removeBackground.cancel", BackgroundFailedSilentListener(this@DesignEditorActivity))
            subscribe("design.image.removeBackground.success", RemoveBackgroundSucceededListener(this@DesignEditorActivity))
            subscribe("design.image.removeBackground.error", RemoveBackgroundFailedListener(this@DesignEditorActivity))
            subscribe("design.image.removeBackground.cancel", RemoveBackgroundFailedSilentListener(this@DesignEditorActivity))
            subscribe("design.element.restrictions", { json, _, _ -> json?.let(LoadElementRestrictionsCallback(this@DesignEditorActivity)) })
            subscribe("editor.get.log_info", EditorLogListener)
            subscribe("design.shape.categories", ShapeCategoriesListener)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webView)?.resumeTimers()
    }

    override fun onPause() {
        // An autosave keeps the design when the app goes to the background
        if (!editorNotReady && !isFinishing && elementsChanged)
            savePage(true)
        super.onPause()
    }

    /** While the editor loads, a lost connection shows a snackbar whose action loads the editor again. */
    private fun watchConnection() {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) = runOnUiThread {
                synchronized(this) {
                    val parent = findViewById<View>(R.id.coordinatorLayout)
                    if (elementSelected || lostConnectionSnackbar?.get() != null || parent == null || connectivity.activeNetworkInfo?.isConnected == true)
                        return@runOnUiThread
                    val bar = Snackbar.make(parent, R.string.you_have_lost_your_internet_connection, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.try_again) { DesignEditorActivitySnackbarAction(this@DesignEditorActivity).invoke() }
                        .addCallback(DesignEditorActivitySnackbarCallback(this@DesignEditorActivity))
                    lostConnectionSnackbar = WeakReference(bar)
                    bar.show()
                }
            }
        }
        connectivity.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
        networkCallback = callback
    }

    override fun onDestroy() {
        (networkCallback as? ConnectivityManager.NetworkCallback)?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(it) }
        uploader?.stop()
        destroyWebView()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CHANGE_TEMPLATE -> if (resultCode == Activity.RESULT_OK)
                refetchProject(true, DesignEditorActivityReloadEditor(this))
            REQUEST_SCHEDULE_COMPARISON -> unloadPage()
        }
    }

    override fun handleBackPress() {
        if (closePrintAction() || handleScreenBack()) return
        handleBackPress2()
    }

    /** Back out of the editor: a changed design is saved first, then the page is unloaded. */
    override fun requestClose() {
        // Uploads still running: wait for them, or cancel them and close.
        if (backgroundIds.isNotEmpty())
            createAlertCompatWithMessage(getString(R.string.uploading), null) { CancelUploadDialogBuilder(Ref.BooleanRef(), this@DesignEditorActivity, emptyArray()) { unloadPage() }.invoke(this) }?.show()
        // A save already running: leave without it, or stay.
        else if (isSaving)
            createAlertCompatWithMessage(getString(R.string.do_you_really_want_to_discard_your_recent_work_on_s_q, project?.getTitle().orEmpty()), getString(R.string.are_you_sure_q)) {
                positiveButton(R.string.exit, DesignEditorActivitySaveAndExitConfirm(this@DesignEditorActivity))
                negativeButton(android.R.string.cancel, DesignEditorActivitySaveAndExitIgnore)
            }?.show()
        else if (editorNotReady || !elementsChanged && editedDesignIds.isEmpty())
            unloadPage()
        else {
            closeAfterSave = true
            showProgress(R.string.saving)
            savePage(false)
        }
    }

    // endregion

    // region Loading

    /**
     * Loads the editor once the user, the user's fonts and the workspace fonts are known.
     * [passedInUrl] is a page URL to open instead of the project.
     */
    fun loadEditor(passedInUrl: String?) {
        editorNotReady = true
        showProgress(R.string.loading)

        val loadedUser = Ref.BooleanRef()
        val loadedUserFonts = Ref.BooleanRef()
        val loadedCompanyFonts = Ref.BooleanRef()
        val url = passedInUrl ?: ""

        val userLoaded = LoadEditorUserLoaded(loadedUser, this, loadedUserFonts, loadedCompanyFonts, url)
        val companyFontsLoaded = LoadEditorCompanyFontsLoaded(loadedCompanyFonts, this, loadedUser, loadedUserFonts, url)

        withUserDetails(this) { userLoaded(true) }
        Fonts.fetchFonts(this) { loaded: Boolean -> LoadEditorUserFontsLoaded(loadedUserFonts, this, loadedUser, loadedCompanyFonts, url).invoke(loaded) }
        // The workspace's fonts are fetched only in a workspace
        if (isCompanyFlow)
            Fonts.fetchFonts(this) { loaded: Boolean -> companyFontsLoaded(loaded) }
        else
            companyFontsLoaded(true)
    }

    fun checkAllReady(loadedUser: Ref.BooleanRef, loadedUserFonts: Ref.BooleanRef, loadedCompanyFonts: Ref.BooleanRef, passedInUrl: String) {
        if (loadedUser.element && loadedUserFonts.element && loadedCompanyFonts.element)
            loadProject(passedInUrl)
    }

    /** Opens the editor page of the project, or [passedInUrl] when one is given; a new design's editor params (a collage's grid) go with it until it has loaded. */
    fun loadProject(passedInUrl: String) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val url = passedInUrl.takeIf { it.isNotEmpty() }
            ?: "${app.dialogs.ServerUrls.baseUrl}editor/${projectId ?: ""}?page=$currentPage&app=android" +
                intent.getStringExtra("argEditorParams")?.let { "&params=${android.net.Uri.encode(it)}" }.orEmpty()

        AppLogger.logInfo("Editor: loading $url")
        loadedResourceCount = 0
        webView.loadUrl(url)
    }

    /** Called for EDITOR_LOADED with the project at hand. */
    fun editorLoaded() {
        editorNotReady = false
        dismissProgress2()
        updateToolbarButtons()
        updateDownloadAndPrintButtons()

        intent.getStringExtra("argOnEditorLoadedJsStringToRun")?.let { js ->
            findViewById<WebView>(R.id.webView)?.let { BridgeUtils.evaluateJs(it, js) }
            intent.removeExtra("argOnEditorLoadedJsStringToRun")
        }

        Event("cmdEditorLoaded", projectId ?: "").post()
        EditorLayersVisibilityAction(this).invoke(true)
        runAfterDelay(500L, EditorPagesAnimationAction(this))

        if (intent.getBooleanExtra("argKeepPageOrderOpen", false))
            doWhenRunning(this, PullOutPageOrderAction.instance)

        if (printPages != null && printOrder != null)
            startPrintFlow()
    }

    override fun onEditorLoaded() = editorLoaded()

    fun doWhenRunning(activity: DesignEditorActivity, action: (DesignEditorActivity) -> Unit) = doWhenRunning { action(activity) }

    fun clearPendingState() {
        backgroundIds.clear()
        elementIdsPendingUpdate.clear()
        pendingSelectJs = ""
        activeDialog?.dismiss()
        activeDialog = null
    }

    /** Loads the restrictions of the design's elements into [elementDict]. */
    fun loadRestrictions() {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        BridgeUtils.getDesign(webView, "restrictions", { t -> AppLogger.logWarning("Restrictions not loaded: $t") }) { result ->
            runCatching { JSONObject(result.toString()) }.getOrNull()?.let { json ->
                restrictions = json
                json.keys().forEach { key -> elementDict.put(key, json.optJSONObject(key) ?: JSONObject()) }
                Event("cmdRestrictionsLoaded", json.toString()).post()
            }
        }
    }

    fun refetchProject(showingAnimation: Boolean, andDo: () -> Unit) = refetchProject2(showingAnimation, andDo)

    /** Fetches the project again, then runs [andDo]; the current page stays within its pages. */
    fun refetchProject2(showingAnimation: Boolean, andDo: () -> Unit) {
        val id = projectId ?: return andDo()
        if (showingAnimation)
            showProgress(R.string.loading)

        FirestarterK<JSONObject>(this, "brand/designs/$id") { response ->
            response.result?.let { json ->
                runCatching { ResourceHelper.gson.fromJson(json.toString(), Project::class.java) }.getOrNull()
            }?.let { fetched ->
                project = fetched
                currentPage = currentPage.coerceIn(1, fetched.pages.size.coerceAtLeast(1))
                Event("cmdUpdateProject", project = fetched).post()
            }
            andDo()
        }
    }

    /** Reloads the page after the project or its template changed. */
    fun reloadEditor() {
        clearSelection()
        loadProject(intent.getStringExtra("argUrlString") ?: "")
    }

    fun reloadContent(keepSelection: Boolean) {
        if (!keepSelection)
            clearSelection()
        fetchCurrentPage(force = true)
    }

    fun destroyWebView() {
        findViewById<WebView>(R.id.webView)?.run {
            stopLoading()
            pauseTimers()
            loadUrl("about:blank")
        }
    }

    fun destroyEditor() {
        destroyWebView()
        finish()
    }

    /** Ends editing: the saved project and a preview of its page are returned to the caller. */
    fun unloadPage() {
        dismissProgress2()
        // A preview of the page drawn from the canvas goes back with the project
        DesignPreviewFromCanvas(this) {
            project?.let {
                setResult(Activity.RESULT_OK, Intent().putExtra("argProject", it.toJsonString())
                    .putExtra("argEditorCurrentPage", currentPage).putExtra("argPreviewUrl", pendingPageResult?.second))
            }
            Event("cmdUpdateProjects", projectId ?: "").post()
            destroyEditor()
        }.invoke()
    }

    // endregion

    // region Pages

    fun fetchCurrentPage(force: Boolean = false, getUi: Boolean = false) {
        if (force || getUi || !keepPagesOnFetch)
            requestCurrentPage(force, getUi)
    }

    fun requestCurrentPage(fromRefreshPageInfo: Boolean, fromMoveToPage: Boolean) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        // Without the project's pages the editor is asked for the page number itself.
        if (project == null)
            return BridgeUtils.getEditorParams(webView, "page", "current", { e -> GetCurrentPageError(this).invoke(e as? Throwable ?: Exception(e.toString())) },
                { result -> GetCurrentPageResult(this, fromRefreshPageInfo, fromMoveToPage).invoke(result.toString()) })
        BridgeUtils.getEditorParams(
            webView, "page", "current_id",
            { e -> FetchCurrentPageError(this, fromRefreshPageInfo, fromMoveToPage).invoke(e as? Throwable ?: Exception(e.toString())) },
            { result -> FetchCurrentPageResult(this, fromRefreshPageInfo, fromMoveToPage).invoke(result.toString()) }
        )
    }

    /** Applies the page JSON of the editor: size, background and the current page. */
    fun JSONObject.applyPageJson() {
        optLong("design_id").takeIf { it > 0 }?.let { id ->
            project?.pages?.indexOfFirst { it.id == id }?.takeIf { it > -1 }?.let { currentPage = it + 1 }
        }
        backgroundChanged = optBoolean("background_changed", backgroundChanged)
        editorNotReady = false
        updatePageNumbers()
        updateDownloadAndPrintButtons()
    }

    fun updatePageNumbers() {
        val count = project?.pages?.size ?: 0
        supportActionBar?.subtitle = if (count > 1) getString(R.string.page_d1_of_d2, currentPage, count) else ""
    }

    fun updatePageTabs() {
        titleResId = titleRes
        updatePageNumbers()
        Event("cmdUpdateCurrentPage", project = project, number = currentPage).post()
    }

    fun setPageSelected(page: Page, selected: Boolean) {
        val index = project?.pages?.indexOf(page) ?: -1
        if (selected && index > -1 && index + 1 != currentPage) {
            currentPage = index + 1
            findViewById<WebView>(R.id.webView)?.let {
                BridgeUtils.callEditorWithJson(it, "page", "{'move_to': {'design_id': ${page.id}}}")
            }
        }
        changedElementIds.remove(page.id)
    }

    fun applyToCurrentPage(force: Boolean) {
        currentPageId?.let { id ->
            if (force || elementsChanged)
                editedDesignIds += id
        }
    }

    fun refreshState() {
        updateToolbarButtons()
        updateEditorActions()
    }

    fun markPageProcessed() {
        project?.setCreatedWithoutOpening(false)
        intent.removeExtra("argPrintRepairProject")
    }

    // endregion

    // region Saving

    fun runWhenIdle(action: () -> Unit) {
        if (isSaving || backgroundIds.isNotEmpty())
            pendingIdleActions.add(action)
        else
            action()
    }

    private fun runIdleActions() {
        val actions = pendingIdleActions.toList()
        pendingIdleActions.clear()
        actions.forEach { it() }
    }

    /** Saves the current page in the editor; the result arrives as page.saved or page.save.error. */
    fun savePage(autoSave: Boolean = false) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        if (isSaving) return

        isSaving = true
        isSavingPage = true
        if (!autoSave)
            closing = closeAfterSave
        pendingSelectJs = describeNetwork(this)
        BridgeUtils.callEditorWithJson(webView, "page", "{'save': {'auto': $autoSave}}")
        runAfterDelay(30_000L, ResetSavingFlag(this))
    }

    /** Tells the editor to keep the page locally after a failed save, with an optional message. */
    fun sendSaveCommand(wasSavedLocally: Boolean = false, errorTitle: String? = null, errorDescription: String? = null) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val params = JSONObject().put("stored_locally", wasSavedLocally)
        errorTitle?.let { params.put("error_title", it) }
        errorDescription?.let { params.put("error_description", it) }
        BridgeUtils.callEditorWithJson(webView, "page", JSONObject().put("store", params).toString())
    }

    fun onPageSaved(updateVersion: Boolean) {
        val wasEdited = elementsChanged
        isSaving = false
        isSavingPage = false
        historyLocked = false
        applyingVersion = false
        if (updateVersion)
            currentVersion++
        applyToCurrentPage(wasEdited)
        elementsChanged = false

        if (intent.getBooleanExtra("argPrintRepairProject", false))
            PageSavedPrintRepairCallback(wasEdited, this).invoke()
        else
            PageSavedCleanup(wasEdited, this).invoke()

        if (closeAfterSave) {
            closeAfterSave = false
            EditorCloseListener(this)(null, null, null)
        }

        runIdleActions()
    }

    fun storeCurrentHistoryVersionIfChanged() {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val page = project?.pages?.getOrNull(currentPage - 1) ?: return
        if (currentVersion < 0 || getPrefs().getInt("prefsKeyLatestVersionStoredForId_${page.id}", -1) >= currentVersion)
            return

        eventListener?.subscribeOnce("page.history.svg") { json, array, svg -> StoreHistoryVersion(page, currentVersion, this).invoke(json ?: JSONObject(), array, svg) }
        BridgeUtils.callEditor(webView, "history", "svg")
    }

    fun loadHistory(params: JSONObject, fromUser: Boolean) {
        currentVersion = params.optInt("version", currentVersion)
        isHistoryLoading = false
        if (fromUser)
            Event("cmdShowHistory", params.toString()).post()
        runAfterDelay(1000L, CompareStoredHistoryVersion(this))
    }

    /**
     * Runs [action] on a saved, current project: the design is saved first when it has changes.
     */
    fun performActionOnSave(action: ActionOnSave) {
        actionOnSave = action
        if (editorNotReady || !elementsChanged && !isSaving) {
            doWithCleanProject(action, false)
            actionOnSave = null
        } else {
            showProgress(R.string.saving)
            savePage(false)
        }
    }

    fun doWithCleanProject(action: ActionOnSave, refetch: Boolean) {
        if (refetch)
            refetchProject(false, CleanProjectSaveAction(action, this))
        else
            CleanProjectSaveAction(action, this).invoke()
    }

    fun handleEditorEvent(event: Event) = onEventMainThread(event)

    fun handleBackIfIdle(dismissProgress: Boolean) {
        if (dismissProgress)
            dismissProgress2()
        if (closing && !isSaving && backgroundIds.isEmpty()) {
            closing = false
            unloadPage()
        }
    }

    // endregion

    // region Tool bars

    fun updateToolbarButtons() {
        val uploading = backgroundIds.isNotEmpty()
        listOf(R.id.bShareP, R.id.bShareL, R.id.bDownloadP, R.id.bDownloadL, R.id.bMoreP, R.id.bMoreL).forEach {
            findViewById<View>(it)?.isEnabled = saveEnabled && !uploading
        }
        updateProgress()
    }

    fun updateDownloadAndPrintButtons() {
        val printable = project?.isPrintable != false && project?.isRawPdf != true
        listOf(R.id.bPrintP, R.id.bPrintL).forEach {
            findViewById<View>(it)?.visibility = if (printable && printStep == null) View.VISIBLE else View.GONE
        }
        // An imported PDF can be reported.
        findViewById<View>(R.id.llReportPdf)?.visibility = if (project?.isRawPdf == true) View.VISIBLE else View.GONE
    }

    fun updateEditorActions() {
        setActionsEnabled(!editorNotReady)
    }

    fun updateEditorState() {
        updateToolbarButtons()
        listOf(R.id.bUndoP, R.id.bUndoL, R.id.bRedoP, R.id.bRedoL).forEach { findViewById<View>(it)?.isEnabled = !editorNotReady && printStep == null }
    }

    fun setUndoRedoEnabled() {
        listOf(R.id.bUndoP, R.id.bUndoL, R.id.bRedoP, R.id.bRedoL).forEach { findViewById<View>(it)?.isEnabled = true }
    }

    fun setActionsEnabled(enabled: Boolean) {
        actionsEnabled = enabled
        recyclerView.isEnabled = enabled
        findViewById<View>(R.id.bAdd)?.isEnabled = enabled
    }

    fun setSaveEnabled(enabled: Boolean) {
        saveEnabled = enabled
        updateToolbarButtons()
    }

    /** The load bar of uploads and page loads; [progress] is out of 100. */
    fun updateProgress(progress: Int = if (backgroundIds.isEmpty()) 100 else 50) {
        findViewById<android.widget.ProgressBar>(R.id.pbEditorLoading)?.let {
            it.progress = progress
            it.visibility = if (progress in 1..99) View.VISIBLE else View.GONE
        }
    }

    fun hideLoading() {
        if (backgroundIds.isEmpty())
            hideProgress(false)
        updateProgress()
    }

    fun showLoading() {
        showProgress(false)
        updateProgress(50)
    }

    fun hideOverlay() {
        findViewById<View>(R.id.llEditorOverlay)?.visibility = View.GONE
    }

    fun isLargeLayout() = isTablet || isLandscape

    fun getCachedItems(): List<ElementActionItem> = getApplicableActionsForElements(false, elements)

    fun getElementActions(): List<ElementActionItem> = getCachedItems()

    fun currentItems(): List<ElementActionItem> = getCachedItems()

    fun getActionItems(elements: List<EditorElement>): List<ElementActionItem> = getApplicableActionsForElements(false, elements)

    fun showElementActions(actions: List<ElementActionItem>) {
        doWhenRunning(this, ShowElementActionsAction(actions))
        toggleToolMenu(actions.isNotEmpty(), true)
    }

    override fun showEmptyState() {
        super.showEmptyState()
        elementSelected = false
    }

    fun onImageUpdated() {
        elementsChanged = true
        hideLoading()
    }

    fun onImageRemoved() {
        hideLoading()
    }

    fun showCropControls() {
        hidePullOutPicker()
        runAfterDelay(0L, HideTopBarWhenCropping(this))
        runAfterDelay(0L, HideBottomBarWhenCropping(this))
        findViewById<View>(R.id.rlEditorAction)?.visibility = View.VISIBLE
    }

    fun showPanel(titleId: Int, fragment: ScreenFragment) = showOverlayFragment(titleId, fragment)

    fun showEditorError(e: Throwable) = showErrorDialog(e, "editor_error")

    fun handleEditorError(t: Throwable) {
        AppLogger.logError(t)
        hideLoading()
        updateToolbarButtons()
        showError(t)
    }

    fun contactSupport(topic: String, e: Throwable) {
        AppLogger.logError(e)
        contactSupportWith(Support.LIVE_BUG, true) { json: JSONObject -> json.put("topic", topic).put("error", e.message) }
    }

    /** Signs in again with the stored credentials, then tells [completion] whether that worked. */
    fun silentSignInWithStoredCredentials(completion: (Boolean) -> Unit): (Boolean) -> Unit = SilentSignInHandler(this, completion)

    fun pushScreen(fragment: DialogScreenFragment) = showDialog(fragment)

    // endregion

    // region Selection and elements

    fun onElementSelected(id: String?) {
        elementSelected = id != null
        if (id == null) {
            clearSelection()
            return
        }
        val webView = findViewById<WebView>(R.id.webView) ?: return
        BridgeUtils.getDesign(webView, id, { t -> AppLogger.logWarning("Element $id not read: $t") }) { json ->
            runCatching { JSONObject(json.toString()) }.getOrNull()?.let { jo ->
                EditorElementFromJson(this, true).invoke(jo)?.let { selectElements(listOf(it), true) }
            }
        }
    }

    fun onElementsFromJson(fromUser: Boolean, array: JSONArray) {
        val from = EditorElementFromJson(this, fromUser)
        val selected = (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(from) }
        elementSelected = selected.isNotEmpty()
        if (selected.isEmpty())
            clearSelection()
        else
            selectElements(selected, fromUser)
    }

    /** The layers of the current selection, refreshed in place. */
    fun fetchLayers(id: String, callback: (List<EditorElement>) -> Unit) {
        val webView = findViewById<WebView>(R.id.webView) ?: return callback(emptyList())
        val page = project?.pages?.getOrNull(currentPage - 1) ?: return callback(emptyList())
        BridgeUtils.getDesign(webView, id, FetchLayersDesignFailed(id, this, page.id, callback).let { f -> { t: Any? -> f(Exception(t.toString())) } }) { json ->
            DesignEditorActivityPrepareLayersJson(this, id, page, callback).invoke(json.toString())
        }
    }

    fun loadLayers(params: JSONObject, fromUser: Boolean) {
        val elements = params.optJSONArray("elements")?.let { EditorElement.fromJsonArray(it) } ?: return
        doAsyncLogged(DesignEditorActivityPrepareLayersAsyncTask(elements, fromUser, this, SyncLayerElements(this)))
    }

    fun requestLayers() {
        doAsyncLogged(DesignEditorActivityPrepareLayersAsyncTask(elements, true, this, SyncLayerElements(this)))
    }

    fun openAddLayers(id: String) {
        elementsChanged = true
        runAfterDelay(300L, AddLayersTask(this, id))
    }

    fun reloadLayer(id: String) {
        if (panelFragment != null)
            fetchLayers(id) { layers -> if (layers.isNotEmpty()) Event("cmdAddLayers", id, data = layers).post() }
        Event("cmdReloadThumbnail", id).post()
    }

    fun refreshEditor(layersOnly: Boolean = false) {
        if (!layersOnly)
            fetchCurrentPage(force = true)
        requestLayers()
    }

    fun removeElement(element: EditorElement, userAction: Boolean) = deleteElements(listOf(element), this, userAction)

    fun deleteElement(id: String) {
        findViewById<WebView>(R.id.webView)?.let { BridgeUtils.callDesign(it, id, "delete") }
    }

    fun updateElement(element: EditorElement) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        BridgeUtils.setDesign(webView, element.id, JSONObject().put("content", element.text).toString())
        elementsChanged = true
    }

    fun calculateSizes(size: Size, canvasSize: Size) = fitSizeAndCenter(size, canvasSize, 0.65f)

    /**
     * The size of an item fitted into [scaleFactor] of the canvas and the position that centres
     * it, as editor JSON.
     */
    fun fitSizeAndCenter(size: Size, canvasSize: Size, scaleFactor: Float): Pair<JSONObject, JSONObject> {
        val scale = if (size.width <= 0f || size.height <= 0f) 1f
        else min(canvasSize.width * scaleFactor / size.width, canvasSize.height * scaleFactor / size.height)
        val width = size.width * scale
        val height = size.height * scale
        return JSONObject().put("width", width).put("height", height) to
                JSONObject().put("x", (canvasSize.width - width) / 2f).put("y", (canvasSize.height - height) / 2f)
    }

    /**
     * Creates a shape or a text from a picker on the canvas, centred at 65 % of it; the new
     * element's id opens in the layers.
     */
    fun addElementToCanvas(element: EditorElement, canvasSize: Size) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val (size, position) = fitSizeAndCenter(element.size ?: Size(100f, 100f), canvasSize, 0.65f)
        val json = JSONObject().put("${element.type.key}_id", element.id).put("size", size).put("position", position)
        if (element.type == ElementType.shape)
            BridgeUtils.createDesign(webView, "shape", json.toString(), { t -> AddShapeErrorHandler(this).invoke(Exception(t.toString())) }) { id -> AddShapeSuccessHandler(this).invoke(id.toString()) }
        else
            BridgeUtils.createDesign(webView, "text", json.put("content", element.text).toString(), { t -> AddTextErrorHandler(this).invoke(Exception(t.toString())) }) { id -> AddTextSuccessHandler(this).invoke(id.toString()) }
    }

    /** Asks the editor for the canvas size of the current page. */
    fun withCanvasSize(andDo: (Size) -> Unit) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        BridgeUtils.getEditorParams(webView, "canvas", "size", { t -> handleEditorError(Exception(t.toString())) }) { json ->
            runCatching { JSONObject(json.toString()) }.getOrNull()?.let {
                andDo(Size(it.optDouble("width", 0.0).toFloat(), it.optDouble("height", 0.0).toFloat()))
            }
        }
    }

    // endregion

    // region Placing media

    /** [replaceExisting]: the photo takes the place of the element the picker was opened for (pendingPickerQuery), as when one is asked to replace. */
    fun placeSelectedPhotos(photo: Media, flow: MediaPickingFlow?, size: Size? = null, replaceExisting: Boolean = pendingPickerQuery != null, justLicensed: Boolean = false) {
        val pickingFlow = flow ?: MediaPickingFlow.EDITOR_IMAGE
        if (replaceExisting && photo.willReplaceSvgId == null)
            photo.willReplaceSvgId = pendingPickerQuery
        if (flow == MediaPickingFlow.EDITOR_BACKGROUND && photo.willReplaceSvgId == null)
            photo.willReplaceSvgId = "background"

        if (editorNotReady) {
            eventListener?.subscribeOnce("editor.loaded", DesignEditorActivityPlaceSelectedPhotosCallback(this, photo, pickingFlow, size ?: Size(0f, 0f), 0.65f, justLicensed))
            return
        }

        if (size != null)
            placePhoto(photo, pickingFlow, size, 0.65f, justLicensed)
        else
            withCanvasSize { placePhoto(photo, pickingFlow, it, 0.65f, justLicensed) }
    }

    fun placePhoto(photo: Media, flow: MediaPickingFlow, canvasSize: Size, scaleFactor: Float, justLicensed: Boolean) {
        elementsChanged = true
        if (photo.willReplaceSvgId != null && photo.isUploadable)
            doAsyncLogged(UpdateRelevantImageWithPhotoTask(photo, "BASE64_${UUID.randomUUID()}", flow, this, justLicensed))
        else if (photo.willReplaceSvgId != null) {
            // An image online is given to the page by its address, as when one is added.
            val source = JSONObject().put("url", photo.url)
            updateImageElement(photo, this, flow, justLicensed, null,
                if (flow == MediaPickingFlow.EDITOR_BACKGROUND || photo.willReplaceSvgId == "background") source else JSONObject().put("source", source).put("keep_box_size", true))
        } else
            doAsyncLogged(AddPhotoToCanvasTask(photo, canvasSize, scaleFactor, this, flow))
    }

    fun placeMedia(media: Media) = placeSelectedPhotos(media, null, replaceExisting = media.willReplaceSvgId != null)

    fun placeSelectedVideos(video: Media, flow: MediaPickingFlow?) {
        val pickingFlow = flow ?: MediaPickingFlow.EDITOR_VIDEO
        if (editorNotReady) {
            eventListener?.subscribeOnce("editor.loaded", DesignEditorActivityPlaceSelectedVideosCallback(this, video, pickingFlow, Size(0f, 0f), false))
            return
        }
        withCanvasSize { placeVideo(video, pickingFlow, it, false) }
    }

    fun placeVideo(video: Media, flow: MediaPickingFlow, canvasSize: Size, justLicensed: Boolean) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val isYouTubeVideo = video.type == Media.typeYouTubeVideo
        val (joSize, joPosition) = fitSizeAndCenter(if (video.size.width > 0f) video.size else Size(16f, 9f), canvasSize, 0.65f)
        val replaceId = video.willReplaceSvgId

        if (replaceId != null) {
            BridgeUtils.setDesign(webView, replaceId, JSONObject().put("source", video.url).put("youtube", isYouTubeVideo).toString())
            reloadLayer(replaceId)
        } else
            BridgeUtils.createDesign(
                webView, "video",
                JSONObject().put("source", video.url).put("thumb_src", video.thumbUrl).put("youtube", isYouTubeVideo)
                    .put("size", joSize).put("position", joPosition).toString(),
                AddVideoErrorHandler(this).let { f -> { t: Any? -> f(Exception(t.toString())) } },
                { id -> AddVideoSuccessHandler(isYouTubeVideo, video, this).invoke(id.toString()) }
            )

        if (justLicensed || video.paid)
            registerMedia(video, replaceId ?: video.licenseId, false)
        // A local video goes up with a thumbnail of its first frame.
        if (video.isUploadable && !isYouTubeVideo)
            doAsync {
                val frame = runCatching {
                    android.media.MediaMetadataRetriever().run { try { setDataSource(this@DesignEditorActivity, Uri.parse(video.url.orEmpty())); getFrameAtTime(0) } finally { release() } }
                }.getOrNull()
                uiThread { UpdateRelevantVideoWithThumbnailTask(replaceId.orEmpty(), video, flow).invoke(it, frame) }
            }
        elementsChanged = true
    }

    fun placeVectorOrImageOnCanvas(
        type: String,
        isVector: Boolean,
        placeholderUrl: String,
        size: Size,
        actualUrl: String? = null,
        parameters: JSONObject = JSONObject(),
        licenseable: MarketplaceItem? = null
    ) {
        withCanvasSize(DesignEditorActivityPlaceVectorOrImageCallback(this, size, parameters, isVector, placeholderUrl, actualUrl, type, licenseable))
    }

    fun placeTemplate(asset: MediaAsset, replaceId: String) {
        val media = asset.toMedia()
        media.willReplaceSvgId = replaceId
        placeSelectedPhotos(media, null, replaceExisting = true)
    }

    fun replaceAsImage(asset: MediaAsset, licenseable: MarketplaceItem) {
        val media = asset.toMedia()
        media.willReplaceSvgId = licenseable.willReplaceSvgId
        placeSelectedPhotos(media, MediaPickingFlow.EDITOR_IMAGE, replaceExisting = true, justLicensed = true)
    }

    /** Replaces the image of the element with [id], asking for a photo. */
    fun replaceImage(id: String, background: Boolean) {
        pendingPickerQuery = id
        showPhotoPicker(id, background, false)
    }

    fun replaceImage(photo: Media) {
        photo.willReplaceSvgId?.let { backgroundIds.remove(it) }
        elementsChanged = true
    }

    fun updateImageElement(photo: Media, editor: DesignEditorActivity, flow: MediaPickingFlow?, justLicensed: Boolean, base64UploadId: String?, params: JSONObject) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val id = photo.willReplaceSvgId ?: return

        if (id == "background")
            BridgeUtils.setDesign(webView, "background", params.toString())
        else
            BridgeUtils.setDesign(webView, id, params.toString())

        base64UploadId?.let { backgroundIds.remove(it) }
        ReloadHandler.invoke(editor)
        reloadLayer(id)

        if (photo.isUploadable)
            uploadPhoto(photo, flow ?: MediaPickingFlow.EDITOR_IMAGE)
        if (justLicensed || photo.paid && photo.purchaseJson != null)
            registerMedia(photo, id, true)
    }

    fun updateImageVersions(element: EditorElement) {
        element.versions?.maxByOrNull { it.width * it.height }?.let { element.url = it.url }
    }

    /** Uploads a local photo; the uploaded URL replaces the base64 copy in the design. */
    fun uploadPhoto(photo: Media, flow: MediaPickingFlow) {
        photo.willReplaceSvgId?.let { if (it !in backgroundIds) backgroundIds.add(it) }
        updateToolbarButtons()
        uploader = com.dorderio.app.network.EditorUploader(this, listOf(photo), com.dorderio.app.network.EditorUploader.PhotoResizingLogic.Editor, projectId, flow, null).also { it.startUploads() }
    }

    private fun onPhotoUploaded(media: Media) {
        val id = media.willReplaceSvgId ?: return
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val source = JSONObject().put("url", media.url)
        BridgeUtils.setDesign(webView, id, (if (id == "background") JSONObject().put("url", media.url) else JSONObject().put("source", source).put("keep_box_size", true)).toString())
        backgroundIds.remove(id)
        hideLoading()
        updateToolbarButtons()
        runIdleActions()
    }

    // endregion

    // region Licensed media

    fun registerMedia(item: MarketplaceItem, id: String, replaceAsImage: Boolean) {
        paidMedia[id] = item
        if (replaceAsImage)
            elementIdsPendingUpdate += id
        Event("cmdShoppingCartChanged", number = paidMedia.size).post()
    }

    fun addPaidMedia(photo: Media, flow: MediaPickingFlow?, justLicensed: Boolean) {
        photo.willReplaceSvgId?.let { registerMedia(photo, it, !justLicensed) }
        if (flow == MediaPickingFlow.EDITOR_BACKGROUND)
            backgroundChanged = true
    }

    fun addLicensedElement(licenseable: MarketplaceItem) {
        licenseable.willReplaceSvgId?.let { paidMedia[it] = licenseable }
    }

    /** Follows an image that the editor turns into a layout box, whose element then has a new id. */
    fun listenForImageToLayoutBoxConversion(licenseable: MarketplaceItem, type: String) {
        val oldId = licenseable.willReplaceSvgId ?: return
        val converted = LayoutBoxConvertedListener(oldId, licenseable, this)
        eventListener?.subscribeOnce("design.$type.convert.layoutbox") { json, shapes, text -> converted(json, shapes ?: JSONArray(), text ?: "") }
    }

    /** Licenses the paid media still in the design, then runs [andDo]. */
    fun clearShoppingCart(andDo: () -> Unit) {
        val unlicensed = paidMedia.filterValues { it.purchaseJson != null }
        if (unlicensed.isEmpty())
            return DesignEditorActivityClearShoppingCart1(andDo).invoke()

        runWhenIdle {
            paidMedia.clear()
            elementIdsPendingUpdate.clear()
            DesignEditorActivityClearShoppingCart1(andDo).invoke()
        }
    }

    fun showMediaLicensePayment(flow: com.dorderio.app.model.ExportFlow? = null): Boolean {
        if (paidMedia.isEmpty()) return false
        showScreen(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT.create().apply {
            arguments = Bundle().apply {
                putInt("argExportFlow", flow?.ordinal ?: -1)
                putString("argProject", project?.toJsonString())
            }
        }, R.id.container, Transition.OPEN)
        return true
    }

    fun onBackgroundRemovalFinished(joParams: JSONObject?, success: Boolean = false, silently: Boolean = false, type: String = "image") {
        val id = joParams?.optString("id")?.takeIf { it.isNotEmpty() } ?: if (type == "background") "background" else return
        backgroundRemovals.remove(id)
        backgroundIds.remove(id)
        hideLoading()

        when {
            success -> {
                elementsChanged = true
                reloadLayer(id)
            }
            !silently -> showError(Exception(getString(R.string.terrible_failure)))
        }
        updateToolbarButtons()
    }

    // endregion

    // region Printing

    /** Opens the print flow of the pages in [printPages]; false when there is nothing to print. */
    fun orderPrint(): Boolean {
        val pages = printPages ?: return false
        val webView = findViewById<WebView>(R.id.webView) ?: return false
        val order = printOrder?.project?.pages

        val opened = PrintFlowOpened(this, order, pages)
        eventListener?.subscribeOnce("editor.printing.opened") { json, array, type -> opened(json ?: JSONObject(), array, type) }
        BridgeUtils.callEditorWithJson(webView, "printing", JSONObject().put("open", JSONArray(pages.map { project?.pages?.getOrNull(it)?.id })).toString())
        return true
    }

    fun startPrintFlow() {
        if (printStep == null && printPages != null)
            orderPrint()
    }

    fun applyPrintMargins(json: JSONObject) {
        bleedAbsent = !json.optBoolean("bleed", false)
        json.optJSONObject("margins")?.let { margins = ResourceHelper.gson.fromJson(it.toString(), Margins::class.java) }
        json.optJSONObject("original_margins")?.let { originalMargins = ResourceHelper.gson.fromJson(it.toString(), Margins::class.java) }
    }

    /** In the print flow, accepting or skipping the image fixes goes on to the next step. */
    override val onPrintOrderLayoutFixesResult: (() -> Unit)?
        get() = if (printStep != null) ({ acceptAction() }) else null

    fun PrintStep.start(navigatingBackwards: Boolean) = StartPrintStep(this, navigatingBackwards).invoke(this@DesignEditorActivity)

    fun runPrintStep(step: PrintStep) = step.start(false)

    fun switchPrintStep(step: PrintStep, navigatingBackwards: Boolean) {
        if (step == PrintStep.BLEED && bleedCheckSkipped)
            PrintStep.PROOF.start(navigatingBackwards)
        else
            step.start(navigatingBackwards)
    }

    fun showImageQualityCheck(pageId: Long) {
        val index = project?.pages?.indexOfFirst { it.id == pageId } ?: -1
        if (index > -1)
            setPageSelected(project!!.pages[index], true)
        findViewById<WebView>(R.id.webView)?.let { BridgeUtils.callEditor(it, "printing", "check_images_quality") }
    }

    fun setActionStatus(success: Boolean?) {
        findViewById<ImageView>(R.id.ivEditorActionStatus)?.run {
            visibility = if (success == null) View.GONE else View.VISIBLE
            setImageResource(if (success == true) R.drawable.ic_done_24dp else R.drawable.ic_warning_24dp)
        }
    }

    fun setPrintStepState(step: PrintStep, done: Boolean) {
        if (done) pendingPrintSteps.add(step) else pendingPrintSteps.remove(step)
    }

    fun setPrintStepShown(shown: Boolean) {
        findViewById<View>(R.id.rlEditorAction)?.visibility = if (shown) View.VISIBLE else View.GONE
        updateDownloadAndPrintButtons()
    }

    /** Leaves the print flow; true when there was one to leave. */
    fun closePrintAction(): Boolean {
        if (printStep == null) return false
        printStep = null
        pendingPrintSteps.clear()
        canNavigate = false
        isExportPending = false
        setPrintStepShown(false)
        findViewById<WebView>(R.id.webView)?.let { BridgeUtils.callEditor(it, "printing", "close") }
        hidePullOutPicker()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        updateEditorLayout()
        return true
    }

    fun toggleEditorBars(show: Boolean) {
        hideToolbars(!show)
        hideActionsBar(!show)
    }

    // endregion

    // region Export

    fun createDownloadIntent(project: Project, format: Format, quality: String, transparent: Boolean, page: Int): Intent =
        DownloadProjectService.createDownloadIntent(this, project, format, quality, transparent, intArrayOf(page))

    /** Queues an export that the editor renders itself. */
    fun startVideoDownload(action: PendingAction) {
        if (action !in pendingActions2)
            pendingActions2.add(action)
        if (pendingActions2.peek() != action) return

        val webView = findViewById<WebView>(R.id.webView) ?: return
        val project = project ?: return
        val notificationId = com.dorderio.app.network.NotificationService.notificationId(action.toString())

        createNotificationChannelCompat("1.progress", getString(R.string.downloading_file))
        notificationBuilder = NotificationCompat.Builder(this, "1.progress")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(project.title)
            .setOngoing(true)
            .setProgress(100, 0, true)
        notificationManager.notify(notificationId, notificationBuilder!!.build())

        BridgeUtils.callEditorWithJson(
            webView, "export",
            JSONObject().put("format", action.format.downloadFormat).put("quality", action.quality)
                .put("pages", action.pages?.let { JSONArray(it.toList()) }).toString()
        )
    }

    private fun onExportRendered(json: JSONObject?, data: String?) {
        val action = pendingActions2.poll() ?: return
        val project = project ?: return
        val dataUrl = json?.optString("data")?.takeIf { it.isNotEmpty() } ?: data ?: return
        val name = json?.optString("name")?.takeIf { it.isNotBlank() } ?: project.title.ifBlank { getString(R.string.untitled) }
        val notificationId = com.dorderio.app.network.NotificationService.notificationId(action.toString())

        doAsync(task = DownloadFileTask(dataUrl, Ref.ObjectRef<String>().apply { element = name }, name, action.shareToPackage, notificationId, project, this, action, action.format))

        // An imported PDF that was exported and not yet rated asks for a rating (or a share).
        if (project.isRawPdf && !getPrefs().getBoolean("prefsKeyProjectWasRated_${projectId}", false))
            createAlertCompatWithMessage(getString(R.string.rate_s, getString(R.string.app_name)), null) { DesignEditorActivityRatePdfDialog(this@DesignEditorActivity).invoke(this) }?.show()
    }

    val notificationManager: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /** The share sheet of [sendToApp] with one row a page; each page is sent or shared on its own. */
    fun showExportDialog(sendToApp: App) {
        val project = project ?: return
        val dialog = BottomSheetDialog(this)
        val content = LayoutInflater.from(this).inflate(R.layout.dialog_editor_export, null) as ViewGroup
        val list = content.findViewById<LinearLayout>(R.id.llPages)!!
        val cancelDelayedSharingOnDismiss = Ref.BooleanRef().apply { element = true }
        val overrideSize = Ref.BooleanRef()
        val app = sendToApp.takeIf { it.isInstalled(this) }
        val size = DownloadProjectService.findPageSize(sendToApp.packageName)

        project.pages.forEachIndexed { index, _ ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_editor_export_page, list, false)
            val position = index + 1
            row.findViewById<TextView>(R.id.tvPage)!!.text = getString(R.string.page_d1_of_d2, position, project.pages.size)
            val bSendTo = row.findViewById<TextView>(R.id.bSendTo)!!
            bSendTo.text = sendToApp.title
            bSendTo.setOnClickListener(ExportSheetClickListener(cancelDelayedSharingOnDismiss, app, this, sendToApp, overrideSize, size, position, dialog, bSendTo))
            row.findViewById<View>(R.id.bShare)!!.setOnClickListener(ExportShareClickListener(this, position, dialog))
            row.findViewById<View>(R.id.bDownload)!!.setOnClickListener(ExportDownloadClickListener(this, position, dialog))
            list.addView(row)
        }

        dialog.setContentView(content)
        dialog.setOnDismissListener(SharingDismissListener(cancelDelayedSharingOnDismiss, this, currentPage))
        dialog.show()
    }

    // endregion

    // region Element actions

    /**
     * Runs the element action [item] on [elements]: colours, sizes and spacing get their pickers,
     * the other actions go to the editor page at once. [reopen] runs the action again.
     */
    override fun moveElementTo(
        elementFrom: ElementActionItem,
        fromPosition: Int,
        elementTo: ElementActionItem?,
        toPosition: Int,
        animate: Boolean,
        elementsHeld: List<EditorElement>,
        onAnimationFinished: () -> Unit
    ): Boolean {
        val item = elementFrom
        val elements = elementsHeld
        val webView = findViewById<WebView>(R.id.webView) ?: return false
        val reloadCell = { scrollTo(items.indexOf(item)) }
        val ids = elements.joinToString(",", transform = DesignEditorActivitySelect)
        val first = elements.first()

        trackElementAction(item.type.name)
        // The open page order acts on the page selected in it (cmdElementActionSelected)
        if (item.editorElement.type == ElementType.page && pullOutState.shown && currentScreen?.screen == Screen.PULL_OUT_PAGE_ORDER) return true

        when (item.type) {
            ElementActionType.FillColor, ElementActionType.TextColor ->
                showColorPicker(first.fillColor, first.type, first.colorOptions(), false, ElementFillColorHandler(elements, item, reloadCell, this))
            ElementActionType.HighlightColor ->
                showColorPicker(null, first.type, null, false, ElementHighlightColorHandler(elements, this))
            ElementActionType.VectorFillColor ->
                showColorPicker(first.vectorShapes?.getOrNull(item.index)?.fillColor, first.type, null, false, ElementVectorFillColorHandler(elements, item, reloadCell, this))
            ElementActionType.StrokeColor ->
                showColorPicker(first.strokeColor, first.type, null, false, ElementStrokeColorHandler(elements, item, reloadCell, this))
            ElementActionType.Stroke -> showStrokeTools(elements, item)
            ElementActionType.Opacity ->
                showSliderTools(R.string.opacity, (first.opacity * 100).toInt(), 100, ElementOpacityHandler(elements, this, item, reloadCell))
            ElementActionType.LineSpacing ->
                showSliderTools(R.string.line_spacing, first.textSettings?.paragraphSpacing?.toInt() ?: 0, 200, ElementLineSpacingHandler(elements, this, item))
            ElementActionType.LetterSpacing, ElementActionType.CharacterSpacing ->
                showSliderTools(R.string.letter_spacing, first.textSettings?.lineSpacing?.toInt() ?: 0, 200, ElementLetterSpacingHandler(elements, this, item))
            ElementActionType.WordSpacing ->
                showSliderTools(R.string.word_spacing, first.textSettings?.letterSpacing?.toInt() ?: 0, 200, ElementWordSpacingHandler(elements, this, item))
            ElementActionType.Alignment -> showAlignmentTools()
            ElementActionType.FontSize ->
                showSliderTools(R.string.action_font_size, first.textSettings?.fontSize?.toInt() ?: 0, resources.getInteger(R.integer.text_size_max), ElementTextSizeHandler)
            ElementActionType.Delete -> {
                if (elements.size == 1 && first.type != ElementType.background)
                    DesignEditorActivityDeleteElementAction(this, first).invoke()
                else {
                    ElementDeleteAction(elements, this).invoke()
                    clearSelection()
                }
            }
            ElementActionType.Ungroup -> createAlertCompat(R.string.ungroup_q, null) {
                positiveButton(android.R.string.ok, UngroupConfirmHandler(this@DesignEditorActivity, item, elements, fromPosition))
                negativeButton(android.R.string.cancel, UngroupCancelHandler.instance)
            }?.show()
            ElementActionType.ReplaceImage, ElementActionType.SwapImage ->
                if (DesignEditorActivityShowRestrictedPicker1(first, this).invoke().not())
                    replaceImage(first.id, first.type == ElementType.background)
            ElementActionType.UseAsBackground -> BridgeUtils.callDesign(webView, first.id, "use_as_background")
            ElementActionType.ReplaceVideo -> showVideoPicker(first.id, first.isYouTubeVideo, false)
            ElementActionType.ReplaceElement -> showElementEditor(first, false)
            // showTextEditor takes the element and comes back here to open the panel.
            ElementActionType.EditText -> if (selectedElement !== first) showTextEditor(first, animate) else doWhenRunning(this, EditorActivityShowTextEditorAction(first))
            ElementActionType.ReplaceText -> showTextEditor(first, animate)
            ElementActionType.TextFont -> showFontPicker(first, false)
            ElementActionType.Layers, ElementActionType.ManageLayers -> showLayers(false)
            ElementActionType.Animate -> loadAndShowInPulloutPicker(animationsPicker(), true)
            ElementActionType.RemoveBackground -> {
                backgroundIds += first.id
                backgroundRemovals[first.id] = first
                showLoading()
                BridgeUtils.callDesign(webView, first.id, if (first.type == ElementType.background) "remove_background_image_background" else "remove_background")
            }
            ElementActionType.Crop -> BridgeUtils.callDesign(webView, first.id, "crop")
            ElementActionType.Filters -> BridgeUtils.callDesign(webView, first.id, "filters")
            ElementActionType.Group -> BridgeUtils.evaluateJs(webView, "AppBridge.design.call('group', [$ids])")
            ElementActionType.Duplicate -> BridgeUtils.evaluateJs(webView, "AppBridge.design.call('duplicate', [$ids])")
            ElementActionType.Lock, ElementActionType.Unlock -> BridgeUtils.evaluateJs(webView, "AppBridge.design.call('${if (item.type == ElementActionType.Lock) "lock" else "unlock"}', [$ids])")
            ElementActionType.BringToFront, ElementActionType.SendToBack, ElementActionType.SendToTop, ElementActionType.SendToBottom,
            ElementActionType.FlipHorizontal, ElementActionType.FlipVertical, ElementActionType.RotateLeft, ElementActionType.RotateRight, ElementActionType.RotateClear,
            ElementActionType.Bold, ElementActionType.Italic, ElementActionType.Underline, ElementActionType.BulletPoints,
            ElementActionType.JustifyLeft, ElementActionType.JustifyCenter, ElementActionType.JustifyRight, ElementActionType.JustifyFull,
            ElementActionType.UpperCase, ElementActionType.LowerCase, ElementActionType.LockImage, ElementActionType.ConvertToImageBox,
            ElementActionType.RemoveLink, ElementActionType.Autoplay, ElementActionType.Mute, ElementActionType.MoveToNext,
            ElementActionType.VideoControls, ElementActionType.Fullscreen, ElementActionType.Loop ->
                BridgeUtils.evaluateJs(webView, "AppBridge.design.call('${item.type.name.toSnakeCase()}', [$ids])")
            ElementActionType.PageAdd, ElementActionType.PageDelete, ElementActionType.PageDuplicate ->
                BridgeUtils.callEditor(webView, "page", item.type.name.removePrefix("Page").lowercase())
            ElementActionType.PageResize -> whenCacheReady { fetchStandardSizesIfStale { performActionOnSave(ActionOnSave.RESIZE) } }
            ElementActionType.PageChangeTemplate -> createAlertCompat(R.string.change_template_q, null) {
                positiveButton(android.R.string.ok, ChangeTemplateConfirmed(this@DesignEditorActivity))
                negativeButton(android.R.string.cancel) { }
            }?.show()
            ElementActionType.PageAnimation -> loadAndShowInPulloutPicker(animationsPicker(), true)
            else -> return false
        }

        if (item.type != ElementActionType.Delete)
            elementsChanged = true
        // The editor's own page is acted on here alone: a closed page order stays attached
        return item.editorElement.type != ElementType.page
    }

    private fun String.toSnakeCase() = replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()

    private fun showSliderTools(titleId: Int, value: Int, max: Int, onChange: (Int, Boolean) -> Unit) {
        val tools = showSecondaryTools(R.layout.editor_slider_tools, id = titleId) ?: return
        tools.findViewById<TextView>(R.id.tvTitle)!!.setText(titleId)
        tools.findViewById<SeekBar>(R.id.sbValue)!!.run {
            this.max = max
            progress = value
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) onChange(progress, false)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) = onChange(seekBar.progress, true)
            })
        }
    }

    private fun showStrokeTools(elements: List<EditorElement>, item: ElementActionItem) {
        val tools = showSecondaryTools(R.layout.editor_stroke_tools, id = R.string.stroke) ?: return
        val dashArrays = DashArrayAdapter.getDashArrays()
        tools.findViewById<Spinner>(R.id.sDashArray)!!.run {
            adapter = DashArrayAdapter(this@DesignEditorActivity, dashArrays)
            onItemSelectedListener = DashArrayListener(dashArrays, elements, this@DesignEditorActivity)
        }
        tools.findViewById<SeekBar>(R.id.sbValue)!!.run {
            progress = elements.first().strokeWidth?.toInt() ?: 0
            val handler = ElementStrokeWidthHandler(elements, this@DesignEditorActivity, item)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) handler(progress, false)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) = handler(seekBar.progress, true)
            })
        }
    }

    private fun showAlignmentTools() {
        val tools = showSecondaryTools(R.layout.editor_alignment_tools, id = R.string.alignment) ?: return
        val alignment = Ref.ObjectRef<Alignment?>()
        val relativeTo = Ref.ObjectRef<AlignRelativeTo>().apply { element = if (elements.size > 1) AlignRelativeTo.selection else AlignRelativeTo.page }
        val margin = Ref.IntRef()
        val llAlignment = tools.findViewById<ViewGroup>(R.id.llAlignment)!!

        for (value in Alignment.values())
            tools.findViewById<View>(value.viewId)?.setOnClickListener(AlignmentClickListener(alignment, value, llAlignment, this, relativeTo, margin))

        tools.findViewById<Spinner>(R.id.sRelativeTo)!!.run {
            adapter = ArrayAdapter(this@DesignEditorActivity, android.R.layout.simple_spinner_dropdown_item, listOf(getString(R.string.page), getString(R.string.selection)))
            setSelection(relativeTo.element.ordinal)
            onItemSelectedListener = AlignmentListener(relativeTo, alignment, this@DesignEditorActivity, margin)
            // A single element can only be aligned on the page
            if (elements.size < 2) {
                isEnabled = false
                setOnTouchListener(TouchListener(this@DesignEditorActivity, 0))
            }
        }
        tools.findViewById<SeekBar>(R.id.sbValue)!!.run {
            @Suppress("UNCHECKED_CAST")
            val handler = AlignmentMarginHandler(margin, alignment, this@DesignEditorActivity, relativeTo as Ref.ObjectRef<AlignRelativeTo?>)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) handler(progress, false)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) = handler(seekBar.progress, true)
            })
        }
    }

    fun alignSelection(alignment: Alignment, relativeTo: AlignRelativeTo?, margin: Int) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val ids = elements.joinToString(",", transform = DesignEditorActivitySelect)
        BridgeUtils.evaluateJs(
            webView,
            "AppBridge.design.call('align', [$ids], {'align': '${alignment.js}', 'relative_to': '${(relativeTo ?: AlignRelativeTo.page).name}', 'margin': $margin})"
        )
        elements.forEach { reloadLayer(it.id) }
        elementsChanged = true
    }

    // endregion

    // region Abstract members of the editor

    /** The share button. */
    override fun refreshElements() = performActionOnSave(ActionOnSave.SHARE)

    /** The download button. */
    override fun hideKeyboardTools() = performActionOnSave(ActionOnSave.DOWNLOAD)

    /** The print button. */
    override fun onPanelClosed() {
        if (project?.isPrintable == false)
            performActionOnSave(ActionOnSave.DOWNLOAD)
        else
            performActionOnSave(ActionOnSave.PRINT)
    }

    /** The pages button. */
    override fun onElementsSaved() = performActionOnSave(ActionOnSave.PAGES)

    /** The animations button. */
    override fun setupToolbar() = loadAndShowInPulloutPicker(animationsPicker(), true)

    /** The animations of the design's current page, or of the elements selected on it. */
    private fun animationsPicker() = Screen.PULL_OUT_ANIMATIONS.create().withArgs("argProject" to project?.toJsonString(), "argEditorCurrentPage" to currentPage)

    /** The more button: the actions of the current page. */
    override fun onElementsLoaded() {
        val page = EditorElement(currentPageId?.toString() ?: "page", ElementType.page)
        page.updateApplicableActions(this)
        selectedElements = listOf(page)
        elements = selectedElements
        setCachedItems(page.applicableActions)
        toggleToolMenu(true, true)
    }

    /** The accept button of the print flow: the next step; outside it, of the crop. */
    override fun acceptAction() {
        val step = printStep ?: return finishCrop(true)
        PrintStep.values().getOrNull(step.ordinal + 1)?.let { switchPrintStep(it, false) } ?: run {
            isExportPending = true
            performActionOnSave(ActionOnSave.ORDER_PRINT)
        }
    }

    /** Ends the crop on the page, its result kept ([apply]) or dropped, and hides the crop bar. */
    private fun finishCrop(apply: Boolean) {
        findViewById<WebView>(R.id.webView)?.let { BridgeUtils.callEditor(it, "crop", if (apply) "apply" else "cancel") }
        findViewById<View>(R.id.rlEditorAction)?.visibility = View.GONE
    }

    /** The cancel button of the print flow: the step before, or out of the flow; outside it, of the crop. */
    override fun updateUndoState() {
        val step = printStep ?: return finishCrop(false)
        PrintStep.values().getOrNull(step.ordinal - 1)?.let { switchPrintStep(it, true) } ?: closePrintAction()
    }

    override fun reloadElements() = refreshEditor(false)

    /** Page steps undone, which redo does again before the sticker overlay's. */
    private var pageRedos = 0

    /** Undo acts on the sticker overlay while it has a step, else on the page's history. */
    override fun undo() {
        if (undoStack.isNotEmpty()) return super.undo()
        findViewById<WebView>(R.id.webView)?.let { BridgeUtils.callEditor(it, "history", "undo") }
        pageRedos++
    }

    override fun redo() {
        if (pageRedos == 0) return super.redo()
        findViewById<WebView>(R.id.webView)?.let { BridgeUtils.callEditor(it, "history", "redo") }
        pageRedos--
    }

    override fun trackEditorEvent(category: String?, action: String?, parameters: JSONObject?) {
        app.callbacks2.Analytics.logEvent(
            "Editor event",
            mapOf("category" to (category ?: ""), "action" to (action ?: ""), "project_id" to (projectId ?: ""), "parameters" to (parameters?.toString() ?: "")),
            true,
            true
        )
    }

    // endregion

    // region Events

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdEditorRunJs" -> findViewById<WebView>(R.id.webView)?.let { BridgeUtils.evaluateJs(it, event.string) }
            "cmdRequestLayers" -> requestLayers()
            "cmdReloadLayer" -> reloadLayer(event.string)
            "cmdApplyVersion" -> findViewById<WebView>(R.id.webView)?.let {
                applyingVersion = true
                BridgeUtils.callEditorWithJson(it, "history", "{'apply': ${event.string}}")
            }
            "cmdShowHistory" -> loadAndShowInPulloutPicker(Screen.PULL_OUT_HISTORY.create()
                .withArgs("argProject" to project?.toJsonString(), "argEditorCurrentPage" to currentPage), true)
            "cmdRequestShapeCategories" -> findViewById<WebView>(R.id.webView)?.let { BridgeUtils.callEditor(it, "shapes", "categories") }
            "cmdRequestShapes" -> findViewById<WebView>(R.id.webView)?.let { BridgeUtils.callEditorWithJson(it, "shapes", "{'category': ${event.number}}") }
            "cmdUpdatePageProperties" -> findViewById<WebView>(R.id.webView)?.let {
                BridgeUtils.callEditorWithJson(it, "page", JSONObject().put("properties", JSONObject(event.string)).put("all_pages", event.flag == true).toString())
                elementsChanged = true
            }
            "cmdUpdateProjectInEditor" -> event.project?.takeIf { it.encodedId == projectId }?.let { updated ->
                // A page resized out of the editor (the page order's Resize) is shown at its new size
                val resized = updated.pages.indexOfFirst { page -> project?.pages?.any { it.id == page.id && (it.width != page.width || it.height != page.height) } == true }
                project = updated
                if (resized >= 0) { currentPage = resized + 1; DesignEditorActivityReloadEditor(this).invoke() }
            }
            "cmdShowAnimation" -> {
                doWhenRunning(this, DesignEditorActivityAnimationsToolbarSetup)
                DesignEditorActivityRefetchProject(this, true).invoke()
            }
            "cmdCheckImageQuality" -> (event.data as? Long)?.let { showImageQualityCheck(it) }
            "cmdCheckBleed" -> project?.pages?.firstOrNull { it.id == event.data }?.let { setPageSelected(it, true) }
            "cmdStartBleedCheck" -> runPrintStep(PrintStep.BLEED)
            "cmdCheckProof" -> {
                pendingStatusText = event.string.takeIf { it.isNotEmpty() }
                bleedAbsent = event.flag != true && bleedAbsent
                performActionOnSave(ActionOnSave.CHECK_PDF_PROOF)
            }
            "cmdMirrorEdges" -> bleedAbsent = event.flag == true
            "cmdCancelPrintFlow" -> closePrintAction()
            "cmdRemoveFromCart" -> paidMedia.entries.filter { it.value.licenseId == event.string }.forEach { entry ->
                paidMedia.remove(entry.key)
                deleteElement(entry.key)
            }
            "cmdPhotoUploaded" -> event.media?.let { if (event.flow?.name?.startsWith("EDITOR") == true) onPhotoUploaded(it) }
            "cmdRestrictedTemplateLoaded" -> (event.data as? RestrictedTemplate)?.let { restrictedTemplate = it }
            "cmdTextChanged" -> (event.data as? EditorElement)?.let { updateElement(it) } ?: selectedElement?.let { element ->
                pendingText = event.string
                runAfterDelay(500L, UpdateTextDelayedTask(event.string, this, element))
            }
            "cmdMediaSelected" -> {
                val media = event.media ?: return
                when (event.flow) {
                    MediaPickingFlow.EDITOR_VIDEO, MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO ->
                        ProceedVideoAction(media, this, event, selectedElement?.isYouTubeVideo == true).invoke()
                    MediaPickingFlow.EDITOR_IMAGE, MediaPickingFlow.EDITOR_BACKGROUND ->
                        ProceedWithPhoto(media, event, this).invoke()
                    else -> super.onEventMainThread(event)
                }
            }
            "cmdElementSelected" -> {
                if (pendingPickerQuery == null)
                    hidePullOutPicker()
                val element = event.data as? EditorElement
                when {
                    // A background picked by url (restricted or fixed list) is placed as a background photo.
                    element == null -> event.string.takeIf { it.isNotEmpty() }?.let { url ->
                        placeSelectedPhotos(Media(Media.typeOnlineUrl).apply { this.url = url }, MediaPickingFlow.EDITOR_BACKGROUND)
                    }
                    element.type == ElementType.shape || element.type == ElementType.text -> withCanvasSize { canvasSize -> addElementToCanvas(element, canvasSize) }
                    element.type == ElementType.background -> when {
                        element.id == "id_color" -> showColorPicker(null, ElementType.background, null, false, BackgroundColorHandler(this))
                        element.id == "id_transparent" -> BackgroundColorHandler(this).invoke(0)
                        else -> placeSelectedPhotos(Media(Media.typeOnlineUrl).apply { url = element.url; thumbUrl = element.thumbUrl }, MediaPickingFlow.EDITOR_BACKGROUND)
                    }
                    else -> withCanvasSize(ElementSizeHandler(element, this, deferredEvent, event))
                }
            }
            // The colours used on the page, for the colour picker's palette.
            "cmdRequestColors" -> CollectLayerColors(this).invoke(elements)
            // The animations panel asks which elements it animates.
            "cmdRequestSelectedElements" -> Event("cmdEditorElementsSelected", data = selectedElements).post(0L)
            // The paid media of the design were licensed: each placeholder is replaced by its licensed asset.
            "cmdOnLicensed" -> if (event.number == hashCode()) {
                @Suppress("UNCHECKED_CAST")
                val assetsByLicenseId = event.extra as? Map<String, Set<app.model.BrandKitItem>> ?: emptyMap()
                (event.data as? List<*>)?.filterIsInstance<MarketplaceItem>()?.forEach { licensed ->
                    paidMedia.entries.removeAll { it.value.licenseId == licensed.licenseId }
                    val asset = assetsByLicenseId[licensed.licenseId]?.firstOrNull { it is MediaAsset } as? MediaAsset
                    when {
                        asset != null -> ObtainLicenseFirstElementAction(this, asset, licensed).invoke()
                        licensed is Media -> ObtainLicenseMediaAction(this, licensed).invoke()
                    }
                }
                Event("cmdShoppingCartChanged", number = paidMedia.size).post()
            }
            // The font picked, or the size set, for the selected text goes to the page.
            "cmdFontSelected" -> {
                val font = event.data as? app.model.FontVariant
                if (font != null) selectedElement?.let { element ->
                    BridgeUtils.setDesign(findViewById(R.id.webView) ?: return, element.id, JSONObject().put("font", JSONObject().put("family", font.fontFamily.family)
                        .put("style", if (font.isItalic) "italic" else "normal").put("weight", com.dorderio.app.utilities.getFontWeight(font.style))).toString())
                }
                super.onEventMainThread(event)
            }
            "cmdTextSizeChanged" -> {
                selectedElement?.let { element ->
                    if (event.flag == true) BridgeUtils.setDesign(findViewById(R.id.webView) ?: return, element.id, JSONObject().put("font", JSONObject().put("size", event.number)).toString())
                }
                super.onEventMainThread(event)
            }
            "cmdBrandKitElementSelected" -> when (val element = event.data) {
                is TextAsset -> withCanvasSize(AddLibraryTextToCanvasTask(element, this))
                is MediaAsset -> placeSelectedPhotos(element.toMedia(), MediaPickingFlow.EDITOR_IMAGE)
                // A clip uploaded for the editor (VideoUploadService) is placed as the picked videos are.
                is app.model.VideoAsset -> placeSelectedVideos(element.toMedia(), event.flow)
                else -> super.onEventMainThread(event)
            }
            else -> super.onEventMainThread(event)
        }
    }

    // endregion
}
