package com.dorderio.app.fragments

import com.dorderio.app.activity.main.Projects
import com.google.gson.reflect.TypeToken
import app.model.FileUploadEvent
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.ClickDispatcher
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.requestFile
import com.dorderio.app.utilities.test.convert
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.anyGranted
import com.dorderio.core.util.createGetContentIntent
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.runOnLayout
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.setToastOnLongClickText
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.ProgressBar
import com.dorderio.core.view.TextView
import com.dorderio.invitations.R
import app.display.dpToPxInt
import app.display.getString
import app.display.getStringWithArgs
import app.display.removePreference
import app.display.setOnApplyNavigationBarInset
import app.core.getArgs
import com.dorderio.core.util.getToolbarActivity
import app.core.isReady
import app.core.logDebug
import app.core.logThrowable
import app.core.notifyActivityResult
import app.core.parseUri
import app.core.argItemId
import app.core.setMimeTypeArgument
import app.core.setRequestIdArgument
import app.core.setTitleArgument
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager
import app.ui2.CaptureClickListener
import app.ui2.PdfImportClickListener
import app.ui2.PdfProjectsFragment
import app.model.Campaign
import app.callbacks2.Analytics
import app.callbacks2.AppConfig

class ConvertFiles : PdfProjectsFragment() {

    /**
     * Each filter holds its frame, its tab button, an optional label, and the option views it
     * reveals.
     */
    enum class TypeFilter(
        val flId: Int,
        val bId: Int,
        val tvId: Int?,
        vararg val relevantViewIds: Int
    ) {
        IMAGE(R.id.flImage, R.id.bImage, null, R.id.bImageToPdf),
        PDF(
            R.id.flPdf, R.id.bPdf, null,
            R.id.bSplitPdf, R.id.bMergePdf, R.id.bShrinkPdf,
            R.id.bPdfToJpg, R.id.bPdfToPng, R.id.bPdfToDoc, R.id.bPdfToDoc
        ),
        DOC(R.id.flDoc, R.id.bDoc, R.id.tvDoc, R.id.bDocToPdf, R.id.bDocxToPdf),
        PPT(R.id.flPpt, R.id.bPpt, R.id.tvPpt, R.id.bPptToPdf, R.id.bPptxToPdf),
        AI(R.id.flAi, R.id.bAi, R.id.tvAi, R.id.bAiToPdf)
    }

    var typeFilter: TypeFilter? = null

    var convertStatus: FileUploadEvent? = null

    var pendingFormat: ConvertToPdfService.Format? = null

    var pendingAction: PdfConvertService.Action? = null

    var pendingConvertAction: PdfConvertService.Action? = null

    var pendingProjectId: String? = null

    var pendingViewId: Int? = null

    var retryOnResume = false

    override val layoutRes = R.layout.fragment_convert_files

    override val screen = Screen.CONVERT

    /**
     * Search is always shown outside the PDF flavor. Inside it, search needs more than one
     * project.
     */
    override val isSearchVisible: Boolean get() = !isPdfFlavor() || pdfProjects.size > 1

    /**
     * A pending status also keeps the empty placeholder hidden.
     */
    val isEmptyPlaceholder: Boolean
        get() = isEmpty && searchQuery.isEmpty() && convertStatus == null

    override val isLoading: Boolean
        get() = if (isPdfFlavor()) needsPdfDependencies() else super.isLoading

    override fun setCachedItems(data: Collection<Campaign>) {
        super.setCachedItems(data)

        val emptyAndNoSearch = isEmpty && searchQuery.isEmpty()
        // INVISIBLE rather than GONE keeps the header's layout steady when the collapse button
        // goes away.
        view?.findViewById<ImageView>(R.id.bCollapse)?.visibility = if (emptyAndNoSearch) View.INVISIBLE else View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.llConvert)?.visibility = if (emptyAndNoSearch && convertStatus == null) View.GONE else View.VISIBLE
        toolbarActivity?.refreshToolbarState()
    }

    override fun add(index: Int, item: Campaign) {
        pdfProjects.clear()
        super.add(index, item)
        view?.findViewById<ImageView>(R.id.bCollapse)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.llConvert)?.visibility = View.VISIBLE
        toolbarActivity?.refreshToolbarState()
        activity?.invalidateOptionsMenu()
    }

    override fun remove(index: Int): Campaign? {
        pdfProjects.clear()
        val item = super.remove(index)
        if (isEmpty) {
            if (searchQuery.isEmpty()) {
                expandOptions()
                view?.findViewById<ImageView>(R.id.bCollapse)?.visibility = View.INVISIBLE
                // The empty, unsearched list reopens the options and keeps the progress strip
                // sized to the current status.
                view?.findViewById<FrameLayout>(R.id.flProgress)?.layoutParams?.height = if (convertStatus != null) 4.dpToPxInt else 1
                view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.flProgress)?.requestLayout()
                view?.findViewById<LinearLayout>(R.id.llConvert)?.visibility = if (convertStatus == null) View.GONE else View.VISIBLE
                toolbarActivity?.refreshToolbarState()
            }
        }
        // isSearchVisible switches at more than one project, so the menu is rebuilt when one is
        // left.
        if (pdfProjects.size == 1) activity?.invalidateOptionsMenu()
        return item
    }

    /**
     * The PDF flavor never paginates and never reads cached data.
     */
    override val isPaginationEnabled: Boolean
        get() = !isPdfFlavor() && super.isPaginationEnabled

    override fun hasCachedData(dataKey: String) = !isPdfFlavor() && super.hasCachedData(dataKey)

    fun cancelNotifications(y: FileUploadEvent) {
        // A notification id of 0 means there is no notification to cancel.
        if (y.notificationId != 0)
            activity?.let { activity ->
                // A running service dismisses its own notification, otherwise it is cancelled directly
                val exportId = y.notificationId
                if (NotificationService.runningServices.contains(PdfExportService::class.java.name))
                    activity.startServiceCompat(activity.intentFor<PdfExportService>("NotificationService:Internal:CANCEL_NOTIFICATION" to exportId))
                else
                    activity.notificationManager.cancel(exportId)

                val convertId = y.notificationId
                if (NotificationService.runningServices.contains(PdfConvertService::class.java.name))
                    activity.startServiceCompat(activity.intentFor<PdfConvertService>("NotificationService:Internal:CANCEL_NOTIFICATION" to convertId))
                else
                    activity.notificationManager.cancel(convertId)

                val toPdfId = y.notificationId
                if (NotificationService.runningServices.contains(ConvertToPdfService::class.java.name))
                    activity.startServiceCompat(activity.intentFor<ConvertToPdfService>("NotificationService:Internal:CANCEL_NOTIFICATION" to toPdfId))
                else
                    activity.notificationManager.cancel(toPdfId)
            }
    }

    fun collapseOptions() {
        view?.findViewById<ImageView>(R.id.bCollapse)?.setImageResource(R.drawable.ic_expand_more_24dp)
        // The panel moves up by its own height plus the progress strip, so it ends up fully out of
        // view.
        view?.findViewById<NestedScrollView>(R.id.svOptions)?.animate()?.translationY(-view!!.findViewById<NestedScrollView>(R.id.svOptions).height.toFloat() - view!!.findViewById<FrameLayout>(R.id.flProgress).height)
        optionsShown = false
    }

    fun View.setOnClickAndMayConvertPdfListener(action: PdfConvertService.Action) {
        // The flag is true only for actions that can run offline in the free PDF flavor.
        setClickAction(action.canHandleOffline && isPdfFreeFlavor) { pickFilesForAction(action) }
    }

    fun View.setClickAction(isPaid: Boolean, onClick: () -> Unit) {
        setOnClickListener(PdfImportClickListener(isPaid, this@ConvertFiles, onClick, this))
    }

    fun setStatus(y: FileUploadEvent?, expectUserAction: Boolean = false) {
        convertStatus = y

        toolbarActivity?.refreshToolbarState()

        val visibility = if (y != null)
            View.VISIBLE
        else
            View.GONE

        // The strip is 4 dp while a status exists and 1 px otherwise. remove() uses the same
        // sizes.
        view?.findViewById<FrameLayout>(R.id.flProgress)?.layoutParams?.height = if (y != null) 4.dpToPxInt else 1
        // When the list is empty and no search is active, the strip stays visible at 1 px even
        // with no status.
        view?.findViewById<FrameLayout>(R.id.flProgress)?.visibility = if (isEmpty && searchQuery.isEmpty() && visibility == View.GONE) View.VISIBLE else visibility
        view?.findViewById<FrameLayout>(R.id.flProgress)?.requestLayout()
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = visibility
        view?.findViewById<ProgressBar>(R.id.progressBar)?.progress = y?.progress ?: 0
        view?.findViewById<ProgressBar>(R.id.progressBar)?.isIndeterminate = y != null && y.isIndeterminate
        view?.findViewById<TextView>(R.id.tvProgress)?.text = y?.status
        view?.findViewById<TextView>(R.id.tvProgress)?.visibility = visibility
        view?.findViewById<TextView>(R.id.tvConvertFiles)?.visibility = if (y == null) View.VISIBLE else View.GONE

        // The convert bar always shows while there are items or a search. Otherwise it follows the
        // status.
        view?.findViewById<LinearLayout>(R.id.llConvert)?.visibility = if (!isEmpty || searchQuery.isNotEmpty()) View.VISIBLE else visibility

        val bConvertAction = view?.findViewById<ImageView>(R.id.bConvertAction)
        val fileAction = y?.action

        // INVISIBLE keeps the button's space, so the progress text doesn't shift.
        bConvertAction?.visibility = if (fileAction != null) View.VISIBLE else View.INVISIBLE

        if (y != null && fileAction != null) {
            convert.button.execute.set(bConvertAction, fileAction.name)

            bConvertAction?.apply {

                setImageResource(
                    when (fileAction) {
                        FileAction.CANCEL -> {
                            onActionClick(y) {}
                            R.drawable.ic_close_24dp
                        }
                        FileAction.RETRY -> {
                            // The retry goes to ConvertToPdfService unless a per-path preference
                            // marks this URI as a PDF conversion, in which case it goes to
                            // PdfConvertService.
                            val isConversionToPdf = !getPrefs().contains("prefsKeyPdfConversionForPath_${y.uri}")
                            onActionClick(y) {
                                val data = y.uri?.parseUri()
                                if (isConversionToPdf)
                                    startServiceCompat(intentFor<ConvertToPdfService>().setData(data))
                                else
                                    startServiceCompat(intentFor<PdfConvertService>().setData(data))
                            }
                            setToastOnLongClick(R.string.retry)
                            R.drawable.ic_refresh_24dp
                        }
                        FileAction.UPGRADE, FileAction.UPGRADE_PROCESSING -> {
                            onActionClick(y) {}
                            setToastOnLongClick(if (y.action == FileAction.UPGRADE_PROCESSING) R.string.upgrade_for_faster_processing else R.string.upgrade)
                            R.drawable.ic_trending_up_24dp
                        }
                        FileAction.ENTER_PASSWORD, FileAction.REENTER_PASSWORD -> {
                            onActionClick(y, onClick = SetStatusOpenPassword(y))
                            // The password prompt opens by itself only for live events, and only
                            // while the activity is running.
                            if (expectUserAction && toolbarActivity?.isRunning == true)
                                callOnClick()
                            setToastOnLongClick(R.string.enter_password)
                            R.drawable.ic_lock_24dp
                        }
                        FileAction.UPLOAD_OTHER, FileAction.UPLOAD_AGAIN -> {
                            onActionClick(y) {
                                expandOptions()
                            }
                            setToastOnLongClick(R.string.upload_other_pdf)
                            R.drawable.ic_file_upload_24dp
                        }
                        FileAction.CONTACT -> {
                            onActionClick(y) {}
                            setToastOnLongClickText(R.string.contact_s.getStringWithArgs(AppConfig.contactEmail))
                            R.drawable.ic_feedback_24dp
                        }
                        FileAction.SPLIT_PDF -> {
                            setToastOnLongClick(R.string.split_pdf)
                            R.drawable.ic_call_split_24dp
                        }
                        FileAction.MERGE_PDF -> {
                            setToastOnLongClick(R.string.merge_pdfs)
                            R.drawable.ic_call_merge_24dp
                        }
                        FileAction.SHRINK_PDF -> {
                            setToastOnLongClick(R.string.shrink_pdf_file_size)
                            R.drawable.ic_trending_down_24dp
                        }
                        FileAction.PDF_TO_JPG -> {
                            setToastOnLongClickText(R.string.convert_s1_to_s2.getStringWithArgs("PDF", "JPG"))
                            R.drawable.ic_photo_library_24dp
                        }
                        FileAction.PDF_TO_PNG -> {
                            setToastOnLongClickText(R.string.convert_s1_to_s2.getStringWithArgs("PDF", "PNG"))
                            R.drawable.ic_photo_library_24dp
                        }
                        FileAction.PDF_TO_DOC -> {
                            setToastOnLongClickText(R.string.convert_s1_to_s2.getStringWithArgs("PDF", "DOC"))
                            R.drawable.ic_insert_drive_file_24dp
                        }
                        else -> 0
                    }
                )
            }

            // Only file actions whose names match a PdfConvertService.Action get here. valueOf
            // throws for any other name, which is logged and treated as no action.
            try {
                PdfConvertService.Action.valueOf(fileAction.name)
            } catch (e: Throwable) {
                logDebug(e)
                null
            }?.let { action ->
                onActionClick(y) {
                    collapseOptions()
                    val project = items.firstOrNull { (it as? Project)?.viewerUrlOrDefault == y.uri } as? Project
                    if (project != null) {
                        scrollToPositionWithOffset(toAdapterPosition(items.indexOf(project)), 16.dpToPxInt)
                        execute(action, project)
                    }
                }

                // This runs only when the status comes from an event rather than from onResume.
                // After the 100 ms delay the activity is checked again, because the user may have
                // left in the meantime.
                if (expectUserAction && y.event == "cmdPdfConvertSuccess" && !y.isIndeterminate) {
                    collapseOptions()
                    val project = findProjectByUrl(y.uri)
                    if (y.isExpectUserAction && project != null)
                        runAfterDelay(100) {
                            if (toolbarActivity?.isRunning == true) {
                                cancelNotifications(y)
                                execute(action, project)
                            }
                        }
                }
            }
        } else if (y != null && y.event == "cmdPdfConvertSuccess" && !y.isIndeterminate) {
            collapseOptions()
            findProjectByUrl(y.uri)
            cancelNotifications(y)
            getPrefs().removePreference("prefsKeyConvertStatus")
            setStatus(null, false)
        }
    }

    private fun onActionClick(
        y: FileUploadEvent,
        button: View? = view?.findViewById<ImageView>(R.id.bConvertAction),
        onClick: Activity.() -> Unit
    ) {
        button?.setOnClickListener(CaptureClickListener(y, this, onClick, 0))
    }

    /**
     * The service receives the action as its ordinal plus the project's viewer URL, once the pages
     * are loaded.
     */
    fun execute(action: PdfConvertService.Action, project: Project) {
        project.withPdfPages { projectWithPages ->
            activity?.let {
                it.startServiceCompat(
                    it.intentFor<PdfConvertService>("index" to action.ordinal)
                        .setData(projectWithPages.viewerUrlOrDefault?.parseUri())
                )
            }
        }
    }

    /**
     * Outside action mode, tapping a project exports it in the convert flow and consumes the
     * click.
     */
    override fun interceptClick(position: Int, item: Campaign): Boolean = if (actionMode == null && item is Project) {
        item.withPdfPages { projectWithPages ->
            exportProject(projectWithPages, ExportFlow.CONVERT)
        }
        true
    } else super.interceptClick(position, item)

    @JvmField
    var optionsShown = true

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        convert.button.expandCollapse.set(view?.findViewById<LinearLayout>(R.id.llConvert))

        convert.tabBar.image.set(view?.findViewById<ImageView>(R.id.bImage))
        convert.tabBar.pdf.set(view?.findViewById<ImageView>(R.id.bPdf))
        convert.tabBar.doc.set(view?.findViewById<ImageView>(R.id.bDoc))
        convert.tabBar.ppt.set(view?.findViewById<ImageView>(R.id.bPpt))
        convert.tabBar.ai.set(view?.findViewById<ImageView>(R.id.bAi))

        convert.button.imageToPdf.set(view?.findViewById<CardView>(R.id.bImageToPdf))

        convert.button.splitPdf.set(view?.findViewById<CardView>(R.id.bSplitPdf))
        convert.button.mergePdf.set(view?.findViewById<CardView>(R.id.bMergePdf))
        convert.button.shrinkPdf.set(view?.findViewById<CardView>(R.id.bShrinkPdf))
        convert.button.pdfToJpg.set(view?.findViewById<CardView>(R.id.bPdfToJpg))
        convert.button.pdfToPng.set(view?.findViewById<CardView>(R.id.bPdfToPng))
        convert.button.pdfToDoc.set(view?.findViewById<CardView>(R.id.bPdfToDoc))

        convert.button.docToPdf.set(view?.findViewById<CardView>(R.id.bDocToPdf))
        convert.button.docxToPdf.set(view?.findViewById<CardView>(R.id.bDocxToPdf))

        convert.button.pptToPdf.set(view?.findViewById<CardView>(R.id.bPptToPdf))
        convert.button.pptxToPdf.set(view?.findViewById<CardView>(R.id.bPptxToPdf))

        convert.button.aiToPdf.set(view?.findViewById<CardView>(R.id.bAiToPdf))

        // The hidden offset depends on the panel height, so it is recomputed whenever navigation
        // bar insets change it.
        view!!.findViewById<NestedScrollView>(R.id.svOptions).setOnApplyNavigationBarInset {
            if (!optionsShown)
                translationY = -height.toFloat() - (view?.findViewById<FrameLayout>(R.id.flProgress)?.height ?: 0)
        }

        view!!.findViewById<TextView>(R.id.tvPdfToJpg).text = R.string.convert_s1_to_s2.getStringWithArgs("PDF", "JPG")
        view!!.findViewById<TextView>(R.id.tvPdfToPng).text = R.string.convert_s1_to_s2.getStringWithArgs("PDF", "PNG")
        view!!.findViewById<TextView>(R.id.tvPdfToDoc).text = R.string.convert_s1_to_s2.getStringWithArgs("PDF", "Word DOC")
        view!!.findViewById<TextView>(R.id.tvDocToPdf).text = R.string.convert_s1_to_s2.getStringWithArgs("Word DOC", "PDF")
        view!!.findViewById<TextView>(R.id.tvDocxToPdf).text = R.string.convert_s1_to_s2.getStringWithArgs("Word DOCX", "PDF")
        view!!.findViewById<TextView>(R.id.tvPptToPdf).text = R.string.convert_s1_to_s2.getStringWithArgs("PowerPoint PPT", "PDF")
        view!!.findViewById<TextView>(R.id.tvPptxToPdf).text = R.string.convert_s1_to_s2.getStringWithArgs("PowerPoint PPTX", "PDF")
        view!!.findViewById<TextView>(R.id.tvAiToPdf).text = R.string.convert_s1_to_s2.getStringWithArgs("Adobe Illustrator", "PDF")

        // The picked image comes back through cmdMediaSelected with the CONVERT_IMAGE flow.
        view!!.findViewById<CardView>(R.id.bImageToPdf).setClickAction(isPdfFreeFlavor) {
            Analytics.logEvent("Request file for", mapOf("action" to "image_to_pdf"))
            startActivity(activity?.intentFor<PhotoPickerActivity>("argMediaPickingFlow" to MediaPickingFlow.CONVERT_IMAGE.name))
        }
        view!!.findViewById<CardView>(R.id.bSplitPdf).setOnClickAndMayConvertPdfListener(PdfConvertService.Action.SPLIT_PDF)
        view!!.findViewById<CardView>(R.id.bMergePdf).setOnClickAndMayConvertPdfListener(PdfConvertService.Action.MERGE_PDF)
        view!!.findViewById<CardView>(R.id.bShrinkPdf).setOnClickAndMayConvertPdfListener(PdfConvertService.Action.SHRINK_PDF)
        view!!.findViewById<CardView>(R.id.bPdfToJpg).setOnClickAndMayConvertPdfListener(PdfConvertService.Action.PDF_TO_JPG)
        view!!.findViewById<CardView>(R.id.bPdfToPng).setOnClickAndMayConvertPdfListener(PdfConvertService.Action.PDF_TO_PNG)
        view!!.findViewById<CardView>(R.id.bPdfToDoc).setOnClickAndMayConvertPdfListener(PdfConvertService.Action.PDF_TO_DOC)
        view!!.findViewById<CardView>(R.id.bDocToPdf).setClickAction(false) { pickFilesForFormat(ConvertToPdfService.Format.DOC, view!!.findViewById<TextView>(R.id.tvDocToPdf)) }
        view!!.findViewById<CardView>(R.id.bDocxToPdf).setClickAction(false) { pickFilesForFormat(ConvertToPdfService.Format.DOCX, view!!.findViewById<TextView>(R.id.tvDocxToPdf)) }
        view!!.findViewById<CardView>(R.id.bPptToPdf).setClickAction(false) { pickFilesForFormat(ConvertToPdfService.Format.PPT, view!!.findViewById<TextView>(R.id.tvPptToPdf)) }
        view!!.findViewById<CardView>(R.id.bPptxToPdf).setClickAction(false) { pickFilesForFormat(ConvertToPdfService.Format.PPTX, view!!.findViewById<TextView>(R.id.tvPptxToPdf)) }
        view!!.findViewById<CardView>(R.id.bAiToPdf).setClickAction(false) { pickFilesForFormat(ConvertToPdfService.Format.AI, view!!.findViewById<TextView>(R.id.tvAiToPdf)) }

        view!!.findViewById<ImageView>(R.id.bImage).setTypeFilter(TypeFilter.IMAGE)
        view!!.findViewById<ImageView>(R.id.bPdf).setTypeFilter(TypeFilter.PDF)
        view!!.findViewById<ImageView>(R.id.bDoc).setTypeFilter(TypeFilter.DOC)
        view!!.findViewById<ImageView>(R.id.bPpt).setTypeFilter(TypeFilter.PPT)
        view!!.findViewById<ImageView>(R.id.bAi).setTypeFilter(TypeFilter.AI)

        view!!.findViewById<LinearLayout>(R.id.llConvert).setOnClickListener(ClickDispatcher(this, 13))

        // A collapsed panel is restored only after layout, because its height is 0 until then.
        if (!optionsShown) {
            view!!.findViewById<ImageView>(R.id.bCollapse).setImageResource(R.drawable.ic_expand_more_24dp)
            runOnLayout(view!!.findViewById<NestedScrollView>(R.id.svOptions), this@ConvertFiles) {
                translationY = -height.toFloat() - (view?.findViewById<FrameLayout>(R.id.flProgress)?.height ?: 0)
            }
        }
    }

    fun View.setTypeFilter(filter: TypeFilter) {
        val id = when (filter) {
            TypeFilter.IMAGE -> R.string.image.getString()
            TypeFilter.PDF -> "PDF"
            TypeFilter.DOC -> "Word DOC/X"
            TypeFilter.PPT -> "PowerPoint PPT/X"
            TypeFilter.AI -> "Adobe Illustrator"
        }
        setToastOnLongClickText(id)
        setOnClickListener(TypeFilterClickListener(this@ConvertFiles, filter))
        // onCreate restores typeFilter before this runs, so the saved filter is re-applied by
        // simulating a click on its button.
        if (filter == typeFilter) callOnClick()
    }

    fun expandOptions() {
        view?.findViewById<ImageView>(R.id.bCollapse)?.setImageResource(R.drawable.ic_expand_less_24dp)
        view?.findViewById<NestedScrollView>(R.id.svOptions)?.animate()?.translationY(0f)
        optionsShown = true
    }

    /**
     * View types -1 and -2 and ad slots keep the superclass holders. Every other type shows a
     * project.
     */
    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<Campaign> =
        if (viewType != -2 && viewType != -1 && !isAdViewType(viewType)) ProjectViewHolder(this, v, true)
        else super.createDefaultViewHolder(v, viewType)

    private fun pickFilesForFormat(format: ConvertToPdfService.Format, view: android.widget.TextView) {
        pendingFormat = null
        pendingAction = null

        Analytics.logEvent("Request file for", mapOf("action" to "${format.toLowerCaseName()}_to_pdf"))

        // With more than one installed file source, the in-app picker dialog is shown and the
        // format is kept pending. Otherwise the system content picker opens directly, with the
        // format ordinal as request code.
        val installedSourceCount = FileSource.values().count { it.app.isInstalled(requireContext()) }

        if (installedSourceCount > 1) {
            pendingFormat = format
            toolbarActivity?.let { activity ->
                val dialog = DialogScreen.FILE_PICKER.create()
                dialog.setMimeTypeArgument(format.mimeType)
                dialog.setTitleArgument(view.getTrimmedText())
                dialog.setRequestIdArgument(hashCode())
                activity.showDialog(dialog, false)
            }
        } else
            requestFile(
                createGetContentIntent(format.mimeType, !format.mimeType.startsWith("image")),
                format.ordinal,
                false
            )
    }

    fun pickFilesForAction(action: PdfConvertService.Action) {
        pendingFormat = null
        pendingAction = null

        Analytics.logEvent("Request file for", mapOf("action" to action.toLowerCaseName()))

        // This is the same choice as for formats, except that only PDFs are offered.
        val installedSourceCount = FileSource.values().count { it.app.isInstalled(requireContext()) }

        if (installedSourceCount > 1) {
            pendingAction = action
            toolbarActivity?.let { activity ->
                val dialog = DialogScreen.FILE_PICKER.create()
                dialog.setMimeTypeArgument("application/pdf")
                dialog.setTitleArgument(action.title)
                dialog.setRequestIdArgument(hashCode())
                activity.showDialog(dialog)
            }
        } else
            // PDF actions use the request codes that follow the conversion formats
            requestFile(
                createGetContentIntent("application/pdf", true),
                action.ordinal + ConvertToPdfService.Format.values().size,
                action.canHandleOffline && isPdfFreeFlavor
            )
    }


    // Event handling

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFileSelected" -> if (event.number == hashCode()) {
                // pickFilesForFormat and pickFilesForAction clear both pending fields before
                // setting one, so at most one is set. A format takes priority, and the action is
                // assumed non-null when no format is pending.
                val format = pendingFormat
                if (format != null) {
                    val data = event.data as Uri
                    activity?.let {
                        it.startServiceCompat(it.intentFor<ConvertToPdfService>("index" to format.ordinal).setData(data))
                    }
                    return
                }
                val index = pendingAction!!.ordinal
                val data = event.data as Uri
                activity?.let {
                    it.startServiceCompat(it.intentFor<PdfConvertService>("index" to index).setData(data))
                }
            }
            "cmdMediaSelected" -> if (event.flow == MediaPickingFlow.CONVERT_IMAGE) {
                val media = event.media!!

                // Either URL ending in .jpg or .jpeg, in any case, selects JPG. Everything else is
                // sent as PNG.
                val isJpeg = listOf(media.url, media.fileUrl).any { it != null && (it.endsWith(".jpg", true) || it.endsWith(".jpeg", true)) }
                val format = if (isJpeg) ConvertToPdfService.Format.JPG else ConvertToPdfService.Format.PNG

                // Uploadable media pass the file URI as data. Otherwise the remote URL goes in the
                // "item" extra with null data.
                if (media.isUploadable) {
                    val data = media.fileUrl?.parseUri()
                    activity?.let {
                        it.startServiceCompat(it.intentFor<ConvertToPdfService>("index" to format.ordinal).setData(data))
                    }
                } else
                    activity?.let {
                        it.startServiceCompat(it.intentFor<ConvertToPdfService>("index" to format.ordinal, "item" to media.url).setData(null))
                    }
            }
            "cmdPdfConvertProgress", "cmdPdfMergeFail", "cmdPdfConvertSuccess",
            "cmdPdfConvertFail", "cmdExportFail" -> {
                // A null payload on a failure event means the request was cancelled. The toast
                // shows unless willSendMessage is explicitly false.
                val y = event.data as FileUploadEvent?
                if (y == null && (event.command == "cmdPdfConvertFail" || event.command == "cmdPdfMergeFail" || event.command == "cmdExportFail")) {
                    if (event.flag != false)
                        showFragmentToast(R.string.request_cancelled)
                } else if ((event.command == "cmdPdfMergeFail" || event.command == "cmdExportFail") && y?.action == FileAction.CONTACT) {
                    lastSnackbar?.get()?.dismiss()
                } else if ((event.command == "cmdPdfMergeFail" || event.command == "cmdExportFail") && y?.action != FileAction.UPLOAD_AGAIN) {
                    return super.onEventMainThread(event)
                }

                setStatus(y, true)
            }
            "cmdEmailValidated" -> {
                // event.number carries a view id, and 0 means no view. The stored click is
                // replayed once validation finishes.
                val viewId = event.number

                if (viewId != 0)
                    view?.findViewById<View>(viewId)?.callOnClick()
            }
            else -> return super.onEventMainThread(event)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        notifyActivityResult()

        if (resultCode == Activity.RESULT_OK) {
            // This code is handled by ImageProvider on its own, so the format and action ranges
            // must never reach it.
            if (requestCode == 99) {
                ImageProvider.fetchImage(data, activity ?: return, R.string.loading) { info ->
                    if (info != null) {
                        val format = if (info.png) ConvertToPdfService.Format.PNG else ConvertToPdfService.Format.JPG
                        val uri = info.uri
                        activity?.let {
                            it.startServiceCompat(it.intentFor<ConvertToPdfService>("index" to format.ordinal).setData(uri))
                        }
                    } else {
                        showFragmentToast(R.string.please_use_another_app_as_the_source)
                    }
                }
            } else {
                data?.data?.let { uri ->
                    if (requestCode < ConvertToPdfService.Format.values().size) {
                        activity?.let {
                            it.startServiceCompat(it.intentFor<ConvertToPdfService>("index" to requestCode).setData(uri))
                        }
                    }
                    else {
                        // This undoes the offset applied in pickFilesForAction. With 7 formats,
                        // request code 9 gives action index 2.
                        val index = requestCode - ConvertToPdfService.Format.values().size
                        activity?.let {
                            it.startServiceCompat(it.intentFor<PdfConvertService>("index" to index).setData(uri))
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getArgs().run {
            // argAction is removed from the arguments after it is read, so a recreated fragment
            // doesn't run it again. An unknown action name makes valueOf throw.
            if (containsKey("argAction")) {
                pendingConvertAction = PdfConvertService.Action.valueOf(getString("argAction")!!)
                pendingProjectId = argItemId
                remove("argAction")
                remove("item")
            }
        }

        // The filter is saved as an ordinal, so the TypeFilter order must stay stable across saved
        // state.
        typeFilter = savedInstanceState?.takeIf { it.containsKey("selected_filter") }?.let { TypeFilter.values()[it.getInt("selected_filter")] }
        // Options start expanded when there are no projects, unless saved state says otherwise.
        optionsShown = savedInstanceState?.getBoolean("options_shown") ?: pdfProjects.isEmpty()

        pendingProjectId?.let { path ->
            setScrollPosition(toAdapterPosition(pdfProjects.indexOfFirst { it.viewerUrlOrDefault == path }))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 5002) {
            if (grantResults.anyGranted())
                showFragmentToast(R.string.request_cancelled)
            else if (grantResults.isNotEmpty() && toolbarActivity?.isRunning == true)
                pendingViewId?.let {
                    pendingViewId = null
                    view?.findViewById<View>(it)?.callOnClick()
                }
            else if (grantResults.isNotEmpty())
                retryOnResume = true
        }
    }

    override fun onResume() {
        super.onResume()

        // The requested action runs once, and only if its project is already listed and the
        // fragment is ready. Otherwise it is dropped, because both pending fields are cleared
        // below. The scroll waits for layout so that positions are valid.
        pendingConvertAction?.let { action ->
            val projectId = pendingProjectId!!
            val project = items.firstOrNull { (it as? Project)?.viewerUrlOrDefault == projectId } as? Project
            if (project != null && isReady()) {
                runOnLayout(recyclerView, this) {
                    scrollToPositionWithOffset(toAdapterPosition(items.indexOf(project)), 16.dpToPxInt)
                    execute(action, project)
                }
            }
        }
        pendingConvertAction = null
        pendingProjectId = null

        // "{}" counts as no status. Unparsable JSON is logged and also treated as no status, which
        // clears the strip.
        val y = getPrefs().run {
            try {
                getString("prefsKeyConvertStatus", null)?.takeIf { it != "{}" }?.fromJson(object : TypeToken<FileUploadEvent>() {})
            }
            catch (e: Throwable) {
                logThrowable(6, e)
                null
            }
        }
        // expectUserAction is false here so that a restored status never starts an action or opens
        // a prompt by itself.
        setStatus(y, false)

        // Clicks that were deferred by the permission result while the activity wasn't running are
        // replayed here.
        if (retryOnResume) {
            pendingViewId?.let {
                view?.findViewById<View>(it)?.callOnClick()
                pendingViewId = null
            }
        }
        retryOnResume = false

        activity?.setTitle(R.string.convert_file)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The filter is saved only when one is selected, so onCreate finds no key and leaves it
        // null.
        typeFilter?.ordinal?.let { outState.putInt("selected_filter", it) }
        outState.putBoolean("options_shown", optionsShown)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Gson type token so a FileUploadEvent status can be parsed from JSON.
     */
    class StatusTypeToken : TypeToken<FileUploadEvent>()
}
