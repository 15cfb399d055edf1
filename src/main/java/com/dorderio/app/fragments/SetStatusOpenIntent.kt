/*
 * Restarts a job from a status, passing the status uri as the item extra with null data. When
 * conversionToPdf is true, ConvertToPdfService gets the retryAction name read as a Format;
 * otherwise PdfConvertService gets it read as an Action. In both cases the index extra is that
 * constant's ordinal.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceCompat
import app.model.FileUploadEvent
import org.jetbrains.anko.intentFor

internal class SetStatusOpenIntent(
    private val conversionToPdf: Boolean,
    private val status: FileUploadEvent
) : (Activity) -> Unit {
    override fun invoke(p1: Activity) {
        val activity = p1
        if (conversionToPdf) {
            // retryAction must be non-null and a valid constant name of the chosen enum, or !! or
            // valueOf throws.
            activity.startServiceCompat(
                activity.intentFor<ConvertToPdfService>(
                    "index" to ConvertToPdfService.Format.valueOf(status.retryAction!!).ordinal,
                    "item" to status.uri
                ).setData(null)
            )
        } else {
            activity.startServiceCompat(
                activity.intentFor<PdfConvertService>(
                    "index" to PdfConvertService.Action.valueOf(status.retryAction!!).ordinal,
                    "item" to status.uri
                ).setData(null)
            )
        }
    }
}
