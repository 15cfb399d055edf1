/*
 * Shows the schedule-post screen that invites the user to upgrade. The upgrade button is wired up
 * in onRestoreState, and its description changes when Pinterest scheduling is enabled. When
 * request 1122 returns, its result code becomes this activity's result and the screen closes.
 * Views are looked up through a per-activity cache keyed by id.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.test.myPosts;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.view.Button;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UnlockSchedulerActivity extends ToolbarActivity {
    public static final int NOT_SET = 0;
    public Map<Integer, View> viewCache;

    public UnlockSchedulerActivity() {
        viewCache = new LinkedHashMap<>();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_unlock_scheduler;
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        // The upgrade button is registered with myPosts.button.startAFreeTrial before it gets its
        // click listener below.
        myPosts.button.startAFreeTrial.INSTANCE.set((Button) findCachedViewById(R.id.bUpgrade));
        if (App.PINTEREST.isSchedulingEnabled()) {
            TextView tvDescription = (com.dorderio.core.view.TextView) findCachedViewById(R.id.tvDescription);
            Intrinsics.checkNotNullExpressionValue(tvDescription, "tvDescription");
            // The Pinterest scheduling flag is the only thing that swaps in the longer
            // description. Otherwise the layout's own text stays.
            tvDescription.setText(R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc);
        }
        ((Button) findCachedViewById(R.id.bUpgrade)).setOnClickListener(new ToolbarClickListener(this, 4));
    }

    @Override
    public void onActivityResult(int i4, int i5, Intent intent) {
        super.onActivityResult(i4, i5, intent);
        // Only request 1122 is handled. Its result code is passed straight through to this
        // activity's caller before finishing.
        if (i4 == 1122) {
            setResult(i5);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.schedule_post);
    }

    public View findCachedViewById(int i4) {
        // As in the photo picker, only non-null lookups are cached, and the cache lives as long as
        // the activity.
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(i4));
        if (view == null) {
            View findViewById = findViewById(i4);
            if (findViewById != null) {
                map.put(Integer.valueOf(i4), findViewById);
                return findViewById;
            }
            return null;
        }
        return view;
    }
}
