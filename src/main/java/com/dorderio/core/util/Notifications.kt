package com.dorderio.core.util

import android.app.NotificationManager
import android.content.Context

object Notifications {
    @JvmStatic fun notificationManager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
