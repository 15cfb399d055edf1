/*
 * Click handler that opens the support contact flow for a rating, using the fragment's name and
 * score, and passes the given dialog to RateExperienceDismissAction.
 */
package com.dorderio.app.fragments.tour;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorderio.app.utilities.SupportKt;
import com.dorderio.core.activity.ToolbarActivity;

import app.core.FragmentUtils;

public final class SkipFeedbackListener implements View.OnClickListener {
    public final RateExperience fragment;
    public final int rating;
    public final AlertDialog dialog;

    @Override
    public final void onClick(View view) {
        // Does nothing when the fragment has no toolbar activity.
        ToolbarActivity activity = FragmentUtils.toolbarActivity(fragment);
        if (activity != null) {
            // The text is the fragment name, then " rated ", then the number, such as a name
            // followed by " rated 2"; the dialog is wrapped in RateExperienceDismissAction for the
            // support call.
            SupportKt.contactSupport(activity, FragmentUtils.name(fragment) + " rated " + rating, new String[]{"bad PDF"},
                    new RateExperienceDismissAction(dialog));
        }
    }

    public SkipFeedbackListener(RateExperience fragment, int rating, AlertDialog dialog) {
        this.fragment = fragment;
        this.rating = rating;
        this.dialog = dialog;
    }
}
