package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.display.ScreenProvider
import app.ui2.ExportClickListener
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.network.PdfConvertService
import app.core.parseUri
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.startServiceCompat
import com.dorderio.invitations.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.intentFor

/**
 * The export choices of ExportActivity for its project ("argProject") and selected pages ("item"):
 * download in a format (JPG, PNG, PDF, MP4), or share to another app; the print flow
 * ("argExportFlow") downloads a print-ready PDF (with bleed). Downloads run in
 * DownloadProjectService; Word from a raw PDF runs in PdfConvertService.
 */
class ExportOptions : ScreenFragment() {

    companion object {
        const val CLASS_ID = 0
    }

    object Constants {
        const val DEFAULT_INDEX = 0
    }

    /** A share target: its label, the app's package, and whether the file goes to it directly. */
    class ShareItem(val title: String?, val packageName: String, val direct: Boolean)

    override val screen: ScreenProvider
        get() = Screen.EXPORT_OPTIONS

    override val layoutId: Int
        get() = R.layout.fragment_export_options

    lateinit var project: Project

    var exportFlow = ExportFlow.SHARE

    /** Indexes of the pages to export. */
    @JvmField
    var selectedPages: MutableList<Int> = mutableListOf()

    fun project() = project

    /** Nothing on this screen lists the selection, so a new selection needs no redraw. */
    fun reloadItems(reason: Any?) = Unit

    override fun onCreate2(savedInstanceState: Bundle?) {
        project = arguments?.getJsonExtra("argProject", object : TypeToken<Project>() {})!!
        selectedPages = arguments?.getIntegerArrayList("item")?.toMutableList() ?: project.pages.indices.toMutableList()
        exportFlow = ExportFlow.values()[arguments?.getInt("argExportFlow") ?: 0]
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        val root = view!!
        root.findViewById<View>(R.id.bDownload)!!.setOnClickListener { showFormats(false) }
        root.findViewById<View>(R.id.bShare)!!.setOnClickListener { showFormats(true) }
    }

    /** Offers the formats the project can be exported in; [share] sends the file on to another app. */
    private fun showFormats(share: Boolean) {
        val context = context ?: return
        val dialog = BottomSheetDialog(context)
        val list = android.widget.LinearLayout(context).apply { orientation = android.widget.LinearLayout.VERTICAL }
        val formats = if (exportFlow == ExportFlow.PRINT) listOf(Format.PDF)
            else listOf(Format.JPG, Format.PNG, Format.PDF, Format.MP4) + if (project.isRawPdf) listOf(Format.DOC) else emptyList()
        val highQuality = Ref.BooleanRef().apply { element = true }
        formats.forEach { format ->
            list.addView(TextView(context).apply {
                text = format.name
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                setOnClickListener(ExportClickListener(dialog, this@ExportOptions, format, highQuality, Ref.BooleanRef(), true, Ref.BooleanRef(), project.title, share))
            })
        }
        dialog.setContentView(list)
        dialog.show()
    }

    fun export(format: Format, highQuality: Boolean, transparentBackground: Boolean, keepAspect: Boolean, shrink: Boolean, fileName: String?, sharePdf: Boolean) =
        download(format, highQuality, transparentBackground, false, shrink, if (sharePdf) "" else null, false)

    /** Downloads the selected pages; with [shareToPackage] the file is shared to that app ("" lets the user choose). */
    fun download(format: Format, highQuality: Boolean, transparentBackground: Boolean, split: Boolean, shrink: Boolean, shareToPackage: String?, multipleImagesAsZip: Boolean) {
        val activity = activity ?: return
        val intent = DownloadProjectService.createDownloadIntent(
            activity, project, format, if (highQuality) format.highQuality else format.defaultQuality,
            transparentBackground, selectedPages.sorted().toIntArray()
        ).putExtra("split", split).putExtra("shrink", shrink).putExtra("zip", multipleImagesAsZip)
        if (shareToPackage != null)
            DownloadProjectService.putShareExtras(intent, shareToPackage, false)
        if (exportFlow == ExportFlow.PRINT)
            DownloadProjectService.putMarginExtras(intent)
        activity.startServiceCompat(intent)
        Event("cmdKillExportActivity").post()
    }

    /** Converts the project's raw PDF to a Word document. */
    fun exportRawPdfAsDoc(format: Format, highQuality: Boolean, transparentBackground: Boolean, keepAspect: Boolean, shrink: Boolean, fileName: String?, sharePdf: Boolean) {
        val activity = activity ?: return
        activity.startServiceCompat(
            activity.intentFor<PdfConvertService>("index" to PdfConvertService.Action.PDF_TO_DOC.ordinal).setData(project.viewerUrlOrDefault.parseUri())
        )
        Event("cmdKillExportActivity").post()
    }

    /** Shares to the app [packageName] ([title]) in the first of its [supportedFormats]. */
    fun proceedWithShare(title: String, packageName: String, direct: Boolean, supportedFormats: Array<Format>) =
        download(supportedFormats.first(), true, false, false, false, if (direct) packageName else "", false)

    fun onEventMainThread(event: Event) {
        @Suppress("UNCHECKED_CAST")
        if (event.command == "cmdPagesSelected" && event.number == hashCode())
            selectedPages = (event.data as List<Int>).toMutableList()
    }
}
