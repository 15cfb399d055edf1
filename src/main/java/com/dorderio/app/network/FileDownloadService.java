package com.dorderio.app.network;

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


}
