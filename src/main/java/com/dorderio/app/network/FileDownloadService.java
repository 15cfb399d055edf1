package com.dorderio.app.network;

import android.content.Intent;

import app.display.ResourceHelper;
import com.dorderio.invitations.R;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
/**
 * Base for download notifications; the icons are always the system download and download-done
 * icons.
 */
public abstract class FileDownloadService extends FileNotificationService {
    public final int icon;
    public final int doneIcon;

    public FileDownloadService(String cmdProgress, String cmdFinish, String cmdFail) {
        super(null, cmdProgress, cmdFinish, cmdFail);
        icon = android.R.drawable.stat_sys_download;
        doneIcon = android.R.drawable.stat_sys_download_done;
    }

    /** Return R.drawable.stat_sys_download */
    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public int getDoneIcon() {
        return doneIcon;
    }

    // Set bits of mask pick the default event names, the others stay null
    public FileDownloadService(String cmdProgress, String cmdFinish, String cmdFail, int mask) {
        // The passed names are ignored. Mask 7 (1 + 2 + 4) turns on progress, downloaded and fail.
        super(null, (mask & 1) != 0 ? "cmdFileDownloadProgress" : null, (mask & 2) != 0 ? "cmdFileDownloaded" : null, (mask & 4) != 0 ? "cmdFileDownloadFail" : null);
        icon = android.R.drawable.stat_sys_download;
        doneIcon = android.R.drawable.stat_sys_download_done;
    }

    /**
     * Mask 7 selects all three default event names.
     */
    public FileDownloadService() {
        this(null, null, null, 7);
    }

    /**
     * Intents that arrived while the service was delayed, in order.
     */
    public final Queue<Intent> queue = new ConcurrentLinkedQueue<>();

    private volatile boolean delayed;

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    /**
     * True while intents go straight to handleDownloadIntent.
     */
    public boolean isNotDelayed() {
        return !delayed;
    }

    /**
     * Each intent is a download, unless the service is delayed: then handleDelayedIntent decides.
     */
    @Override
    public void handleIntent(Intent intent) {
        if (!delayed || isNotDelayed())
            handleDownloadIntent(intent);
        else
            handleDelayedIntent(intent);
    }

    /**
     * Services that take their intents in handleIntent leave this empty.
     */
    public void handleDownloadIntent(Intent intent) {
    }

    /**
     * By default an intent that comes while delayed waits in the queue.
     */
    public void handleDelayedIntent(Intent intent) {
        queue.offer(intent);
    }

    /**
     * Empties the queue: with handle, each waiting intent is handled now, else it is dropped.
     */
    public void clearDelayedQueue(boolean handle) {
        Intent intent;
        while ((intent = queue.poll()) != null) {
            if (handle)
                handleDownloadIntent(intent);
        }
    }

    /**
     * Shown while a download is being prepared.
     */
    public String getWaitMessage() {
        return ResourceHelper.getString(R.string.this_may_take_a_while);
    }


}
