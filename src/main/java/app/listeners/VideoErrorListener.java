/*
 * On a playback error, records in videoPrepared that the video at this position is not prepared.
 * It returns true so MediaPlayer treats the error as handled and calls no completion listener.
 */
package app.listeners;

import android.media.MediaPlayer;

import com.dorderio.app.activity.UpgradeActivity;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final UpgradeActivity activity;
    public final int position;

    public VideoErrorListener(UpgradeActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        UpgradeActivity upgradeActivity = this.activity;
        int position = this.position;
        int requestNone = UpgradeActivity.REQUEST_NONE;
        upgradeActivity.videoPrepared.put(position, false);
        return true;
    }
}
