/*
 * Star-rating dialog fragment that records the user's answer, marks the prompt as done and routes
 * the user by score. initContent looks up five star views (b1 to b5), registers them with test
 * keys and attaches click listeners, while configureAlert falls back to yes/no alert buttons when
 * no first star is found. submit is the common exit: it logs analytics, sets the do-not-show
 * preference, dismisses the dialog, then shows a review request, an improvement-suggestions picker
 * or a thank-you toast. Repeated view lookups go through findCachedViewById, whose cache is
 * dropped together with the view hierarchy.
 */
package com.dorderio.app.fragments.tour;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.rateApp;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.core.view.ImageView;
import com.dorderio.invitations.R;
import com.onesignal.OneSignal;

import org.jetbrains.anko.AlertBuilder;
import app.callbacks.PositiveButtonListener;
import app.display.Preferences;
import app.display.ResourceHelper;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import app.callbacks2.Analytics;
import app.callbacks2.AppConfig;
import app.callbacks2.OneSignalTagUpdater;
import app.onboarding.ButtonClickListener;
import app.onboarding.DialogButtonListener;
import app.onboarding.RateClickListener;
import app.onboarding.ViewClickListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import okhttp3.OkHttpClient;

public final class RateAppDialog extends DialogScreenFragment {
    /**
     * True only when the arguments bundle holds argAddScreenshot set to true; false when there are
     * no arguments.
     */
    public boolean addScreenshot;
    /**
     * Memo of views already found by id under the current root view; cleared in onDestroyView so
     * views of a destroyed hierarchy are never handed out.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    public final String screenTitle = "Rate App";

    /**
     * Submits a rating. Bit 1 of {@code defaults} resets {@code rating} to 0,
     * bit 2 derives {@code loved} from the rating.
     */
    public static void submit(RateAppDialog dialog, int rating, boolean loved, int defaults) {
        // The flags apply in this order, so with defaults = 3 the rating first becomes 0 and loved
        // is then derived from 0, giving false.
        if ((defaults & 1) != 0) {
            rating = 0;
        }
        if ((defaults & 2) != 0) {
            loved = rating >= 5;
        }
        // Without an attached activity nothing is logged, stored or dismissed.
        FragmentActivity activity = dialog.getActivity();
        if (activity != null) {
            // A positive rating is logged with its star count; rating 0 stands for a yes/no answer
            // and is logged as love or hate instead.
            if (rating > 0) {
                Pair[] pairs = new Pair[2];
                pairs[0] = new Pair<>("app", "dorderioInvt");
                pairs[1] = new Pair<>("stars", String.valueOf(rating));
                Analytics.logEvent("rating", kotlin.collections.MapsKt.mapOf(pairs));
            } else {
                Analytics.logEvent(loved ? "Love app" : "Hate app",
                        MapsKt.mapOf(new Pair<>("app", "dorderioInvt")));
            }
            // Stored before the branches below, so the prompt is marked as answered whichever path
            // follows.
            Preferences.putBoolean(UsageKt.prefs(), "prefsKeyDoNotShowRating", true);
            OkHttpClient client = UtilsKt.httpClient;
            OneSignal.getTags(OneSignalTagUpdater.INSTANCE);
            dialog.dismiss();
            // Branch order, traced: loved wins first; otherwise ratings 0 to 3 get the suggestions
            // picker and 4 or more only a thank-you toast, so a rating of 4 without loved just
            // thanks the user.
            if (loved) {
                ToasterKt.toast(activity, R.string.great_let_other_people_know_of_your_opinion);
                UtilsKt.requestReview(activity);
            } else if (rating < 4) {
                // Ask what should be improved
                List<Integer> suggestions = CollectionsKt.listOf(new Integer[]{R.string.make_it_easier_to_use, R.string.make_it_faster,
                        R.string.add_more_content, R.string.fix_crashes_or_errors, R.string.other});
                // The follow-up dialog is built here but not shown; it is handed to the selection
                // listener together with the suggestion ids and this dialog.
                AlertBuilder<AlertDialog> performanceDialog = AppCompatDialogsKt.createAlertCompatWithMessage(activity,
                        ResourceHelper.format(R.string.s_depends_on_your_internet_connection_and_device_speed_etc, AppConfig.INSTANCE.appName()),
                        ResourceHelper.string(R.string.thank_you_for_giving_us_feedback), (kotlin.jvm.functions.Function1) RateAppPerformanceDialog.INSTANCE);
                TestKey key = rateApp.suggestionList.INSTANCE;
                String title = ResourceHelper.string(R.string.oh_no_how_can_we_make_the_app_better_q);
                // Labels are resolved in the same order as suggestions, so a picked position
                // indexes straight back into the id list.
                ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(suggestions, 10));
                for (Integer suggestion : suggestions) {
                    labels.add(ResourceHelper.string(suggestion.intValue()));
                }
                AlertBuilder<AlertDialog> suggestionsDialog = AppCompatDialogsKt.selector(activity, title, labels,
                        new RateAppOptionSelected(suggestions, activity, performanceDialog, dialog));
                // Stays null when showCompat returns no dialog, in which case the test key is set
                // to null.
                View listView = null;
                AppCompatDialog shownDialog = AppCompatDialogsKt.showCompat(suggestionsDialog);
                if (shownDialog != null) {
                    listView = shownDialog.findViewById(com.facebook.R.id.select_dialog_listview);
                }
                key.set(listView);
            } else {
                ToasterKt.toast(activity, R.string.thank_you_for_giving_us_feedback);
            }
        }
    }

    @Override
    public String getScreenName() {
        return screenTitle;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        addScreenshot = arguments != null && arguments.getBoolean("argAddScreenshot");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    @Override
    public void configureAlert(AlertDialog.Builder db) {
        // With no content view yet, firstStar is also null, so the yes/no buttons are added in
        // that case as well.
        View root = getView();
        View firstStar = root != null ? root.findViewById(R.id.b1) : null;
        // Layouts without star buttons get plain yes / no buttons
        if (firstStar == null) {
            db.setPositiveButton(R.string.yes, new PositiveButtonListener(this, 1));
            db.setNeutralButton(R.string.no, new DialogButtonListener(this, 0));
        }
    }

    @Override
    public void initContent(Bundle bundle) {
        // Each star is looked up directly instead of through the cache, and any of them may be
        // null in a layout without that id.
        View root = getView();
        View star1 = root != null ? root.findViewById(R.id.b1) : null;
        root = getView();
        View star2 = root != null ? root.findViewById(R.id.b2) : null;
        root = getView();
        View star3 = root != null ? root.findViewById(R.id.b3) : null;
        root = getView();
        View star4 = root != null ? root.findViewById(R.id.b4) : null;
        root = getView();
        View star5 = root != null ? root.findViewById(R.id.b5) : null;
        // Test keys receive the star views even when they are null.
        TestKey closeKey = rateApp.button.close.INSTANCE;
        int closeId = R.id.bClose;
        closeKey.set((ImageView) findCachedViewById(closeId));
        rateApp.button.rate1.INSTANCE.set(star1);
        rateApp.button.rate2.INSTANCE.set(star2);
        rateApp.button.rate3.INSTANCE.set(star3);
        rateApp.button.rate4.INSTANCE.set(star4);
        rateApp.button.rate5.INSTANCE.set(star5);
        // The title is rewritten only for the layout that has star buttons.
        if (star1 != null) {
            TextView title = (com.dorderio.core.view.TextView) findCachedViewById(R.id.tvTitle);
            if (title != null) {
                title.setText(ResourceHelper.format(R.string.do_you_like_s_q, AppConfig.INSTANCE.appName()));
            }
        }
        ((ImageView) findCachedViewById(closeId)).setOnClickListener(new ViewClickListener(this, 0));
        // Each star present gets a listener built from this fragment and an index; missing stars
        // are skipped.
        if (star1 != null) {
            star1.setOnClickListener(new ButtonClickListener(this, 0));
        }
        if (star2 != null) {
            star2.setOnClickListener(new RateClickListener(this, 0));
        }
        if (star3 != null) {
            star3.setOnClickListener(new ViewClickListener(this, 1));
        }
        if (star4 != null) {
            star4.setOnClickListener(new ButtonClickListener(this, 1));
        }
        if (star5 != null) {
            star5.setOnClickListener(new RateClickListener(this, 1));
        }
    }

    /**
     * Returns the cached view for id, otherwise searches the current root and caches only a hit;
     * misses are not cached, so a later call tries again, and the result is null when there is no
     * root or no match.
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

    /**
     * Drops every cached view, so the next lookups search the root view again.
     */
    public void clearFindViewByIdCache() {
        viewCache.clear();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_rate_app;
    }
}
