/*
 * Setup step asking the user to confirm their e-mail address, with actions to check validation,
 * resend the message or change the address. onCreate decides pdfFlow, which removes the skip
 * button and switches the description text, and initContent fills the title with the stored
 * user_email. After the alert is shown, its positive and neutral buttons get new listeners.
 * checkIfValidated and onResendClick share a progress-visibility guard, and checkIfValidated
 * dismisses only when the refreshed user is verified.
 */
package com.dorderio.app.fragments.tour;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.main.ActivityClickListener;
import com.dorderio.app.fragments.ViewClickDispatcher;
import com.dorderio.app.model.Incentive;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import app.callbacks.DialogListeners;
import app.callbacks.NeutralButtonListener;
import app.picker.ClickDispatcher;
import app.display.Preferences;
import app.display.ResourceHelper;
import app.onboarding.NegativeButtonListener;
import app.onboarding.SetupDialogFragment;
import app.onboarding.SetupDialog;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SetupEmailValidationDialog extends SetupDialogFragment {
    /** Read by the dialogs' shared button listener, NoOpDialogClickListener. */
    public static final int CLASS_ID = 0;

    /**
     * Written only through setLoading and read back by isSetupNeeded.
     */
    public boolean validated;
    /**
     * Always true in the PDF flavour; otherwise taken from argPdfFlow, and false without
     * arguments.
     */
    public boolean pdfFlow;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    public final DialogScreen screen = DialogScreen.SETUP_EMAIL_VALIDATION;

    public static final int NO_VALIDATION = 0;

    public static void checkIfValidated(SetupEmailValidationDialog dialog, View view) {
        View progress = dialog.findCachedViewById(R.id.progressMain);
        // Ignore clicks while a request is in progress
        if (!(progress != null && progress.getVisibility() == 0)) {
            // Showing progress (visibility 0) makes further clicks fail the check above until a
            // callback hides it.
            dialog.setProgress(0);
            // Both callbacks set visibility 8 (View.GONE); only the two-argument one dismisses,
            // and only when UsageKt.isVerified() is true after the refresh.
            UtilsKt.refreshUser(dialog.getActivity(), result -> { dialog.setProgress(8); return kotlin.Unit.INSTANCE; }, (result, details) -> { dialog.setProgress(8); if (UsageKt.isVerified()) dialog.dismiss(); return kotlin.Unit.INSTANCE; });
        }
    }

    /**
     * Sends the validation email again to the stored address. Repeat clicks are dropped while
     * progress is visible.
     */
    public static void onResendClick(SetupEmailValidationDialog dialog, View view) {
        View progress = dialog.findCachedViewById(R.id.progressMain);
        // Unlike checkIfValidated, progress is not shown here, so the guard blocks only while
        // another request is showing it.
        if (!(progress != null && progress.getVisibility() == 0))
            UtilsKt.resendValidationEmail(dialog.requireContext(), null);
    }

    public static void changeEmail(SetupEmailValidationDialog dialog, View view) {
        // The input is prefilled with the stored user_email and the validator accepts every value;
        // the entered text goes straight to resendValidationEmail.
        AppCompatDialogsKt.textInputDialog(dialog, R.string.change_email_address,
                R.string.e_mail, Preferences.getString(Preferences.defaultPrefs(null, 1), "user_email"), 32, email -> true,
                email -> { UtilsKt.resendValidationEmail(dialog.requireContext(), email); return kotlin.Unit.INSTANCE; });
    }

    @Override
    public DialogScreen getScreen() {
        return screen;
    }

    @Override
    public void setLoading(boolean loading) {
        // The loading flag is stored as validated, so isSetupNeeded returns whatever was last
        // passed here.
        validated = loading;
    }

    @Override
    public boolean isSetupNeeded() {
        return validated;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The PDF flavour forces the PDF flow whatever the arguments say.
        if (!UsageKt.isPdfFlavor()) {
            Bundle arguments = getArguments();
            pdfFlow = arguments != null && arguments.getBoolean("argPdfFlow");
        } else {
            pdfFlow = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    @Override
    public void configureAlert(AlertDialog.Builder db) {
        db.setPositiveButton(R.string.resend_email, DialogListeners.RESEND);
        db.setNeutralButton(R.string.change_email_address, NeutralButtonListener.INSTANCE);
        // Skipping is offered only outside the PDF flow.
        if (!pdfFlow) {
            db.setNegativeButton(R.string.skip_this_for_now, NegativeButtonListener.INSTANCE);
        }
    }

    @Override
    public void initContent(Bundle bundle) {
        SetupDialog.SetupDialogHelper.initViews(this);
        ((LinearLayout) findCachedViewById(R.id.llTitleImage)).setVisibility(8);
        ((TextView) findCachedViewById(R.id.tvTitle))
                .setText(ResourceHelper.format(R.string.weve_sent_a_message_to_s,
                Preferences.getString(Preferences.defaultPrefs(null, 1), "user_email")));
        // The reward text appears only outside the PDF flow, the video flavour and company or
        // premium accounts; every other case gets the mailbox instruction and a close button
        // relabelled done.
        if (!pdfFlow && !UsageKt.isVideoFlavor() && !UsageKt.isCompanyOrPremium()) {
            ((TextView) findCachedViewById(R.id.tvDescription))
                    .setText(ResourceHelper.format(R.string.d_premium_templates_will_be_added_to_your_account_on_validate,
                    Integer.valueOf(Incentive.VALIDATE.getReward())));
        } else {
            ((TextView) findCachedViewById(R.id.tvDescription))
                    .setText(ResourceHelper.format(R.string.to_proceed_check_mailbox_for_s_and_validate,
                    ResourceHelper.string(R.string.noreply_at_app_com)));
            android.widget.TextView closeButton = (Button) findCachedViewById(R.id.bClose);
            closeButton.setText(R.string.done);
        }
        ((Button) findCachedViewById(R.id.bClose)).setOnClickListener(new ClickDispatcher(this, 24));
    }

    @Override
    public void onShowAlertDialog(AlertDialog dialog) {
        super.onShowAlertDialog(dialog);
        // -1 and -3 are BUTTON_POSITIVE and BUTTON_NEUTRAL; replacing their listeners after show
        // means those buttons no longer dismiss the alert on their own.
        dialog.getButton(-1).setOnClickListener(new ViewClickDispatcher(this, 25));
        dialog.getButton(-3).setOnClickListener(new ActivityClickListener(this, 25));
    }

    @Override
    public void clearViews() {
        viewCache.clear();
    }

    /**
     * Memoised lookup: only found views are cached, and the result is null when there is no root
     * or no match.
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
    public int getLayoutRes() {
        return R.layout.dialog_setup_email_validation;
    }
}
