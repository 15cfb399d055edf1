package com.dorderio.app.fragments.editor;

import android.widget.MediaController;

import androidx.fragment.app.FragmentActivity;

/**
 * Ignores the requested timeout, so the audio controls stay until hideMediaController hides them.
 */
public final class PersistentMediaController extends MediaController {
    public PersistentMediaController(FragmentActivity activity) {
        super(activity);
    }

    // A timeout of 0 keeps the controller visible until it is hidden explicitly
    @Override
    public void show(int timeout) {
        super.show(0);
    }
}
