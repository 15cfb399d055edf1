/*
 * Retries a failed DownloadManager download after a short delay. scheduleRetry drops the old
 * download and queues a one-time WorkManager job named after the download id. The job carries the
 * id, URL, file name and next attempt number. When it runs, doWork passes those values to
 * DownloadMonitorService as intent extras.
 */
package com.dorderio.app.network;

import android.app.DownloadManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.AppLogger;
import app.reflection.JavaHelpers;

import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import com.dorderio.app.utilities.ViewUtils;

public final class DownloadMonitorWorker extends Worker {

    /**
     * Attempt 0 waits 3 seconds and any later attempt waits 10. The stored attempt is one higher,
     * so a call with attempt 1 queues attempt 2 after 10 seconds. With KEEP, a job still pending
     * under the same name stays as it is and this request is dropped.
     */
    public static final void scheduleRetry(Context context, long downloadId, String item, String text, int attempt) {
        DownloadManager manager = JavaHelpers.getDownloadManager(context);
        manager.remove(downloadId);
        WorkManager.getInstance(context).beginUniqueWork(
                "DownloadMonitorWorker_" + downloadId,
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(DownloadMonitorWorker.class)
                        .setInitialDelay(attempt == 0 ? 3 : 10, TimeUnit.SECONDS)
                        .setInputData(new Data.Builder()
                                .putLong("extra_download_id", downloadId)
                                .putString("item", item)
                                .putString("text", text)
                                .putInt("AUTO_RETRY_ATTEMPT", attempt + 1)
                                .build())
                        .build()
        ).enqueue();
    }

    public DownloadMonitorWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context applicationContext = getApplicationContext();
        try {
            long downloadId = getInputData().getLong("extra_download_id", 0);
            String item = getInputData().getString("item");
            String text = getInputData().getString("text");
            int attempt = getInputData().getInt("AUTO_RETRY_ATTEMPT", 0);

            // An id of 0 (the default when the extra is absent), or a missing URL or name, skips
            // the service start but still returns success.
            if (downloadId != 0L && item != null && text != null)
                applicationContext.startService(ViewUtils.createIntent(applicationContext, DownloadMonitorService.class, new Pair[] {new Pair<>("extra_download_id", downloadId), new Pair<>("item", item), new Pair<>("text", text), new Pair<>("AUTO_RETRY_ATTEMPT", attempt)}));
        } catch(Throwable t) {
            // A service that could not start, e.g. from the background, is tried again later by
            // WorkManager, since the download was already removed.
            AppLogger.log(6, t);
            return Result.retry();
        }

        // Success once the service is started; retry counting is left to the attempt value.
        return Result.success();
    }
}
