/*
 * Starts playback in a brand kit video row once its media player is prepared, or stops it when the
 * row no longer matches. The listener keeps the item and adapter position from when it was created
 * and compares them with the holder's current state.
 */
package app.listeners2;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

import app.model.VideoAsset;

import com.dorderio.app.fragments.library.BrandKitVideos;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoAsset $item;
    public final int $pos;
    public final BrandKitVideos.PlayingVideoViewHolder this$1;

    public VideoPreparedListener(int pos, BrandKitVideos.PlayingVideoViewHolder holder, VideoAsset item) {
        this.$pos = pos;
        this.this$1 = holder;
        this.$item = item;
    }

    @Override
    public final void onPrepared(MediaPlayer it) {
        int $pos = this.$pos;
        BrandKitVideos.PlayingVideoViewHolder this$1 = this.this$1;
        VideoAsset $item = this.$item;

        Intrinsics.checkNotNullParameter(this$1, "this$0");
        Intrinsics.checkNotNullParameter($item, "$item");

        // only play if the holder still shows the selected item
        if ($pos == this$1.getAdapterPosition() && Intrinsics.areEqual($item, this$1.getOwner().selectedItem)) {
            this$1.getProgressBar().setVisibility(8);
            this$1.videoView.start();
            this$1.mediaController.show();
        } else {
            // A stale preparation stops the view's playback instead of leaving it running for the
            // wrong row.
            this$1.videoView.stopPlayback();
        }
    }
}
