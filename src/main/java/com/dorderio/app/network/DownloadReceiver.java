/*
 * Handles DownloadManager broadcasts: onReceive looks up the download by id and routes it by
 * status. A success goes to onDownloadComplete, which records a PDF, runs a stored
 * share-after-download action, or shows the downloaded notification. A failure either schedules a
 * retry through DownloadMonitorWorker, showing a preparing notification, or ends in notifyFailure,
 * which posts a warning notification and a failure event. The share-after-download entry is read
 * in two steps: from the download id to a prefix, then from the prefix to JSON.
 */
package com.dorderio.app.network;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import com.dorderio.app.RedirectActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.FileAction;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import com.dorderio.app.utilities.ContextHelper;

import app.callbacks2.AppConfig;

import app.display.PreferencesKt;
import app.display.ResourceHelper;

import app.core.AppLogger;

import app.callbacks2.Analytics;

import app.model.FileUploadEvent;

import kotlin.ranges.IntRange;

import app.reflection.JavaHelpers;

import text.search.StringUtils;

import app.callbacks2.ProjectPage;
import app.network.StringListTypeToken;

import java.io.File;
import java.util.List;

import kotlin.Pair;

import com.dorderio.app.utilities.ViewUtils;

public final class DownloadReceiver extends BroadcastReceiver {


    /**
     * An empty localPath means the local URI was missing or could not be parsed. The branches are
     * checked in order, so a PDF match wins over a share-after-download entry.
     */
    public final void onDownloadComplete(long id, String downloadUrl, String localPath, Context context) {
        AppLogger.logInfo("Download completed: " + id + " to " + localPath);

        SharedPreferences prefs = UsageKt.getPrefs();

        if (localPath.length() == 0) {
            AppLogger.logWarning("DOWNLOAD MISSING FILE PATH");
            // The name shown is the part of the URL after its last '/', or the whole URL when it
            // has none: a/b/report.pdf gives report.pdf. Mask 64 keeps prefs as passed and sets no
            // contact intent.
            notifyFailure(this, id, downloadUrl, kotlin.text.StringsKt.substringAfterLast(downloadUrl, '/', downloadUrl), ResourceHelper.formatString(R.string.failed_to_download_s, kotlin.text.StringsKt.substringAfterLast(downloadUrl, '/', downloadUrl)) + " " + ResourceHelper.getString(R.string.please_try_again_soon), context, prefs, null, 64);
        } else if (String.valueOf(id).equals(Analytics.getPrefString("prefsKeyPdfFilePathForUrl_", downloadUrl, prefs))) {
            // Reached when the value Analytics.getPrefString returns for
            // prefsKeyPdfFilePathForUrl_ and this URL equals the download id written as text.
            AppLogger.logInfo("About to add " + localPath + " to existing PDFs");

            StringListTypeToken typeToken = new StringListTypeToken();
            List<String> downloadedDocs = PreferencesKt.getList(prefs, "prefsKeyPdfUrls", typeToken);
            // The contains check keeps the URL list free of duplicates, and adding at index 0 puts
            // the newest PDF first.
            if (!downloadedDocs.contains(downloadUrl)) {
                downloadedDocs.add(0, downloadUrl);
                FileUploadEvent connectResult = new FileUploadEvent("cmdPdfConvertSuccess", downloadUrl, NotificationService.notificationId(downloadUrl), 100, false, false, "", null, null, null);

                AppLogger.logInfo("Added PDF, about to post " + connectResult);
                // Besides the list, the same edit maps the URL to the path and the path back to
                // the URL, so either can be looked up from the other.
                SharedPreferences.Editor editor = PreferencesKt.putList(PreferencesKt.edit(prefs), "prefsKeyPdfUrls", downloadedDocs, new StringListTypeToken()).putString("prefsKeyPdfFilePathForUrl_" + downloadUrl, localPath).putString("prefsKeyUrlForPath_" + localPath, downloadUrl);
                // commit writes synchronously, so the list, the mappings and the convert status
                // are stored before the success event is posted.
                PreferencesKt.putObject(editor, "prefsKeyConvertStatus", connectResult, null, 4).commit();
                new Event("cmdPdfConvertSuccess", connectResult).post(0L);
            } else {
                AppLogger.logInfo("Already added");
            }

            OnDownload.Companion.showDownloaded(context, id, downloadUrl, localPath, java.util.Collections.singletonList(localPath), false, null);
        } else if (prefs.contains("prefsKeyShareAfterDownload_" + id)) {
            // The id key holds a prefix, and it is removed before the action is read. A second
            // broadcast for this id therefore falls through to the plain downloaded notification.
            String prefix = PreferencesKt.getStringValue(prefs, "prefsKeyShareAfterDownload_" + id);
            PreferencesKt.removeKey(prefs, "prefsKeyShareAfterDownload_" + id);

            OnDownload onDownload;
            String key = "prefsKeyShareAfterDownload_" + prefix;
            try {
                String string = prefs.getString(key, null);
                // An empty JSON object counts as no action, and a parse error is logged and
                // treated the same way. With no action the method returns and shows no
                // notification.
                if (string != null && !"{}".equals(string))
                    onDownload = (OnDownload) HelpersKt.fromJson(string, new ProjectPage());
                else
                    onDownload = null;
            } catch (Throwable e) {
                AppLogger.log(6, e);
                onDownload = null;
            }

            if (onDownload == null)
                return;

            onDownload.execute(context, localPath, downloadUrl, prefix, prefs, null, id);
        } else {
            OnDownload.Companion.showDownloaded(context, id, downloadUrl, localPath, java.util.Collections.singletonList(localPath), false, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = -1;
        Cursor cursor = null;

        try {
            downloadId = intent.getLongExtra("extra_download_id", -1);
            DownloadManager downloadManager = JavaHelpers.getDownloadManager(context);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            cursor = downloadManager.query(query);
        } catch (Throwable t) {
            AppLogger.log(6, t);
            // Without a query there is no cursor, so the broadcast is dropped after logging.
            return;
        }

        // The cursor gets closed when this block ends, also after an error
        try (Cursor openCursor = cursor) {
            // A null cursor or no row for this id is reported as a cancelled download: the
            // exception is logged rather than thrown, and a failure event is posted.
            if (!(cursor != null && cursor.moveToFirst())) {
                String message = "Download cancelled (cursor query failed): " + downloadId;
                AppLogger.logException(new Exception(message));

                SharedPreferences prefs = UsageKt.getPrefs();
                OnDownload onDownload;
                // The id key yields a prefix, and the JSON action is stored under the key for that
                // prefix. Unlike notifyFailure, there is no contains check first.
                String key = PreferencesKt.getStringValue(UsageKt.getPrefs(), "prefsKeyShareAfterDownload_" + downloadId);
                try {
                    String string = prefs.getString("prefsKeyShareAfterDownload_" + key, null);
                    if (string != null && !"{}".equals(string))
                        onDownload = (OnDownload) HelpersKt.fromJson(string, new ProjectPage());
                    else
                        onDownload = null;
                } catch (Throwable e) {
                    AppLogger.log(6, e);
                    onDownload = null;
                }

                // A stored action with a print order selects the print-specific failure event.
                // Otherwise, including when no action is found, the generic file failure is
                // posted.
                String eventName = onDownload != null && onDownload.getPrintOrder() != null ? "cmdPrintPdfDownloadFail" : "cmdFileDownloadFail";

                new Event(eventName).post(0L);
                return;
            }

            String downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
            String localPath;
            try {
                // A missing column, an unparsable URI or a URI without a path all leave localPath
                // empty, which onDownloadComplete and the file-name choice below treat as no file.
                String uri = cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
                localPath = AppLogger.parseUri(uri).getPath();
                if (localPath == null)
                    localPath = "";
            } catch (Throwable ignored) {
                localPath = "";
            }

            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));

            // Statuses other than successful and failed, such as pending, running or paused, pass
            // through without any action.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                onDownloadComplete(downloadId, downloadUrl, localPath, context);
            } else if (status == DownloadManager.STATUS_FAILED) {
                Pair<Integer, String> failureReason = DownloadMonitorService.getPauseReason(cursor);
                Integer reason = failureReason.component1();
                String reasonText = failureReason.component2();
                AppLogger.logWarning("Download failed: " + downloadId + (!ContextHelper.shouldHideUrl(context) ? " (" + downloadUrl + ")" : "") + " to " + localPath + ", reason " + reasonText);

                String fileName = localPath.length() > 0 ? new File(localPath).getName() : kotlin.text.StringsKt.substringAfterLast(downloadUrl, '/', downloadUrl);

                Pair<String, Boolean> failureMessage = DownloadMonitorService.getErrorMessage(reason, fileName, cursor);
                String actualFailureMessage = failureMessage.component1();
                boolean onlyForInvitationsPro = failureMessage.component2();

                // The attempt count is read per download id from preferences. The retry branch
                // hands it to scheduleRetry, which puts attempt plus one into the work input.
                int attempt = PreferencesKt.getIntValue(PreferencesKt.getPreferences(null, 1), "prefsKeyAutoRetryAttemptFor_" + downloadId);
                // Derived from the id as text, so the preparing notification and a later failure
                // notification for the same download share one id and replace each other.
                int notificationId = NotificationService.notificationId(String.valueOf(downloadId));

                // IntRange includes both ends, so reasons 400 through 500 count, and 503 is
                // matched separately. For example, reason 404 with attempt 0 schedules a retry,
                // while 404 with attempt 2 notifies failure.
                boolean isSocketError = reason != null && (new IntRange(400, 500).contains(reason));
                boolean isDnsError = reason != null && reason == 503;

                // Only HTTP 400-500 and 503 failures are retried, at most twice
                if (!isSocketError && !isDnsError || attempt >= 2) {
                    PendingIntent reportIntent;

                    // When the second value from getErrorMessage is true, no report intent is
                    // built, so the notification gets no contact action.
                    if (onlyForInvitationsPro) {
                        reportIntent = null;
                    } else {
                        Pair[] pairs = new Pair[2];
                        pairs[0] = new Pair<>("index", Integer.valueOf(RedirectTarget.REPORT_ISSUE.ordinal()));
                        // The item is download_ plus the identifier form of the reason text, or
                        // download_error when there is none. The notification id serves as the
                        // request code, giving each download its own pending intent.
                        String item = reasonText != null ? "download_" + HelpersKt.toIdentifier(reasonText) : "download_error";
                        pairs[1] = new Pair<>("item", item);

                        reportIntent = PendingIntent.getActivity(context, notificationId, ViewUtils.createIntent(context, RedirectActivity.class, pairs), HelpersKt.getPendingIntentFlags());
                    }

                    // Mask 32 replaces the null prefs with the app preferences and keeps the
                    // report intent.
                    notifyFailure(this, downloadId, downloadUrl, fileName, actualFailureMessage, context, null, reportIntent, 32);
                } else {
                    // The retry URL has s3.amazonaws.com replaced by the host stored under
                    // prefsKeyS3PingResolver, by default the us-east-1 regional host.
                    String S3DomainFixed = StringUtils.replace(downloadUrl, "s3.amazonaws.com", PreferencesKt.getPreferences(null, 1).getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com"), false, 4);
                    DownloadMonitorWorker.scheduleRetry(context, downloadId, S3DomainFixed, fileName, attempt);

                    NotificationManager notificationManager = JavaHelpers.getNotificationManager(context);

                    HelpersKt.createNotificationChannel(context, "2.info", ResourceHelper.getString(R.string.system));
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "2.info")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setColor(ResourceHelper.getColor(context))
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setContentText(fileName);

                    notificationManager.notify(notificationId, HelpersKt.setNotificationText(builder, ResourceHelper.getString(R.string.preparing_file)).build());
                }
            }
        } catch (Throwable t) {
            AppLogger.log(6, t);
        }
    }

    /**
     * Posts the failure notification, then the failure event. The retry action always sends the
     * id, URL and name to DownloadMonitorService, the same extras the retry worker sends, but
     * without an attempt number.
     */
    public static void notifyFailure(DownloadReceiver receiver, long downloadId, String url, String actualFilename, String showInNotification, Context context, SharedPreferences prefs, PendingIntent pendingIntentForGoingToSupportInAppWebsite, int i) {
        // Set bits of i select the default values of the optional arguments
        if ((i & 32) != 0)
            prefs = UsageKt.getPrefs();

        if ((i & 64) != 0)
            pendingIntentForGoingToSupportInAppWebsite = null;

        int notificationId = NotificationService.notificationId(String.valueOf(downloadId));
        NotificationManager notificationManager = JavaHelpers.getNotificationManager(context);

        HelpersKt.createNotificationChannel(context, "2.info", ResourceHelper.getString(R.string.system));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "2.info")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setColor(ResourceHelper.getColor(context))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText(showInNotification)
                .setContentIntent(pendingIntentForGoingToSupportInAppWebsite);

        // Without a connection, the text becomes the check-your-connection message. The app name
        // is set as the title only when online and no custom title exists.
        if (!AppLogger.isConnected(context)) {
            HelpersKt.setNotificationText(builder, ResourceHelper.getString(R.string.please_check_your_connection));
        } else if (!ResourceHelper.hasCustomTitle()) {
            builder.setContentTitle(AppConfig.INSTANCE.getAppName());
        }

        Pair[] pairs = new Pair[3];
        pairs[0] = new Pair<>("extra_download_id", downloadId);
        pairs[1] = new Pair<>("item", url);
        pairs[2] = new Pair<>("text", actualFilename);
        HelpersKt.addAction(builder, R.drawable.ic_refresh_24dp, R.string.retry, HelpersKt.getServicePendingIntent(context, notificationId, ViewUtils.createIntent(context, DownloadMonitorService.class, pairs), false));

        if (pendingIntentForGoingToSupportInAppWebsite != null) {
            builder.setContentIntent(pendingIntentForGoingToSupportInAppWebsite);
            builder.addAction(R.drawable.ic_send_24dp, ResourceHelper.formatString(R.string.contact_s, AppConfig.INSTANCE.getContactName()), pendingIntentForGoingToSupportInAppWebsite);
        }

        notificationManager.notify(notificationId, builder.build());

        OnDownload onDownload;
        // Same two-step lookup as in onReceive, but here the entry stays in preferences.
        if (prefs.contains("prefsKeyShareAfterDownload_" + downloadId)) {
            String key = PreferencesKt.getStringValue(prefs, "prefsKeyShareAfterDownload_" + downloadId);
            try {
                String string = prefs.getString("prefsKeyShareAfterDownload_" + key, null);
                if (string != null && !"{}".equals(string))
                    onDownload = (OnDownload) HelpersKt.fromJson(string, new ProjectPage());
                else
                    onDownload = null;
            } catch (Throwable e) {
                AppLogger.log(6, e);
                onDownload = null;
            }
        } else {
            onDownload = null;
        }

        String eventName = onDownload != null && onDownload.getPrintOrder() != null ? "cmdPrintPdfDownloadFail" : "cmdFileDownloadFail";
        FileAction action = FileAction.RETRY;
        // The event's payload always carries the generic failure name, the shown message and a
        // RETRY action. eventName only chooses which event is posted.
        FileUploadEvent connectResult = new FileUploadEvent("cmdFileDownloadFail", url, 0, 100, false, false, showInNotification, action, null, null);

        new Event(eventName, url, 0, null, connectResult, null, null, null, null, null, null).post(0L);
    }


    public static final class Companion {

    }

    public static final Companion companion = new Companion();


}
