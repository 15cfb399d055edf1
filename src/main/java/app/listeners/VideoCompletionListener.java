/*
 * When a video on the upgrade screen finishes playing, passes its VideoView back to the activity's
 * updateVideoPlayback. VideoPreparedListener also calls that method once the video is prepared.
 */
package app.listeners;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.dorderio.app.activity.UpgradeActivity;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final UpgradeActivity activity;
    public final VideoView videoView;

    public VideoCompletionListener(UpgradeActivity activity, VideoView videoView) {
        this.activity = activity;
        this.videoView = videoView;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        UpgradeActivity upgradeActivity = this.activity;
        VideoView videoView = this.videoView;
        int requestNone = UpgradeActivity.REQUEST_NONE;
        upgradeActivity.updateVideoPlayback(videoView);
    }
}
