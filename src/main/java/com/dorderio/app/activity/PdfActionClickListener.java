/*
 * Provides one click handler class for two screens, chosen by kind. Kind 0 serves SendPdfActivity
 * and sends a failed-import report built from a PDF name and URL. Any other kind serves the
 * ImportPdf fragment: it marks a status handled or cancels an upload notification, then passes the
 * activity to a callback. The four Object slots are cast differently per kind, so the
 * constructor's caller must pass target, value, extra and payload of the types that kind expects.
 */
package com.dorderio.app.activity;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.fragments.ImportPdf;
import com.dorderio.app.network.NotificationService;
import com.dorderio.app.network.PdfImportService;
import com.dorderio.app.utilities.FileUploadKt;
import com.dorderio.app.utilities.SupportKt;
import com.dorderio.core.util.HelpersKt;
import com.onesignal.OneSignal;

import app.callbacks2.PdfToolsState;

import app.core.FragmentUtils;

import kotlin.Pair;

import app.model.FileUploadEvent;

import app.reflection.JavaHelpers;

import com.dorderio.app.utilities.ViewUtils;

public final class PdfActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object extra;
    public final Object payload;

    public PdfActionClickListener(Object target, Object value, Object extra, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        String url;
        // Nonzero kind: target is the fragment, value a status state, extra an upload event and
        // payload the callback. Value and extra may be null.
        if (this.kind != 0) {
            Fragment fragment = (ImportPdf) this.target;
            PdfToolsState pdfToolsState = (PdfToolsState) this.value;
            FileUploadEvent fileUploadEvent = (FileUploadEvent) this.extra;
            Function1 function1 = (Function1) this.payload;
            Intrinsics.checkNotNullParameter(fragment, "this$0");
            Intrinsics.checkNotNullParameter(function1, "$callback");
            FragmentActivity activity = fragment.getActivity();
            // If the fragment has no activity, nothing happens and the callback is not invoked.
            if (activity != null) {
                // A status state takes precedence: it is only marked handled, and the upload event
                // is not looked at.
                if (pdfToolsState != null) {
                    pdfToolsState.hasHandledStatus = true;
                } else if (fileUploadEvent != null) {
                    // A notification id of 0 is skipped, so nothing is cancelled for it.
                    if (fileUploadEvent.getNotificationId() != 0) {
                        int notificationId = fileUploadEvent.getNotificationId();
                        OneSignal.cancelNotification(notificationId);
                        int notificationId2 = fileUploadEvent.getNotificationId();
                        // A running import service owns the notification, so it has to cancel it itself
                        if (NotificationService.runningServices.contains(PdfImportService.class.getName())) {
                            HelpersKt.startServiceCompat(activity, ViewUtils.intentFor(activity, PdfImportService.class, new Pair[]{new Pair<>("NotificationService:Internal:CANCEL_NOTIFICATION", Integer.valueOf(notificationId2))}));
                        } else {
                            JavaHelpers.getNotificationManager(activity).cancel(notificationId2);
                        }
                    }
                }
                // The callback runs only if the fragment is still alive. This is checked after any
                // cancellation.
                if (FragmentUtils.isAlive(fragment)) {
                    function1.invoke(activity);
                    return;
                }
                return;
            }
            return;
        }
        // Kind 0: target is the activity, value the PDF name, extra its URL (nullable) and payload
        // the dialog passed to onPdfSent.
        SendPdfActivity sendPdfActivity = (SendPdfActivity) this.target;
        String name = (String) this.value;
        String pdfUrl = (String) this.extra;
        AlertDialog alertDialog = (AlertDialog) this.payload;
        Intrinsics.checkNotNullParameter(sendPdfActivity, "this$0");
        Intrinsics.checkNotNullParameter(alertDialog, "$this_run");
        StringBuilder builder = new StringBuilder().append("FAILED PDF IMPORT: ").append(name).append(' ');
        // A null URL, or one with no display form, is replaced by a placeholder. For example, name
        // "a.pdf" gives "FAILED PDF IMPORT: a.pdf -URL missing-".
        if (pdfUrl == null || (url = FileUploadKt.toDisplayUrl(pdfUrl)) == null) {
            url = "-URL missing-";
        }
        // The report is sent with the single tag "PDF_fail".
        SupportKt.sendPdf(sendPdfActivity, builder.append(url).toString(), new String[]{"PDF_fail"}, sendPdfActivity.onPdfSent(alertDialog));
    }
}
