/*
 * Turns incoming Firebase Cloud Messaging pushes into Android notifications and passes each new
 * registration token on as an event. onMessageReceived works out the title and body, packs the
 * data payload into a JSONObject, and offers the message to Dorderio.handleNotificationReceived
 * first. The default display path runs only when the payload has no "custom" key and that handler
 * returns false. ensureNotificationChannel builds a channel id from the push's importance,
 * visibility, color and vibration settings, and on Android O and later creates that channel if it
 * is missing. Each notification is posted at once, then reposted from the same builder, under a
 * lock on that builder, as each image fetched in the background arrives.
 */
package com.dorderio.app.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.NotificationRedirectActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getLargeIconUrl
import com.dorderio.app.utilities.processMessage
import com.dorderio.core.util.createNotificationChannelCompat
import com.dorderio.core.util.fetch
import com.dorderio.core.util.getJsonString
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadUri
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.invitations.R
import com.google.firebase.messaging.RemoteMessage
import com.dorderio.app.utilities.newIntent
import app.core.logError
import app.core.logThrowable
import app.core.logVerbose
import org.json.JSONObject
import app.display.getIdentifier
import app.display.localizedFormat
import app.display.localizedString
import app.display.parseColor
import org.jetbrains.anko.notificationManager

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    /**
     * Returns the channel id that a notification with these settings should use. When n is null,
     * only the default id is resolved and, on O and later, created.
     */
    fun ensureNotificationChannel(
        n: RemoteMessage.Notification?,
        custom: JSONObject?
    ): String {
        // A missing or unrecognised priority gives null, and null later falls back to
        // IMPORTANCE_HIGH.
        val priority = when (n?.notificationPriority) {
            NotificationCompat.PRIORITY_MIN -> NotificationManager.IMPORTANCE_MIN
            NotificationCompat.PRIORITY_LOW -> NotificationManager.IMPORTANCE_LOW
            NotificationCompat.PRIORITY_DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
            NotificationCompat.PRIORITY_HIGH -> NotificationManager.IMPORTANCE_HIGH
            NotificationCompat.PRIORITY_MAX -> NotificationManager.IMPORTANCE_MAX
            else -> null
        }
        val visibility = n?.visibility
        val colorString = n?.color
        val color = if (colorString != null) colorString.parseColor else null
        val vibratePattern = n?.vibrateTimings

        // The default id comes from the first source that has one: the push's own channel id, then
        // the manifest meta-data default, then a fixed literal.
        val defaultChannelId = n?.channelId
            ?: packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
                ?.getString("com.google.firebase.messaging.default_notification_channel_id")
            ?: "default_notification_channel_id"

        // Below O there are no channels, so the default id is returned without creating anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return defaultChannelId

        // The channel id encodes the importance and every setting that a channel fixes once created
        val channelId = if (priority == null && visibility == null && color == null && vibratePattern == null)
            defaultChannelId
        else StringBuilder().append(priority ?: NotificationManager.IMPORTANCE_HIGH).apply {
            append('.')
            append(defaultChannelId)
            visibility?.let { append(".!#!v=").append(it) }
            color?.let { append(".!#!c=").append(it) }
            vibratePattern?.let { append(".!#!vt=").append(it.joinToString("_").hashCode()) }
        }.toString()

        // Check if channel exists
        try {
            // An existing channel is reused as is. If the lookup throws, the error is logged and
            // the code goes on to create the channel.
            if (notificationManager.getNotificationChannel(channelId) != null)
                return channelId
        } catch (e: Throwable) {
            logThrowable(6, e)
        }

        // The channel name is taken from the payload's "channel_name" when present. Otherwise it
        // is a label chosen from the default id, followed by one enumeration entry for each
        // setting that is present.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                channelId,
                custom?.getJsonString("channel_name")
                    ?: if (channelId == "default_notification_channel_id")
                        localizedString(R.string.marketing)
                    else buildString {
                        append(
                            when {
                                // These checks run in order, so an id that contains both "error"
                                // and "system" is labelled as an error channel.
                                defaultChannelId.contains("error") -> localizedString(R.string.error)
                                defaultChannelId.contains("system") -> localizedString(R.string.system)
                                defaultChannelId != "default_notification_channel_id" -> localizedString(R.string.other)
                                else -> localizedString(R.string.marketing)
                            }
                        )

                        priority?.let {
                            append(localizedFormat(R.string.syntax_enumeration, it.toString()))
                        }

                        visibility?.let {
                            append(localizedFormat(R.string.syntax_enumeration, it.toString()))
                        }

                        color?.let {
                            append(localizedFormat(R.string.syntax_enumeration, it.toString()))
                        }

                        vibratePattern?.let {
                            append(
                                localizedFormat(R.string.syntax_enumeration, it.joinToString("_").hashCode())
                            )
                        }
                    },
                priority ?: NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // Lights and vibration are turned on for every channel created here, whether or
                // not the push gave a color or pattern.
                enableLights(true)
                enableVibration(true)
                visibility?.let { lockscreenVisibility = it }
                color?.let { lightColor = it }
                vibratePattern?.let { vibrationPattern = it }
            }
        )

        return channelId
    }

    override fun onCreate() {
        super.onCreate()

        // Creates the plain default channel at service start on O and later, so pushes with no
        // special settings already have a channel.
        ensureNotificationChannel(null, null)

        // Fallback channels
        createNotificationChannelCompat("fcm_fallback_notification_channel", localizedString(R.string.system))
        // This id has the same shape that ensureNotificationChannel builds for importance 4 and a
        // default id of "error".
        createNotificationChannelCompat("4.error", localizedString(R.string.error))
    }

    override fun onMessageReceived(m: RemoteMessage) {
        logVerbose("notification received: ${m.messageId}")

        val message = m.processMessage(this)
        val n = message.notification
        // A literal title wins. Otherwise the localization key is looked up as a string resource
        // and formatted with its arguments when there are any. Any failure is logged and leaves
        // the title null.
        val headline = n?.title ?: n?.titleLocalizationKey?.let { key ->
            try {
                if (n.titleLocalizationArgs != null)
                    localizedFormat(key.getIdentifier("string"), *n.titleLocalizationArgs as Array<out Any>)
                else localizedString(key.getIdentifier("string"))
            } catch (e: Throwable) {
                logError(e)
                null
            }
        }
        val preview = n?.body ?: n?.bodyLocalizationKey?.let { key ->
            try {
                if (n.bodyLocalizationArgs != null)
                    localizedFormat(key.getIdentifier("string"), *n.bodyLocalizationArgs as Array<out Any>)
                else localizedString(key.getIdentifier("string"))
            } catch (e: Throwable) {
                logError(e)
                null
            }
        }
        val custom = JSONObject(message.data)

        // The same id is used as the PendingIntent request code and in every notify call, so later
        // reposts replace this notification instead of adding new ones.
        val notificationId = (message.messageId?.hashCode() ?: message.hashCode())

        if (!custom.has("custom") && !Dorderio.handleNotificationReceived(this, headline, preview, custom, notificationId)) {
            // A data-only message, one with no notification part, shows nothing on this path.
            n ?: return

            // No custom receiver, so use the default behaviour

            if (message.toIntent().extras?.getString("pinpoint.notification.silentPush") == "1")
                return

            // The redirect activity receives the whole data payload as a JSON string under "DATA",
            // together with all of the original message extras.
            val notificationIntent = newIntent(
                this,
                NotificationRedirectActivity::class.java,
                arrayOf("DATA" to custom.toString())
            ).apply {
                putExtras(message.toIntent())
            }

            val contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, getPendingIntentFlags())

            val imageSmallIcon = message.toIntent().extras
                ?.getString("pinpoint.notification.imageSmallIconUrl")?.nullIfEmpty()
            // Icon.createWithBitmap needs API 23, so a downloadable small icon uses the platform
            // builder. All other cases fall through to the compat builder below.
            if (imageSmallIcon != null && Build.VERSION.SDK_INT >= 23) {
                val builder = (if (Build.VERSION.SDK_INT < 26) Notification.Builder(this)
                else Notification.Builder(this, ensureNotificationChannel(n, custom)))
                    .setContentTitle(headline)
                    .setContentText(preview)
                    .setTicker(n.ticker)
                    .setAutoCancel(!n.sticky)
                    .setContentIntent(contentIntent)

                builder.apply {
                    n.visibility?.let { setVisibility(it) }

                    // Priority, lights and vibration are set per notification only below 26. From
                    // 26 on they come from the channel that ensureNotificationChannel chose.
                    if (Build.VERSION.SDK_INT < 26)
                        n.notificationPriority?.let { setPriority(it) }

                    if (n.icon != null)
                        try {
                            // The icon name is resolved as a drawable resource. If the lookup
                            // throws, the bundled default icon is used instead.
                            setSmallIcon(n.icon!!.getIdentifier("drawable"))
                        } catch (e: Throwable) {
                            logThrowable(6, e)
                            setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        }
                    else
                        setSmallIcon(R.drawable.ic_stat_onesignal_default)

                    n.color?.let { it.parseColor?.let { setColor(it) } }

                    if (Build.VERSION.SDK_INT < 26)
                        n.lightSettings?.let { setLights(it[0], it[1], it[2]) }
                    if (Build.VERSION.SDK_INT < 26)
                        n.vibrateTimings?.let { setVibrate(it) }
                }

                // Posting before any download starts means the notification appears without
                // waiting for images. Each image callback then rebuilds it and reposts it under
                // the same id.
                notificationManager.notify(notificationId, builder.build())

                val largeIconUrl = getLargeIconUrl(message)

                loadPath(imageSmallIcon).fetch(this) { _, img: Bitmap? ->
                    if (img != null) synchronized(builder) {
                        builder.setSmallIcon(Icon.createWithBitmap(img))

                        notificationManager.notify(notificationId, builder.build())
                    }
                }

                if (largeIconUrl != null)
                    loadPath(largeIconUrl).fetch(this) { _, img: Bitmap? ->
                        if (img != null) synchronized(builder) {
                            builder.setLargeIcon(img)

                            notificationManager.notify(notificationId, builder.build())
                        }
                    }

                n.imageUrl?.let { imageUrl ->
                    loadUri(imageUrl).fetch(this) { _, img: Bitmap? ->
                        if (img != null) synchronized(builder) {
                            // The big picture also becomes the large icon only when no separate
                            // large icon URL exists, so it never replaces that icon.
                            if (largeIconUrl == null) builder.setLargeIcon(img)

                            val style = Notification.BigPictureStyle().bigPicture(img)

                            if (headline != null) style.setBigContentTitle(headline)

                            if (preview != null) style.setSummaryText(preview)

                            builder.setStyle(style)

                            notificationManager.notify(notificationId, builder.build())
                        }
                    }
                }

                // Returning here keeps the compat path below from posting a second notification
                // with the same id.
                return
            }

            val builder = NotificationCompat.Builder(this, ensureNotificationChannel(n, custom))
                .setContentTitle(headline)
                .setContentText(preview)
                .setTicker(n.ticker)
                .setAutoCancel(!n.sticky)
                .setContentIntent(contentIntent)

            n.visibility?.let { builder.setVisibility(it) }

            // Here priority, lights and vibration are passed to the compat builder on every API
            // level.
            n.notificationPriority?.let { builder.setPriority(it) }

            if (n.icon != null)
                try {
                    builder.setSmallIcon(n.icon!!.getIdentifier("drawable"))
                } catch (e: Throwable) {
                    logThrowable(6, e)
                    builder.setSmallIcon(R.drawable.ic_stat_onesignal_default)
                }
            else
                builder.setSmallIcon(R.drawable.ic_stat_onesignal_default)

            n.color?.let { it.parseColor?.let { builder.setColor(it) } }

            // The light settings array holds the color, the on time in milliseconds and the off
            // time in milliseconds, in that order.
            n.lightSettings?.let { builder.setLights(it[0], it[1], it[2]) }
            n.vibrateTimings?.let { builder.setVibrate(it) }

            notificationManager.notify(notificationId, builder.build())

            val largeIconUrl = getLargeIconUrl(message)

            // This branch and the big picture fetch below repeat the platform-builder image logic
            // above for the compat builder.
            if (largeIconUrl != null)
                loadPath(largeIconUrl).fetch(this) { _, img: Bitmap? ->
                    if (img != null) synchronized(builder) {
                        builder.setLargeIcon(img)

                        notificationManager.notify(notificationId, builder.build())
                    }
                }

            n.imageUrl?.let { imageUrl ->
                loadUri(imageUrl).fetch(this) { _, img: Bitmap? ->
                    if (img != null) synchronized(builder) {
                        if (largeIconUrl == null) builder.setLargeIcon(img)

                        val style = NotificationCompat.BigPictureStyle().bigPicture(img)

                        if (headline != null) style.setBigContentTitle(headline)

                        if (preview != null) style.setSummaryText(preview)

                        builder.setStyle(style)

                        notificationManager.notify(notificationId, builder.build())
                    }
                }
            }
        }
    }

    /**
     * Each new token is posted as a "cmdRegisterPushSubscription" event carrying the token.
     */
    override fun onNewToken(token: String) {
        Event(
            "cmdRegisterPushSubscription",
            token
        ).post(0L)
    }
}
