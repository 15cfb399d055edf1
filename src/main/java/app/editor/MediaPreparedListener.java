/*
 * Decides, once a preview video has prepared, whether to play it. The listener keeps the adapter
 * position and the media it was created for, and compares them with the holder's current position
 * and the picker's selection.
 */
package app.editor;

import android.media.MediaPlayer;

import com.dorderio.app.fragments.editor.DeviceVideoPicker;
import com.dorderio.app.model.Media;

import java.util.Objects;

public final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    /**
     * The position and media are captured when playback was requested, and the holder may have
     * been rebound to another row since then.
     */
    public final int index;
    public final DeviceVideoPicker.PlayingVideoViewHolder holder;
    public final Media item;

    public MediaPreparedListener(int index, DeviceVideoPicker.PlayingVideoViewHolder playingVideoViewHolder, Media media) {
        this.index = index;
        this.holder = playingVideoViewHolder;
        this.item = media;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        int index = this.index;
        DeviceVideoPicker.PlayingVideoViewHolder holder = this.holder;
        Media item = this.item;
        // Only play if the holder still shows the selected item
        if (index == holder.getDataPosition() && Objects.equals(item, ((DeviceVideoPicker) holder.getRecycler()).getSelectedMedia())) {
            // 8 is View.GONE, which hides the progress bar before playback starts and the
            // controller is shown.
            holder.getProgressBar().setVisibility(8);
            holder.videoView.start();
            holder.mediaController.show();
            return;
        }
        // A prepared video is stopped rather than played when its holder now shows another row or
        // its media is no longer selected.
        holder.videoView.stopPlayback();
    }
}
