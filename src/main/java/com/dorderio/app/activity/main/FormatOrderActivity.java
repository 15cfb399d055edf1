/*
 * Supplies the views of a format-creation form to FormatCreatorView, whose FormatCreatorImpl
 * helpers do the form setup and save the selected unit. Workspace and team users get the
 * superclass layout and skip all form and bottom-sheet setup. Other users get
 * activity_format_order, whose bottom sheet starts collapsed at a fixed peek height and hides the
 * keyboard once it settles. onCreate finishes the activity when there are no cached formats or no
 * teams. Otherwise it shows the FORMAT_ORDER screen on a fresh start. Views come from
 * findCachedViewById, which remembers each lookup.
 */
package com.dorderio.app.activity.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Cache;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.widget.MaterialButtonToggleGroupWithoutCorners;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;


import java.util.LinkedHashMap;
import java.util.Map;

import app.display.ResourceHelper;
import com.dorderio.core.fragment.Transition;

public final class FormatOrderActivity extends ContainerActivity implements FormatCreatorView {
    /**
     * Id-to-view cache filled by findCachedViewById. Null results are not stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<Integer, View>();

    public static final int initialFlag = 0;

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public final EditText nameField() {
        // Returns null when the current layout has no etName, and isCustomFormat depends on that.
        return (TextInputEditText) findCachedViewById(R.id.etName);
    }

    @Override
    public final EditText widthField() {
        return (TextInputEditText) findCachedViewById(R.id.etWidth);
    }

    @Override
    public final EditText heightField() {
        return (TextInputEditText) findCachedViewById(R.id.etHeight);
    }

    @Override
    public final MaterialButtonToggleGroup unitToggleGroup() {
        return (MaterialButtonToggleGroupWithoutCorners) findCachedViewById(R.id.rgUnit);
    }

    @Override
    public final View createButton() {
        return (Button) findCachedViewById(R.id.bCreate);
    }

    @Override
    public final EditText paperSizeDropDown() {
        return (TextInputEditText) findCachedViewById(R.id.etStandardSize);
    }

    @Override
    public final int getLayoutId() {
        // Workspace and team users get the container's own layout. Everyone else gets the form
        // layout.
        return (UsageKt.isWorkspaceUser() || UsageKt.isTeamUser()) ? super.getLayoutId() : R.layout.activity_format_order;
    }

    @Override
    public final void onRestoreState(Bundle bundle) {
        // Returns early for the same users that getLayoutId sends to the superclass layout, so no
        // bottom sheet or form setup runs for them.
        if (UsageKt.isWorkspaceUser() || UsageKt.isTeamUser())
            return;

        final BottomSheetBehavior from = BottomSheetBehavior.from((LinearLayout) findCachedViewById(R.id.bottomSheet));
        from.setPeekHeight(ResourceHelper.getDimenPixelSize(R.dimen.custom_size_box_peek));
        // 4 is BottomSheetBehavior.STATE_COLLAPSED, so the sheet opens showing only the peek
        // height set above.
        from.setState(4);
        from.addBottomSheetCallback(new BottomSheetStateCallback());
        ((RelativeLayout) findCachedViewById(R.id.bottomSheetPeek)).setOnClickListener(new ActivityClickListener(from, 1));

        // Runs after the sheet is configured and receives the restored state bundle.
        FormatCreatorView.FormatCreatorImpl.setup(this, bundle);
    }

    @Override
    public final Fragment getFragment() {
        return null;
    }

    @Override
    public final boolean isCustomFormat() {
        // True only when the layout in use contains the etName view.
        return nameField() != null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.my_formats);
        // Finishes when either cache is empty. onCreate still returns normally after finish is
        // called.
        if (Cache.INSTANCE.getFormats().isEmpty() || Cache.teams.isEmpty()) {
            finish();
        } else if (bundle == null) {
            // Only when there is no saved state. The transition is OPEN, and the last flag is
            // true, only when a screen is already showing.
            replaceScreen(Screen.FORMAT_ORDER, getCurrentScreen() == null ? null : Transition.OPEN, getCurrentScreen() != null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "outState");
        super.onSaveInstanceState(bundle);
        // Adds the selected unit to the outgoing state bundle through the shared helper, after the
        // superclass has written its own state.
        FormatCreatorView.FormatCreatorImpl.saveUnit(this, bundle);
    }

    /**
     * Reacts to bottom sheet movements for the activity's sheet. It is registered only in
     * onRestoreState for non-workspace, non-team users.
     */
    public final class BottomSheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
        BottomSheetStateCallback() {
            super();
        }

        @Override
        public void onSlide(View view, float v) {
            // Sliding does nothing beyond the null check.
            Intrinsics.checkNotNullParameter(view, "bottomSheet");
        }

        @Override
        public void onStateChanged(View view, int i) {
            Intrinsics.checkNotNullParameter(view, "bottomSheet");
            // Dragging, settling and hidden states leave the keyboard as it is.
            if (i == BottomSheetBehavior.STATE_EXPANDED || i == BottomSheetBehavior.STATE_COLLAPSED) {
                // Hide the keyboard once the sheet has settled
                ResourceHelper.hideKeyboardForContext(FormatOrderActivity.this);
            }
        }
    }

    /**
     * Returns the cached view for the id, or looks it up and caches it if found. A missing view
     * returns null and is not cached.
     */
    public View findCachedViewById(int i) {
        View view = viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            if (view != null) {
                viewCache.put(Integer.valueOf(i), view);
            } else
                view = null;
        }
        return view;
    }
}
