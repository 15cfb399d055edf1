/*
 * Runs the setup dialog step that tells the user how many premium templates they have unlocked and
 * offers the next incentive. On a fresh start it asks UtilsKt.fetchCredit for the credit through a
 * SetupTemplatesUnlockedCreditCallback. On a restore it reads the stored "prefsKeyCredit"
 * preference and calls showCredits directly. showCredits fills the credit panel or dismisses the
 * dialog. showConnectionError and retryFetchCredit switch between the error state and the progress
 * state. All views are reached through getCachedView.
 */
package com.dorderio.app.fragments.tour;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.ClickDispatcher;
import com.dorderio.app.fragments.ViewClickDispatcher;
import com.dorderio.app.model.Incentive;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import app.core.AppLogger;
import app.core.FragmentUtils;
import app.display.PreferencesKt;
import app.display.ResourceHelper;
import app.listeners.ActionClickListener;
import app.onboarding.SetupDialog;
import app.onboarding.SetupDialogFragment;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SetupTemplatesUnlocked extends SetupDialogFragment {
    public static final int DEFAULT_INDEX = 0;

    public final DialogScreen dialogScreen = DialogScreen.SETUP_TEMPLATES_UNLOCKED;

    @Override
    public DialogScreen getScreen() {
        return this.dialogScreen;
    }

    public boolean shownOnStart;

    public void setShownOnStart(boolean shown) {
        this.shownOnStart = shown;
    }

    public boolean isShownOnStart() {
        return this.shownOnStart;
    }

    public static final int REQUEST_CODE_NONE = 0;

    public static final int NONE = 0;

    /**
     * Maps view ids to views found in the current view hierarchy. onDestroyView and clearViews
     * empty it so that a recreated view is never served views from the old one.
     */
    public Map<Integer, View> cachedViews = new LinkedHashMap();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.cachedViews.clear();
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        SetupDialog.SetupDialogHelper.initViews(this);

        // A restored fragment does not fetch again. It shows the credit value kept in the default
        // preferences.
        if (savedInstanceState != null)
            showCredits(PreferencesKt.getInt(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyCredit"));
        else {
            final FragmentActivity activity = getActivity();

            // With no activity attached nothing is fetched, so the fragment stays in whatever
            // state initViews left it in.
            if (activity != null) {
                UtilsKt.fetchCredit(activity, new SetupTemplatesUnlockedCreditCallback(this));
            }
        }

        getCachedView(R.id.bRefresh).setOnClickListener(new ViewClickDispatcher(this, 28));
    }

    // Looks a view up once and keeps it for later calls
    public View getCachedView(int id) {
        // Returns null when the fragment has no root view or the id is not in it. A miss is not
        // cached, so a later call looks again.
        View view = this.cachedViews.get(id);

        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null)
                    this.cachedViews.put(id, view);
                else
                    return null;
            } else return null;
        }

        return view;
    }

    @Override
    public void clearViews() {
        this.cachedViews.clear();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_setup_templates_unlocked;
    }

    /**
     * Takes the fragment as an explicit argument. It shows progress (0 is View.VISIBLE), hides the
     * error text and refresh button (8 is View.GONE), then starts a new fetch with a fresh
     * callback.
     */
    public static void retryFetchCredit(SetupTemplatesUnlocked this$0, View it) {
        this$0.setProgress(0);
        ((TextView) this$0.getCachedView(R.id.tvError)).setVisibility(8);
        this$0.getCachedView(R.id.bRefresh).setVisibility(8);
        final FragmentActivity activity = this$0.getActivity();
        if (activity != null) {
            UtilsKt.fetchCredit(activity, new SetupTemplatesUnlockedCreditCallback(this$0));
        }
    }

    /**
     * Dismisses only when credit is 0 and Incentive.Companion.findNext returns null. Any nonzero
     * credit, even a negative one, or any pending incentive keeps the dialog and fills the credit
     * panel.
     */
    public final void showCredits(int credit) {
        Incentive currentIncentive = Incentive.Companion.findNext();
        if (credit != 0 || currentIncentive != null) {

            // When FragmentUtils.isActive reports false, it returns without touching views and
            // without dismissing.
            if (!FragmentUtils.isActive(this)) return;

            // With credit 3 and a next incentive of SETUP, SETUP_START or SETUP_FINISH, the text
            // is the single plural with 3 and the first name. With any other incentive, or none,
            // it is the thanks string, a space, then the plural with 3.
            if (credit > 0) {
                String firstName = UsageKt.getUserFirstName();
                ((TextView) getCachedView(R.id.tvCredit)).setText(EnumSet.of(Incentive.SETUP, Incentive.SETUP_START, Incentive.SETUP_FINISH).contains(currentIncentive) ? ResourceHelper.getQuantityStringWithArgs(R.plurals.p_s2_weve_unlocked_d1_premium_templates_for_you, credit, firstName) : ResourceHelper.getStringWithArgs(R.string.s_thanks_for_setting_up_your_account, firstName) + " " + (ResourceHelper.getQuantityStringWithArgs(R.plurals.p_weve_unlocked_d_premium_templates_for_you, credit)));
            } else {
                // No positive credit: the credit text and close button are hidden, and the skip
                // button is shown and wired to a ClickDispatcher.
                getCachedView(R.id.tvCredit).setVisibility(8);
                getCachedView(R.id.bClose).setVisibility(8);
                Button button = (Button) getCachedView(R.id.bSkip);
                button.setVisibility(0);
                button.setOnClickListener(new ClickDispatcher(this, 28));
            }

            // The offer text uses the incentive's reward as the plural count. The button gets the
            // incentive's action text and a listener bound to that incentive.
            if (currentIncentive != null) {
                ((TextView) getCachedView(R.id.tvMoreCredit)).setText(ResourceHelper.getQuantityStringWithArgs(R.plurals.p_want_to_get_another_d_premium_templates_q, currentIncentive.getReward()));
                Button button = (Button) getCachedView(R.id.bMoreCredit);
                button.setText(currentIncentive.getActionTextId());
                button.setOnClickListener(new ActionClickListener(this, currentIncentive, 1));
            } else {
                getCachedView(R.id.tvMoreCredit).setVisibility(8);
                getCachedView(R.id.bMoreCredit).setVisibility(8);
            }

            // The progress panel is swapped for the credit panel only after every text and button
            // above is set.
            getCachedView(R.id.llProgress).setVisibility(8);
            getCachedView(R.id.llCredit).setVisibility(0);
        } else dismiss();
    }

    /**
     * Hides progress and shows the error text and refresh button. The message is terrible_failure
     * when AppLogger.isOnline reports a connection, otherwise please_check_your_connection.
     */
    public static final void showConnectionError(SetupTemplatesUnlocked fragment) {
        fragment.setProgress(8);
        ((TextView) fragment.getCachedView(R.id.tvError)).setVisibility(0);
        fragment.getCachedView(R.id.bRefresh).setVisibility(0);
        ((TextView) fragment.getCachedView(R.id.tvError)).setText(AppLogger.isOnline(fragment.getActivity()) ? R.string.terrible_failure : R.string.please_check_your_connection);
    }
}
