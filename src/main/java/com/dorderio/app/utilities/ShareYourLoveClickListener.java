/*
 * Handles two buttons of the share dialog, chosen by the action code. Action 0 opens the brand's
 * Instagram profile and stores on the dialog the preference key of the share now pending. Any
 * other code shows an invite-by-email dialog whose invite button and keyboard action both call the
 * email sender with a callback that records an "email" share.
 */
package com.dorderio.app.utilities;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.utilities.test.popup;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import app.listeners2.ActionClickListener;
import app.callbacks2.ShareYourLoveDialog;
import app.core.AppLogger;

public final class ShareYourLoveClickListener implements View.OnClickListener {
    // 0 opens the Instagram profile, anything else shows the invite by email dialog
    public final int action;
    public final ShareYourLoveDialog dialog;

    public ShareYourLoveClickListener(ShareYourLoveDialog shareYourLoveDialog, int action) {
        this.action = action;
        this.dialog = shareYourLoveDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ShareYourLoveDialog shareYourLoveDialog = this.dialog;
                // The "_u" form of the profile URL is used only when the Instagram app is
                // installed; otherwise the plain web URL opens.
                if (App.INSTAGRAM.isInstalledFor(shareYourLoveDialog)) {
                    shareYourLoveDialog.startActivity(new Intent("android.intent.action.VIEW", AppLogger.parseUri("https://instagram.com/_u/samplebrand")));
                } else {
                    shareYourLoveDialog.startActivity(new Intent("android.intent.action.VIEW", AppLogger.parseUri("https://instagram.com/samplebrand")));
                }
                // Marks which share is awaiting confirmation, identified by its preference key.
                shareYourLoveDialog.pendingShare = "prefsKeyInstagramLiked";
                return;
            default:
                ShareYourLoveDialog shareYourLoveDialog2 = this.dialog;
                FragmentActivity activity = shareYourLoveDialog2.getActivity();
                // Without an attached activity the click does nothing.
                if (activity != null) {
                    kotlin.jvm.functions.Function0<kotlin.Unit> onInvited = () -> { shareYourLoveDialog2.recordShare("email"); return kotlin.Unit.INSTANCE; };
                    View dialogView = HelpersKt.inflate(activity, R.layout.dialog_invite_by_email);
                    EditText etEmails = (EditText) dialogView.findViewById(R.id.etEmails);
                    View progressMain = dialogView.findViewById(R.id.progressMain);
                    popup.textField.input.INSTANCE.set(etEmails);
                    // Any edit clears an earlier validation error shown on the field.
                    HelpersKt.onTextChange(etEmails, text -> { etEmails.setError(null); return kotlin.Unit.INSTANCE; });
                    AlertDialog alertDialog = AppCompatDialogsKt.showAlertWithButtonDescriptions(AppCompatDialogsKt.createAlertCompatCustom(activity,
                            R.string.invite_friends_by_email, dialogView, null, builder -> {
                                // The invite button's own listener below sends, so the dialog stays open on an invalid address.
                                builder.positiveButton(R.string.invite, dialog -> kotlin.Unit.INSTANCE);
                                builder.negativeButton(android.R.string.cancel, dialog -> kotlin.Unit.INSTANCE);
                                return kotlin.Unit.INSTANCE;
                            }));
                    // Wiring waits for the shown dialog because getButton returns the button only
                    // once the dialog exists; without a dialog neither send path is set.
                    if (alertDialog != null) {
                        HelpersKt.onImeAction(etEmails, () -> { MiscKt.sendEmailInvites(progressMain, etEmails, activity, onInvited, alertDialog); return kotlin.Unit.INSTANCE; });
                        Button button = alertDialog.getButton(-1);
                        if (button != null) {
                            // The button and the keyboard path receive the same dialog, progress
                            // view, email field, activity and onInvited callback.
                            button.setOnClickListener(new ActionClickListener(alertDialog, progressMain, etEmails, activity, onInvited, 2));
                        }
                    }
                }
                return;
        }
    }
}
