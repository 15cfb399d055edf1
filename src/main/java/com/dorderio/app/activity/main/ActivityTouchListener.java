/*
 * Opens a selection dialog when a view is touched. The kind given at construction picks the case:
 * kind 0 lets the user pick a state or region for an order's print address, and any other kind
 * opens the board picker for one social account. Both cases act only when the finger lifts, and
 * return true then.
 */
package com.dorderio.app.activity.main;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.invitations.R;
import com.google.android.material.textfield.TextInputLayout;


import app.display.ResourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model.SocialAccount;

import kotlin.collections.CollectionsKt;

public final class ActivityTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public ActivityTouchListener(ToolbarActivity activity, Object argument, int kind) {
        this.kind = kind;
        this.receiver = activity;
        this.argument = argument;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        // Any kind other than 0 falls to the default case, so receiver and argument must match the
        // types cast there.
        switch (kind) {
            case 0: {
                // Picks the state of the print address
                OrderPrintAddressActivity activity = (OrderPrintAddressActivity) receiver;
                EditText editText = (EditText) argument;
                // Other actions, such as ACTION_DOWN and ACTION_MOVE, return false and are not
                // consumed.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The entries are copied to a list once and shared by the labels and the
                    // selection handler, so a picked label's index points at the matching entry.
                    List states = kotlin.collections.CollectionsKt.toList(activity.states.entrySet());
                    View tilStateTaxId = (TextInputLayout) activity.findViewById(R.id.tilStateTaxId);
                    // The title is the registration-state text when the state tax id field is
                    // visible. Otherwise it is the plain "state" text for US orders, and the
                    // generic region text for any other country.
                    String title = ResourceHelper.getString(tilStateTaxId.getVisibility() == View.VISIBLE
                            ? R.string.registration_state
                            : kotlin.jvm.internal.Intrinsics.areEqual(activity.getOrder().getCountryCode(), Locale.US.getCountry()) ? R.string.state
                            : R.string.address_label_region_generic);
                    ArrayList entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(states, 10));
                    for (Map.Entry entry : (List<Map.Entry>) states) {
                        String key = (String) entry.getKey();
                        // Each label passes the entry's value as the first format argument and its
                        // key as the second.
                        entries.add(ResourceHelper.formatString(R.string.s1_s2_in_brackets, (String) entry.getValue(), key));
                    }
                    AppCompatDialogsKt.showCompat(AppCompatDialogsKt.selector(activity, title, entries,
                            new OrderPrintAddressActivity.StateSelectionHandler(states, editText, activity)));
                    // performClick is called explicitly because the touch itself is consumed here.
                    view.performClick();
                    handled = true;
                }
                return handled;
            }
            default: {
                // Opens the given scheduling target
                SchedulePostActivity activity = (SchedulePostActivity) receiver;
                SocialAccount target = (SocialAccount) argument;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    activity.showBoardPicker(target);
                    view.performClick();
                    handled = true;
                }
                return handled;
            }
        }
    }
}
