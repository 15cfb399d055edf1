/*
 * Lists the device's audio files from the media store and plays the file shown in the playing row
 * through one MediaPlayer owned by the fragment. fetchMedia builds the Media list. View type 1
 * gets the playing row, and every type other than -2, -1 and 1 gets a title-only row. Binding the
 * playing row loads its file into the player. The fragment is itself the MediaPlayerControl for a
 * controller anchored to the list, so the controller's play, pause and seek calls reach that same
 * player; canPlayView stops and resets it and onDestroy releases it.
 */
package com.dorderio.app.fragments.editor;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.dorderio.app.Screen;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.model.Media;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.util.PermissionsKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

import app.display.ResourceHelper;
import app.display.ScreenProvider;

import kotlin.text.StringsKt;

import app.core.AppLogger;

import app.editor.AudioCompletionListener;
import app.editor.AudioPreparedListener;

import app.util.BillingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DeviceAudioPicker extends DevicePlayableMediaPicker implements MediaController.MediaPlayerControl {
    public static final int DEFAULT_INDEX = 0;

    public final Screen screen = Screen.DEVICE_AUDIO_PICKER;

    public final int emptyMessageRes = R.string.you_dont_seem_to_have_any_audio_files_on_your_device;

    public final int permissionMessageRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_audio_files;

    /**
     * Created with the fragment and shared by every playing row; once onDestroy releases it, no
     * further calls may be made on it.
     */
    public final MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * URL currently set as the player's data source, or null when the player is idle, as after
     * canPlayView resets it.
     */
    public String playingUrl;

    public MediaController audioController;

    public Map<Integer, View> viewsById = new LinkedHashMap();

    public final class AudioTitleViewHolder extends PlayableMediaViewHolder {
        public final TextView titleView;

        public AudioTitleViewHolder(View v) {
            super(v);
            View viewById = v.findViewById(R.id.tvTitle);
            this.titleView = (TextView) viewById;
        }

        @Override
        public void bindItem(int position, Media item) {
            String fileUrl = item.getFileUrl();
            // substringAfterLast returns the text after the last separator, or the whole URL when
            // there is none, so "/music/a.mp3" shows "a.mp3" and "a.mp3" stays "a.mp3"; a null URL
            // clears the text.
            this.titleView.setText(fileUrl != null ? StringsKt.substringAfterLast(fileUrl, File.separatorChar, fileUrl) : null);
        }
    }

    public final class PlayingAudioViewHolder extends ProgressMediaViewHolder {
        public final TextView titleView;

        public PlayingAudioViewHolder(View v) {
            super(v);
            View viewById = v.findViewById(R.id.tvTitle);
            this.titleView = (TextView) viewById;
        }

        @Override
        public void bindItem(int position, Media item) {
            String fileUrl = item.getFileUrl();
            this.titleView.setText(fileUrl != null ? StringsKt.substringAfterLast(fileUrl, File.separatorChar, fileUrl) : null);
            // Rebinding the row for the file already loaded leaves the player untouched, so
            // scrolling it back into view does not reload it.
            if (!Objects.equals(item.getFileUrl(), DeviceAudioPicker.this.playingUrl)) {
                final DeviceAudioPicker deviceAudioPicker = DeviceAudioPicker.this;
                Throwable throwable = null;
                try {
                    // MediaPlayer accepts setDataSource only in its idle state, so a player
                    // holding a file is reset first; with playingUrl null it is either fresh or
                    // was reset by canPlayView.
                    if (deviceAudioPicker.playingUrl != null) {
                        deviceAudioPicker.mediaPlayer.reset();
                    }
                    deviceAudioPicker.mediaPlayer.setDataSource(item.getFileUrl());
                    deviceAudioPicker.mediaPlayer.prepareAsync();
                    // Set only after prepareAsync is accepted, so an exception above leaves the
                    // previous URL recorded.
                    deviceAudioPicker.playingUrl = item.getFileUrl();
                } catch (Throwable throwable2) {
                    throwable = throwable2;
                    AppLogger.logThrowable(6, throwable);
                }
                // Any failure from reset, setDataSource or prepareAsync is logged and shown as a
                // generic error toast; nothing is thrown out of bindItem.
                if (throwable != null) {
                    ToasterKt.showFragmentToast(DeviceAudioPicker.this, R.string.we_could_not_process_your_request_at_this_time);
                }
            }
        }

        @Override
        public void updateState() {
            // The controller exists only after onCreateView, hence the null check.
            MediaController mediaController = DeviceAudioPicker.this.audioController;
            if (mediaController != null) {
                mediaController.hide();
            }
        }
    }

    @Override
    public boolean canPlayView(View view, boolean load) {
        // With load false, playback is stopped and the player returned to idle with playingUrl
        // cleared, so the next playing row sets its source without a reset; a failing stop or
        // reset is only logged.
        if (!load) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.reset();
                this.playingUrl = null;
            } catch (Throwable e) {
                AppLogger.logThrowable(3, e);
            }
        }
        // Returns the opposite of load: true after a stop request, false for a load request, since
        // loading happens when the playing row binds.
        return !load;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        audioPicker.audioList.gallery.INSTANCE.set(getRecyclerView());
        BillingUtils.setListStyle(getRecyclerView(), ResourceHelper.dpToPxInt(96));
        // A PersistentMediaController shows with a timeout of 0, so it stays up until updateState
        // hides it.
        this.audioController = new PersistentMediaController(getActivity());
        this.mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this));
        this.mediaPlayer.setOnPreparedListener(new AudioPreparedListener(this));
        MediaController mediaController = this.audioController;
        // The controller's buttons call start, pause and seekTo below, which forward to
        // mediaPlayer.
        mediaController.setMediaPlayer(this);
        MediaController mediaController2 = this.audioController;
        mediaController2.setAnchorView(getRecyclerView());
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public RecyclerViewHolder<Media> createDefaultViewHolder(View v, int viewType) {
        // Types -2 and -1 go to the base class, in step with getLayoutRes.
        switch (viewType) {
            case -2:
            case -1:
                return super.createDefaultViewHolder(v, viewType);
            case 1:
                return new PlayingAudioViewHolder(v);
            default:
                return new AudioTitleViewHolder(v);
        }
    }

    @Override
    public void selectAndNotify(Media item, View view, int position) {
        // In the editor audio flow the pager switches to the audio parts page before the base
        // selection runs; with no pager only the selection happens.
        if (this.flow == MediaPickingFlow.EDITOR_AUDIO) {
            Pager pager = getPager();
            if (pager != null) {
                pager.showPage(Screen.AUDIO_PARTS);
            }
        }
        super.selectAndNotify(item, view, position);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Both this and getBufferPercentage report DEFAULT_INDEX, which is 0.
        return DEFAULT_INDEX;
    }

    @Override
    public int getBufferPercentage() {
        return DEFAULT_INDEX;
    }

    @Override
    public int getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return this.mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    @Override
    public List<Media> fetchMedia(Activity context) {
        ArrayList<Media> audioFiles = new ArrayList<>();
        // Without read permission the result is null rather than a list; a null cursor instead
        // yields an empty list.
        if (PermissionsKt.lacksPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            audioFiles = null;
        } else {
            // Rows come back ordered by _id ascending.
            String[] projection = {"_id", "_data", "date_modified"};
            Uri externalContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursorQuery = context.getContentResolver().query(externalContentUri, projection, null, null, "_id");
            if (cursorQuery != null) {
                while (cursorQuery.moveToNext()) {
                    try {
                        int id = cursorQuery.getInt(cursorQuery.getColumnIndexOrThrow("_id"));
                        // date_modified is read as an int and widened to long.
                        long dateModified = cursorQuery.getInt(cursorQuery.getColumnIndexOrThrow("date_modified"));
                        String data = cursorQuery.getString(cursorQuery.getColumnIndexOrThrow("_data"));
                        // A null or empty path becomes the empty string, so the media id, URL and
                        // file URL are never null.
                        if (!(data != null && data.length() > 0)) {
                            data = "";
                        }
                        Media media = new Media(Media.typeAsset);
                        media.setAssetId(String.valueOf(id));
                        // A zero or negative value falls back to the current time in seconds, e.g.
                        // a millisecond clock of 5000 gives 5.
                        if (dateModified <= 0) {
                            dateModified = System.currentTimeMillis() / 1000;
                        }
                        media.setEpochDate(dateModified);
                        media.setMediaId(data);
                        media.setUrl(data);
                        media.setFileUrl(data);
                        // Duplicates are found with Media's equals, and each new item goes to the
                        // front, so ids read as 3, 7, 9 end up listed 9, 7, 3.
                        if (!audioFiles.contains(media)) {
                            audioFiles.add(0, media);
                        }
                    } catch (Throwable e) {
                        // A row that fails to read is logged and skipped, and the loop goes on.
                        AppLogger.logThrowable(5, e);
                    }
                }
                AppLogger.logVerbose("audio files fetched: " + audioFiles.size());
                cursorQuery.close();
            }
        }
        return audioFiles;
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
        // The cached views belong to the destroyed hierarchy, while the fragment itself may live
        // on.
        this.viewsById.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mediaPlayer.release();
    }

    @Override
    public void pause() {
        this.mediaPlayer.pause();
    }

    @Override
    public int getLayoutRes(int viewType) {
        // Type 1 gets the playing layout and -2 and -1 the base class's; any other type gets the
        // plain audio row.
        switch (viewType) {
            case -2:
            case -1:
                return super.getLayoutRes(viewType);
            case 0:
            default:
                return R.layout.item_audio;
            case 1:
                return R.layout.item_audio_playing;
        }
    }

    @Override
    public void seekTo(int pos) {
        this.mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        this.mediaPlayer.start();
    }

    public View findViewById(int id) {
        // A null root or unknown id returns null without caching, so a later call looks again.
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
