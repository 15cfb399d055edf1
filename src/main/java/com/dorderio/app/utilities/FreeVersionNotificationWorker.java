/*
 * Background WorkManager job that offers the free version of the app. Only when
 * ResourceHelper.primaryColor is below 1 does it create the notification channel and post a
 * notification. Tapping that notification opens AppReopenActivity with a redirect flag, and an
 * analytics event is logged. Otherwise it only logs a redirect analytics event. Failures while
 * notifying are logged, and the job reports success in every case.
 */
package com.dorderio.app.utilities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorderio.app.activity.AppReopenActivity;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import app.core.AppLogger;
import app.callbacks2.Analytics;
import app.display.ResourceHelper;
import app.reflection.JavaHelpers;
import com.dorderio.app.utilities.ViewUtils;

import kotlin.Pair;

public final class FreeVersionNotificationWorker extends Worker {

    /**
     * The same value serves as the notification id and as the PendingIntent request code, so a
     * repeated run replaces the earlier notification.
     */
    public static final int notificationId = FreeVersionNotificationWorker.class.hashCode();

    public FreeVersionNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context applicationContext = getApplicationContext();
        if (ResourceHelper.primaryColor < 1) {
            try {
                NotificationManager notificationManager = JavaHelpers.getNotificationManager(applicationContext);
                // The channel is created before the builder refers to it; both use the id
                // 5.priority.
                HelpersKt.createNotificationChannelCompat(applicationContext, "5.priority",
                        ResourceHelper.string(R.string.marketing));

                NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, "5.priority")
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setColor(ResourceHelper.toolbarAccentColor(applicationContext))
                        .setContentTitle(ResourceHelper.string(R.string.no_need_to_pay))
                        .setContentText(ResourceHelper.string(R.string.tap_to_use_free_version_without_subscribing));

                Intent intent = ViewUtils.createIntent(applicationContext, AppReopenActivity.class,
                        new Pair[]{new Pair<>("REDIRECT_TO_FREE_VERSION", Boolean.TRUE)});
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                notificationManager.notify(notificationId,
                        builder.setContentIntent(
                            PendingIntent.getActivity(
                                applicationContext, notificationId, intent,
                                Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0)
                        ).setAutoCancel(true).build());

                Analytics.logSimpleEvent$default(Analytics.instance, "Showed free version offer", false, false, 6);
            } catch (Throwable t) {
                AppLogger.logThrowable(6, t);
            }
        } else {
            Analytics.logSimpleEvent$default(Analytics.instance, "Redirected to free version", false, false, 6);
        }

        // Success is reported even when posting failed, so WorkManager does not retry this job.
        return ListenableWorker.Result.success();
    }

}
