/*
 * Configures the media picker for audio. The flow starts as AUDIO, which the argMediaPickingFlow
 * intent extra can replace in the base onCreate. Two pages are added: device audio under the
 * gallery title and the media source picker under the more title. Each page fragment also receives
 * the intent's argDisableOnlineOptions flag, which is false when the extra is absent.
 */
package com.dorderio.app.activity;

import android.view.View;

import app.core.FragmentUtils;

import app.display.ScreenProvider;

import com.dorderio.app.Screen;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AudioPickerActivity extends MediaPickerActivity {
    public AudioPickerActivity() {
        // The field has no initializer, so this value holds until MediaPickerActivity.onCreate
        // reads the intent extra.
        this.pickingFlow = MediaPickingFlow.AUDIO;
    }

    public MediaPickingFlow pickingFlow;

    @Override
    public MediaPickingFlow getPickingFlow() {
        return pickingFlow;
    }

    @Override
    public void setPickingFlow(MediaPickingFlow pickingFlow) {
        this.pickingFlow = pickingFlow;
    }

    @Override
    public void addPages() {
        // Each page is tagged with its audioPicker test key.
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.DEVICE_AUDIO_PICKER, R.string.gallery, 0, 0, audioPicker.button.gallery.INSTANCE.getKey(), -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, audioPicker.button.more.INSTANCE.getKey(), -1);
    }

    @Override
    public void setPageFragment(int position, ScreenProvider item, ScreenFragment fragment) {
        // The super call first puts the picking flow name and item name into the fragment's
        // arguments; the online-options flag is then added alongside them.
        super.setPageFragment(position, item, fragment);

        // Pass on to the page whether online options are disabled
        FragmentUtils.args(fragment).putBoolean("argDisableOnlineOptions", getIntent().getBooleanExtra("argDisableOnlineOptions", false));
    }

    /**
     * This separate cache is the one used by this class's findViewCached, so every inherited
     * getter that calls findViewCached reads from it.
     */
    public Map<Integer, View> viewCache3 = new LinkedHashMap<>();

    @Override
    public View findViewCached(int id) {
        Map<Integer, View> viewCache = this.viewCache3;
        View v = viewCache.get(id);

        // Only views that are found get cached, so an id with no view is looked up again on each
        // call.
        if (v == null) {
            v = findViewById(id);

            if (v != null)
                viewCache.put(id, v);
        }

        return v;
    }
}
