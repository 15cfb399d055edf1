/*
 * Requests the current OneSignal tags, passing OneSignalTagUpdater.INSTANCE as the handler for the
 * result.
 */
package com.dorderio.app.utilities

import com.onesignal.OneSignal
import app.callbacks2.OneSignalTagUpdater

internal object ProcessLoginInfoAction : () -> Unit {
    override fun invoke() {
        OneSignal.getTags(OneSignalTagUpdater.INSTANCE)
    }
}
