/*
 * Search container activity with the activity_guest layout that shows the CREATE screen on a fresh
 * start.
 */
package com.dorderio.app.activity.main;

import android.os.Bundle;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.activity.SearchContainerActivity;
import com.dorderio.invitations.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.LinkedHashMap;

import app.display.ResourceHelper;
import com.dorderio.core.fragment.Transition;

public final class GuestActivity extends SearchContainerActivity {

    public GuestActivity() {
        super();
        new LinkedHashMap<>();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_guest;
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        // Pads the app bar for horizontal insets when the layout provides one.
        AppBarLayout appBarLayout = this.appBarLayout;
        if (appBarLayout != null) {
            ResourceHelper.applyHorizontalInsetPadding(appBarLayout, false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only without saved state. OPEN is used, and the last flag set, only when a screen
        // already exists.
        if (bundle == null) {
            replaceScreen(Screen.CREATE, getCurrentScreen() == null ? null : Transition.OPEN, getCurrentScreen() != null);
        }
    }

    @Override
    public boolean isCurrentScreenReady() {
        // Always reports the current screen as not ready.
        return false;
    }
}
