/*
 * Hosts the web screen fragment full-screen with a transparent toolbar and no title, passing the
 * activity's intent extras through as the fragment's arguments.
 */
package com.dorderio.app.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;

import app.display.ResourceHelper;

import app.core.FragmentUtils;

import java.util.LinkedHashMap;

public class WebContainerActivity extends ContainerActivity {
    public WebContainerActivity() {
        new LinkedHashMap();
    }

    @Override 
    public int getThemeColor() {
        // -16777216 is 0xFF000000, opaque black in ARGB.
        return -16777216;
    }

    @Override 
    public ToolbarMode getToolbarMode() {
        return ToolbarMode.TRANSPARENT_TOOLBAR;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(null);
        // Prefers the app bar layout and falls back to the toolbar. Padding is applied only if one
        // of them exists.
        ViewGroup viewGroup = this.appBarLayout;
        if (viewGroup == null) {
            viewGroup = this.toolbar;
        }
        if (viewGroup != null) {
            ResourceHelper.applyHorizontalInsetPadding(viewGroup, true);
        }
        // Only on a fresh start, so the screen is not added again when saved state exists.
        if (bundle == null) {
            ScreenFragment create = Screen.WEB.create();
            FragmentUtils.withArguments(create, getIntent().getExtras());
            // The OPEN transition and the true flag are used only when a screen is already shown.
            replaceScreen(create, getCurrentScreen2() == null ? null : com.dorderio.core.fragment.Transition.OPEN, getCurrentScreen2() != null);
        }
    }
}
