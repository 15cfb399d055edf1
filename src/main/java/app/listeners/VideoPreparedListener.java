/*
 * Once the video at its position is prepared, sets videoStarted to true for that position and
 * videoPrepared to false, fades its VideoView in with 400 and no callbacks, and then lets the
 * activity's updateVideoPlayback handle playback.
 */
package app.listeners;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.dorderio.app.activity.UpgradeActivity;
import com.dorderio.core.base.UiKt;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final UpgradeActivity activity;
    public final int position;
    public final VideoView videoView;

    public VideoPreparedListener(UpgradeActivity activity, int position, VideoView videoView) {
        this.activity = activity;
        this.position = position;
        this.videoView = videoView;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        UpgradeActivity upgradeActivity = this.activity;
        int position = this.position;
        VideoView videoView = this.videoView;
        int requestNone = UpgradeActivity.REQUEST_NONE;
        // Both map writes finish before the fade and the playback update, so updateVideoPlayback
        // sees started true and prepared false for this position.
        upgradeActivity.videoStarted.put(position, true);
        upgradeActivity.videoPrepared.put(position, false);
        UiKt.fadeIn(videoView, 400, null, null);
        upgradeActivity.updateVideoPlayback(videoView);
    }
}
