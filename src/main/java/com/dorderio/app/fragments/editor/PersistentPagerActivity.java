/*
 * Stores each subclass's selected tab in preferences under "prefsKeyLastTabFor_" plus its screen
 * key, and opens on that tab next time. It also logs an analytics event when the tab actually
 * changes.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.PagerActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.util.HelpersKt;

import app.display.PreferencesKt;

import com.dorderio.core.util.StringFormatter;

import app.callbacks2.Analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PersistentPagerActivity extends PagerActivity {
    public int lastTabIndex = app.display.ScreenProvider.DEFAULT_TAB;
    public Map<Integer, View> viewsById = new LinkedHashMap();

    public abstract String getScreenKey();

    @Override
    public int getInitialPage() {
        // With no stored value, the larger of the restored tab and the default is used, e.g.
        // restoreTabSelection(2) with a default of 0 opens tab 2.
        return UsageKt.getPrefs().getInt("prefsKeyLastTabFor_" + getScreenKey(), Math.max(this.lastTabIndex, getDefaultTab()));
    }

    public int getDefaultTab() {
        return 0;
    }

    @Override
    public void onPageSelected(int newPage) {
        // Compared with currentPage as it stands on entry; reselecting the same page logs nothing
        // but is still saved.
        if (newPage != this.currentPage) {
            Analytics.logEvent("Switched " + getScreenKey() + " tab", (Map) StringFormatter.mapOf("tab", HelpersKt.toLowerCaseUs(getPageItems().get(newPage).getName())));
        }
        Pager.DefaultImpls.onPageSelected(this, newPage);
        PreferencesKt.putInt2(UsageKt.getPrefs(), "prefsKeyLastTabFor_" + getScreenKey(), newPage);
    }

    @Override
    public void restoreTabSelection(int tabIndex) {
        this.lastTabIndex = tabIndex;
    }

    public View findViewByIdCached(int id) {
        View view = this.viewsById.get(Integer.valueOf(id));
        // Misses are not cached, so a view added later is still found.
        if (view == null && (view = findViewById(id)) != null) {
            this.viewsById.put(Integer.valueOf(id), view);
        }
        return view;
    }
}
