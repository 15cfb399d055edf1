/*
 * Deferred action that starts its stored intent as a service on its stored activity through
 * startServiceCompat.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import com.dorderio.core.util.startServiceCompat

internal class ExportPdfAction(private val activity: Activity, private val intent: Intent) : () -> Unit {
    override fun invoke() {
        activity.startServiceCompat(intent)
    }
}
