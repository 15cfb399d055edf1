/*
 * On click, closes the export bottom sheet and starts an export with the chosen options. The Ref
 * flags are read at click time, so toggles made while the sheet was open count. A raw PDF project
 * asked for as DOC outside the PDF-free flavor takes the dedicated raw-PDF path, and every other
 * case uses the ordinary export.
 */
package app.ui2

import android.view.View
import com.dorderio.app.fragments.ExportOptions
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.core.util.dismissSafely
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class ExportClickListener(
    val dialog: BottomSheetDialog,
    val exportOptions: ExportOptions,
    val format: Format,
    val highQuality: Ref.BooleanRef,
    val transparentBackground: Ref.BooleanRef,
    val keepAspect: Boolean,
    val shrink: Ref.BooleanRef,
    val fileName: String?,
    val sharePdf: Boolean
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismissSafely()
        // All three conditions must hold. For example, a raw PDF asked for in another format falls
        // through to export().
        if (exportOptions.project.isRawPdf && format == Format.DOC && !isPdfFreeFlavor) {
            exportOptions.exportRawPdfAsDoc(
                format,
                highQuality.element,
                transparentBackground.element,
                keepAspect,
                shrink.element,
                fileName,
                sharePdf
            )
        } else {
            exportOptions.export(
                format,
                highQuality.element,
                transparentBackground.element,
                keepAspect,
                shrink.element,
                fileName,
                sharePdf
            )
        }
    }
}
