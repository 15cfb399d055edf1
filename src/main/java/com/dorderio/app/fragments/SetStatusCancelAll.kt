/*
 * For each of PdfConvertService and ConvertToPdfService that is listed as running, sends that
 * service an intent with the CANCEL_ALL extra set to true. A service that is not listed gets no
 * intent.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceCompat
import org.jetbrains.anko.intentFor

internal object SetStatusCancelAll : (Activity) -> Unit {
    override fun invoke(p1: Activity) {
        val activity = p1
        if (PdfConvertService::class.java.name in NotificationService.runningServices)
            activity.startServiceCompat(
                activity.intentFor<PdfConvertService>("NotificationService:Internal:CANCEL_ALL" to true)
            )
        if (ConvertToPdfService::class.java.name in NotificationService.runningServices)
            activity.startServiceCompat(
                activity.intentFor<ConvertToPdfService>("NotificationService:Internal:CANCEL_ALL" to true)
            )
    }
}
