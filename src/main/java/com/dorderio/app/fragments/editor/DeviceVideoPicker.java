/*
 * Lists the device's videos as thumbnail rows and turns the row of view type 1 into an inline
 * player with its own MediaController. The list comes from GalleryVideoFetcher. Each row hands its
 * binding to whenLaidOut with a bind object for either the thumbnail or playback. A scroll step of
 * the list, or a move of the app bar, larger than 8dp calls refreshSelectedHolder. canPlayView
 * stops whatever VideoView the given row holds.
 */
package com.dorderio.app.fragments.editor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Media;
import com.dorderio.app.utilities.editor.GalleryVideoFetcher;
import com.dorderio.app.utilities.test.videoPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.view.ProgressBar;
import com.dorderio.invitations.R;
import com.google.android.material.appbar.AppBarLayout;

import app.display.ResourceHelper;
import app.display.ScreenProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DeviceVideoPicker extends DevicePlayableMediaPicker {
    public final Screen screen = Screen.DEVICE_VIDEO_PICKER;

    public final int emptyMessageRes= R.string.you_dont_seem_to_have_any_videos_on_your_device;

    public final int permissionMessageRes= R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos;

    /**
     * App bar offset from the previous onOffsetChanged call, kept to measure how far the bar moved
     * since then.
     */
    public int lastOffset;

    /**
     * Cache for findViewById, emptied in onDestroyView along with the view hierarchy.
     */
    public Map<Integer, View> viewsById = new LinkedHashMap();

    public final class VideoThumbnailViewHolder extends PlayableMediaViewHolder {
        public final ImageView thumbnailView;

        public VideoThumbnailViewHolder(View v) {
            super(v);
            View viewById = v.findViewById(R.id.ivImage);
            this.thumbnailView = (ImageView) viewById;
        }

        @Override
        public void bindItem(final int position, Media item) {
            final Media media = (Media) item;
            // Binding goes to whenLaidOut with a VideoThumbnailBindLambda holding this holder, the
            // item, the picker and the position.
            whenLaidOut(position, new VideoThumbnailBindLambda(this, media, DeviceVideoPicker.this, position));
        }
    }

    public final class PlayingVideoViewHolder extends ProgressMediaViewHolder {
        public final MediaController mediaController;
        public final VideoView videoView;

        public PlayingVideoViewHolder(View v) {
            super(v);
            // Each playing row owns its controller; updateState hides it.
            this.mediaController = new MediaController(v.getContext());
            View viewById = v.findViewById(R.id.vv);
            VideoView videoView = (VideoView) viewById;
            this.videoView = videoView;
            // Use a white progress indicator when the background is dark
            if (!ResourceHelper.isDarkFragment(DeviceVideoPicker.this) && Math.abs(ResourceHelper.getLuminance(ResourceHelper.getViewAccentColor(v)) - ResourceHelper.getLuminance(-16777216)) < 0.2d) {
                // Only the app's own ProgressBar type is recoloured, and any other type becomes
                // null here and keeps its colour. The test above compares luminances: an accent of
                // luminance 0.1 against black's 0 differs by 0.1, which is under 0.2, so the bar
                // is set to white (-1).
                ProgressBar progressBar = (ProgressBar) (!(getProgressBar() instanceof ProgressBar) ? null : getProgressBar());
                if (progressBar != null) {
                    progressBar.setColor(-1);
                }
            }
            videoView.setMediaController(this.mediaController);
        }

        @Override
        public void updateState() {
            this.mediaController.hide();
        }

        @Override
        public void bindItem(final int position, Media item) {
            final Media item2 = (Media) item;
            // Shows the progress bar (0 is View.VISIBLE) before playback binding is handed to
            // whenLaidOut.
            getProgressBar().setVisibility(0);
            whenLaidOut(position, new PlayingVideoBindLambda(DeviceVideoPicker.this, item2, this, position));
        }
    }

    @Override
    public boolean canPlayView(View view, boolean load) {
        // The load flag is ignored: any VideoView with id vv in the row is stopped, and the result
        // only says whether one was found.
        View viewById = view.findViewById(R.id.vv);
        VideoView videoView = (VideoView) (!(viewById instanceof VideoView) ? null : viewById);
        if (videoView != null) {
            videoView.stopPlayback();
        }
        return videoView != null;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        videoPicker.videoList.gallery.INSTANCE.set(getRecyclerView());
        getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The threshold applies to each callback's dy alone: at density 3, 8dp is 24px, so
                // one dy of 30 refreshes while repeated steps of 10 never do.
                if (Math.abs(dy) > ResourceHelper.dpToPxInt(8)) {
                    DeviceVideoPicker.this.refreshSelectedHolder();
                }
            }
        });
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public RecyclerViewHolder<Media> createDefaultViewHolder(View v, int viewType) {
        switch (viewType) {
            case -2:
            case -1:
                return super.createDefaultViewHolder(v, viewType);
            case 1:
                return new PlayingVideoViewHolder(v);
            default:
                return new VideoThumbnailViewHolder(v);
        }
    }

    @Override
    public List<Media> fetchMedia(Activity context) {
        return GalleryVideoFetcher.getDeviceVideos(context, new java.util.ArrayList<>());
    }

    @Override
    public int getEmptyMessageRes() {
        return this.emptyMessageRes;
    }

    @Override
    public int getPermissionMessageRes() {
        return this.permissionMessageRes;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewsById.clear();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The parent screen receives the offset first, whatever this picker does next; a pager
        // parent has already handed it to each of its pages, this one included.
        ScreenFragment screenFragment = getParentScreen();
        if (screenFragment != null && !(screenFragment instanceof Pager)) {
            screenFragment.onOffsetChanged(appBarLayout, verticalOffset);
        }
        // lastOffset is updated on every call, so consecutive offsets are compared: moving from 0
        // to -40 with 8dp at 24px refreshes, since 40 > 24.
        if (Math.abs(verticalOffset - this.lastOffset) > ResourceHelper.dpToPxInt(8)) {
            refreshSelectedHolder();
        }
        this.lastOffset = verticalOffset;
    }

    @Override
    public int getLayoutRes(int viewType) {
        // In step with createDefaultViewHolder, type 1 gets the playing layout and any type other
        // than -2 and -1 gets the thumbnail layout.
        switch (viewType) {
            case -2:
            case -1:
                return super.getLayoutRes(viewType);
            case 0:
            default:
                return R.layout.item_video;
            case 1:
                return R.layout.item_video_playing;
        }
    }

    public View findViewById(int id) {
        // Lookups that miss are not cached, so a view that appears later is still found.
        View view = this.viewsById.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            if (root == null || (view = root.findViewById(id)) == null) {
                return null;
            }
            this.viewsById.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        this.viewsById.clear();
    }
}
