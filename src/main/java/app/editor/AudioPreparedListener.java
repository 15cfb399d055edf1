/*
 * Starts audio once the player has prepared and then enables and shows the picker's controller. If
 * the picker is no longer alive, the picker's own player is stopped and reset instead of started.
 */
package app.editor;

import android.media.MediaPlayer;
import android.widget.MediaController;

import app.core.AppLogger;
import app.core.FragmentUtils;
import com.dorderio.app.fragments.editor.DeviceAudioPicker;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    public final DeviceAudioPicker picker;

    public AudioPreparedListener(DeviceAudioPicker deviceAudioPicker) {
        this.picker = deviceAudioPicker;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        DeviceAudioPicker deviceAudioPicker = this.picker;
        // Preparing can finish after the picker has gone, and this branch keeps that late callback
        // from starting playback. Any error from stop or reset is logged at level 3 and swallowed.
        if (!FragmentUtils.isAlive(deviceAudioPicker)) {
            try {
                deviceAudioPicker.mediaPlayer.stop();
                deviceAudioPicker.mediaPlayer.reset();
                return;
            } catch (Throwable th) {
                AppLogger.logThrowable(3, th);
                return;
            }
        }
        // The controller is enabled before it is shown, and each step checks the field for null on
        // its own.
        mediaPlayer.start();
        MediaController controller = deviceAudioPicker.audioController;
        if (controller != null) {
            controller.setEnabled(true);
        }
        MediaController controller2 = deviceAudioPicker.audioController;
        if (controller2 != null) {
            controller2.show();
        }
    }
}
