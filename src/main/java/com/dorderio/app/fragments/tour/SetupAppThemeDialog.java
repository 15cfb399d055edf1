/*
 * Setup step that lets the user pick a light, dark or system interface theme and saves the choice
 * to the user's account. initContent preselects a radio button from the stored theme preference,
 * and after the alert is shown the positive button gets a replacement listener. submit maps the
 * checked button to a theme code and name, shows progress and sends default_ui through
 * updateUserDetails along with result and success handlers. The page indicator always marks this
 * step as the last one.
 */
package com.dorderio.app.fragments.tour;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.ClickDispatcher;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import app.callbacks.DialogListeners;
import app.display.Preferences;
import app.display.ResourceHelper;
import app.callbacks2.AppConfig;
import app.onboarding.DialogButtonListener;
import app.onboarding.SetupDialogFragment;
import app.onboarding.SetupDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

public final class SetupAppThemeDialog extends SetupDialogFragment {
    /** Read by the dialogs' shared button listener, NoOpDialogClickListener. */
    public static final int CLASS_ID = 0;

    /**
     * Theme code read from preferences in initContent: 1 light, 2 dark, anything else system, with
     * -1 when nothing is stored.
     */
    public int selectedTheme;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    public final DialogScreen screen = DialogScreen.SETUP_APP_THEME;

    public static void submit(SetupAppThemeDialog dialog, View view) {
        int theme;
        // Codes: dark 2, light 1, any other checked id or none at all -1; the name follows the
        // same mapping, so -1 is sent as system.
        switch (((RadioGroup) dialog.findCachedViewById(R.id.rgTheme)).getCheckedRadioButtonId()) {
            case R.id.rbThemeDark:
                theme = 2;
                break;
            case R.id.rbThemeLight:
                theme = 1;
                break;
            default:
                theme = -1;
                break;
        }
        String themeName;
        if (theme != 1) {
            if (theme != 2) {
                themeName = "system";
            } else {
                themeName = "dark";
            }
        } else {
            themeName = "light";
        }
        // Visibility 0 is View.VISIBLE; a missing progress view counts as idle.
        View progress = dialog.findCachedViewById(R.id.progressMain);
        // Ignore clicks while a request is in progress
        if (!(progress != null && progress.getVisibility() == 0)) {
            // Showing progress first makes any further click fail the visibility check above.
            dialog.setProgress(0);
            Activity activity = dialog.getActivity();
            Context context = activity != null ? activity.getApplicationContext() : null;
            if (context != null) {
                // Only the default_ui pair is sent and the remaining parameters are passed as
                // null; the code and name also go to the success handler.
                UtilsKt.updateUserDetails(context, new Pair[]{new Pair<>("default_ui", themeName)}, null, null, null, null, null,
                        new SetupAppThemeResultHandler(dialog), new SetupAppThemeSuccessHandler(theme, themeName, dialog, context));
            }
        }
    }

    @Override
    public int getIndicatorCount() {
        // In both branches the selected index is count minus one: with three tabs the count is 4
        // and the index 3, otherwise 4 and 3, so this step is always the last indicator.
        return UsageKt.isLogoEditorWithoutFlag() ? AppConfig.INSTANCE.tabs().size() + 1 : 4;
    }

    @Override
    public int getSelectedIndex() {
        return UsageKt.isLogoEditorWithoutFlag() ? AppConfig.INSTANCE.tabs().size() : 3;
    }

    @Override
    public DialogScreen getScreen() {
        return screen;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    @Override
    public void configureAlert(AlertDialog.Builder db) {
        db.setPositiveButton(R.string.done, DialogListeners.DONE);
        db.setNegativeButton(R.string.back, new DialogButtonListener(this, 1));
    }

    @Override
    public void initContent(Bundle bundle) {
        SetupDialog.SetupDialogHelper.initViews(this);
        ((TextView) findCachedViewById(R.id.tvTitle))
                .setText(ResourceHelper.format(R.string.thanks_s1_to_finish_setting_up_lets_make_s2_easy_on_your_eyes,
                UsageKt.userFirstName(), AppConfig.INSTANCE.appName()));
        // The preference holds a string; parseInt throws NumberFormatException if it is not an
        // integer.
        selectedTheme = Integer.parseInt(app.display.PreferencesKt.getStringRes(Preferences.defaultPrefs(null, 1), R.string.prefsKeyTheme, "-1"));
        RadioGroup group = (RadioGroup) findCachedViewById(R.id.rgTheme);
        int theme = selectedTheme;
        // Mirrors the mapping in submit: 1 light, 2 dark, anything else system.
        group.check(theme != 1
                ? theme != 2 ? R.id.rbThemeSystem : R.id.rbThemeDark
                : R.id.rbThemeLight);
    }

    @Override
    public void onShowAlertDialog(AlertDialog d) {
        super.onShowAlertDialog(d);
        // -1 is DialogInterface.BUTTON_POSITIVE; replacing its view listener after show bypasses
        // the alert's automatic dismiss for that button.
        d.getButton(-1).setOnClickListener(new ClickDispatcher(this, 24));
    }

    /**
     * Memoised lookup: only found views are cached, and the result is null when there is no root
     * or no match, which is retried on the next call.
     */
    public View findCachedViewById(int id) {
        Map<Integer, View> map = viewCache;
        View view = map.get(id);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    map.put(id, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public void clearViews() {
        viewCache.clear();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_setup_app_theme;
    }
}
