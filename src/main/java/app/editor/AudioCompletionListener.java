/*
 * Rewinds the finished player to the start and, when the picker has a controller, hands the picker
 * back to that controller as its player control.
 */
package app.editor;

import android.media.MediaPlayer;
import android.widget.MediaController;

import com.dorderio.app.fragments.editor.DeviceAudioPicker;

public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    public final DeviceAudioPicker picker;

    public AudioCompletionListener(DeviceAudioPicker deviceAudioPicker) {
        this.picker = deviceAudioPicker;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        DeviceAudioPicker audioPickerFragment = this.picker;
        mediaPlayer.seekTo(0);
        MediaController mediaController = audioPickerFragment.audioController;
        if (mediaController != null) {
            // The picker itself is passed, so DeviceAudioPicker must implement
            // MediaController.MediaPlayerControl. A null controller skips this rebind, but the
            // rewind above still happens.
            mediaController.setMediaPlayer(audioPickerFragment);
        }
    }
}
