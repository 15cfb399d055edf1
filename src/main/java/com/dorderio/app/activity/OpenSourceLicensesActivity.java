/*
 * Hosts the open-source licenses screen in a container, titled from the ABOUT_LIBRARIES_TITLE
 * intent extra, and passes every intent extra on to that screen as its arguments.
 */
package com.dorderio.app.activity;

import android.os.Bundle;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;

import java.util.LinkedHashMap;

public final class OpenSourceLicensesActivity extends ContainerActivity {
    public OpenSourceLicensesActivity() {
        new LinkedHashMap<>();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getIntent().getStringExtra("ABOUT_LIBRARIES_TITLE"));
        ScreenFragment screenFragment = Screen.OPEN_SOURCE_LICENSES.create();
        screenFragment.setArguments(getIntent().getExtras());
        // With no current screen there is no transition and the last flag is false; otherwise the
        // OPEN transition is used and the flag is true.
        replaceScreen(screenFragment, getCurrentScreen2() == null ? null : com.dorderio.core.fragment.Transition.OPEN, getCurrentScreen2() != null);
    }
}
