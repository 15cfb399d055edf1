package com.dorderio.app.fragments

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.callbacks2.PdfToolsState
import app.display.ScreenProvider
import app.model.FileUploadEvent
import com.dorderio.app.Screen
import com.dorderio.app.activity.PdfActionClickListener
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.ImportStatusType
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.getPrefs
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.startServiceCompat
import com.dorderio.invitations.R
import org.jetbrains.anko.intentFor

/**
 * The import-PDF tab: the PDF tour pages (pick a file, accept the terms) under the status of the
 * running import, whose action (cancel, retry, replace missing fonts, dismiss) is one tap away.
 */
class ImportPdf : PagerScreenFragment() {

    override val screen: ScreenProvider
        get() = Screen.IMPORT_PDF

    override val layoutId: Int
        get() = R.layout.fragment_import_pdf

    /** Whether the status shown was acted on. */
    private val toolsState = PdfToolsState()

    override fun loadPages() {
        addPage(Screen.TOUR_PDF)
        addPage(Screen.TOUR_PDF)
    }

    override fun onStart2() {
        super.onStart2()
        setStatus(getPrefs().getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }?.fromJson(ImportStatusType()))
    }

    fun setStatus(y: FileUploadEvent?) {
        val root = view ?: return
        root.findViewById<View>(R.id.llStatus)?.visibility = if (y != null) View.VISIBLE else View.GONE
        y ?: return

        root.findViewById<ProgressBar>(R.id.progressBar)?.apply {
            isIndeterminate = y.isIndeterminate
            progress = y.progress
        }
        root.findViewById<TextView>(R.id.tvProgress)?.text = y.status

        val bAction = root.findViewById<ImageView>(R.id.bImportAction) ?: return
        val action = y.action
        bAction.visibility = if (action != null) View.VISIBLE else View.INVISIBLE
        toolsState.hasHandledStatus = false
        bAction.setImageResource(
            when (action) {
                FileAction.RETRY -> R.drawable.ic_refresh_24dp
                FileAction.REPLACE_MISSING_FONTS -> R.drawable.ic_picture_as_pdf_24dp
                else -> R.drawable.ic_close_24dp
            }
        )
        bAction.setOnClickListener(PdfActionClickListener(this, toolsState, y, onStatusAction(y), 1))
    }

    /** What the action of the status [y] does once the status is marked handled. */
    private fun onStatusAction(y: FileUploadEvent): (Activity) -> Unit = { activity ->
        when (y.action) {
            FileAction.CANCEL ->
                activity.startServiceCompat(activity.intentFor<PdfImportService>("NotificationService:Internal:CANCEL_ALL" to true))
            FileAction.RETRY ->
                activity.startServiceCompat(activity.intentFor<PdfImportService>("item" to y.uri))
            FileAction.REPLACE_MISSING_FONTS ->
                activity.startActivity(activity.intentFor<PdfImportActivity>("item" to y.uri))
            // The status of a finished import carries the design's id.
            FileAction.EDIT -> {
                getPrefs().edit().remove("prefsKeyPdfImportStatus").apply()
                activity.startActivity(activity.intentFor<DesignEditorActivity>("argProjectId" to y.data))
            }
            FileAction.CONTACT -> {
                getPrefs().edit().remove("prefsKeyPdfImportStatus").apply()
                activity.startActivity(activity.intentFor<SendPdfActivity>("argProjectId" to y.data))
            }
            else ->
                getPrefs().edit().remove("prefsKeyPdfImportStatus").apply()
        }
        setStatus(null)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPdfImportProgress", "cmdPdfImportSuccess", "cmdPdfImportFail" -> setStatus(event.data as? FileUploadEvent)
        }
    }
}
