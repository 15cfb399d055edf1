/*
 * Hosts the page-order screen for a project passed as JSON in the "argProject" extra. The activity
 * title comes from that project. Every intent extra is forwarded as arguments to the screen
 * fragment, which is created only on a fresh start. The menu's fullscreen item is handed to
 * pageOrder.button.fullscreen once the options menu is built.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.fragments.ProjectTypeToken;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.test.pageOrder;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.android.material.appbar.AppBarLayout;

import app.core.AppLogger;

import java.util.LinkedHashMap;

import app.display.ResourceHelper;
import com.dorderio.core.fragment.Transition;

public final class PageOrderActivity extends ContainerActivity {

    public PageOrderActivity() {
        super();
        new LinkedHashMap<>();
    }

    @Override
    public final int getMenuId() {
        return R.menu.fullscreen;
    }

    @Override
    public final boolean isCurrentScreenReady() {
        // Always reports the current screen as not ready.
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppLogger.logInfo("PageOrder onCreate");
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        Bundle extras = intent.getExtras();
        // No extras or no decodable project gives null, which leaves the title null.
        Project project = (Project) (extras != null ? HelpersKt.fromJson(extras, "argProject", new ProjectTypeToken()) : null);
        setTitle(project != null ? project.getTitle() : null);
        AppBarLayout appBarLayout = this.appBarLayout;
        if (appBarLayout != null) {
            ResourceHelper.applyHorizontalInsetPadding(appBarLayout, true);
        }

        // The fragment is created here rather than through the screen enum alone so that it
        // receives all intent extras as its arguments. This happens only when there is no saved
        // state.
        if (bundle == null) {
            ScreenFragment s = Screen.PAGE_ORDER.create();
            s.setArguments(getIntent().getExtras());
            replaceScreen(s, getCurrentScreen() == null ? null : Transition.OPEN, getCurrentScreen() != null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        boolean result = super.onCreateOptionsMenu(menu);
        // findItem gives null when the menu has no fullscreen item, and that value is passed on
        // unchanged. The superclass result is returned unchanged.
        pageOrder.button.fullscreen.INSTANCE.set(menu.findItem(R.id.fullscreen));
        return result;
    }
}
