// Replacement for the Anko library's system-service properties (org.jetbrains.anko), not the
// library itself: the members that this app calls, written from its callers.
package org.jetbrains.anko

import android.app.NotificationManager
import android.content.Context

val Context.notificationManager: NotificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
