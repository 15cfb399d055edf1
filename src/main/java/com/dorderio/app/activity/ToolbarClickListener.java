/*
 * Provides one click handler class for buttons on five activities, picked by kind: 0 available
 * credit, 1 credit packs, 2 downgrade, 3 PDF import, and any other value unlock scheduler. The
 * activity is stored as Object and cast per kind, so the kind passed to the constructor must match
 * the activity or the cast throws ClassCastException. Most branches only start work (credit fetch,
 * Google billing, a server DELETE, an import or a font rights dialog) and leave the result to a
 * callback from the activity.
 */
package com.dorderio.app.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.DrawerItem;
import com.dorderio.app.network.FirestarterK;
import com.dorderio.app.network.MethodType;
import com.dorderio.app.utilities.CreditsIab;
import com.dorderio.app.utilities.RedirectTarget;
import com.dorderio.app.utilities.SupportKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;

import app.display.PreferencesKt;
import app.display.ResourceHelper;

import app.dialogs.ServerUrls;

import de.greenrobot.event.EventBus;

import java.util.List;

import com.dorderio.app.utilities.ViewUtils;

public final class ToolbarClickListener implements View.OnClickListener {
    public final int kind;
    public final Object activity;

    public ToolbarClickListener(ToolbarActivity toolbarActivity, int kind) {
        this.kind = kind;
        this.activity = toolbarActivity;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        // Only the downgrade branch reads this. It becomes false only when the "other" reason has
        // comment text.
        boolean commentsEmpty = true;
        if (kind == 0) {
            AvailableCreditActivity availableCreditActivity = (AvailableCreditActivity) this.activity;
            Intrinsics.checkNotNullParameter(availableCreditActivity, "this$0");
            // If any of licenseable, template or project is set, or item is nonzero, credit is
            // fetched again. Otherwise the user is routed elsewhere and the screen closes.
            if (!(availableCreditActivity.licenseable == null && availableCreditActivity.template == null && availableCreditActivity.project == null && availableCreditActivity.item == 0)) {
                // 0 is the value this branch sets before fetching, so a second tap while it is
                // still 0 does nothing.
                if ((availableCreditActivity.getProgressVisibility() == 0) == false) {
                    availableCreditActivity.setProgressVisibility(0);
                    UtilsKt.fetchCredit(availableCreditActivity, availableCreditActivity.new SufficientCreditHandler());
                    return;
                }
                return;
            }
            // Routing order: the license flow posts IMAGES, the PDF flavor redirects to PDF, the
            // video flavor posts nothing, and anything else posts CREATE. The activity finishes in
            // every case.
            if (availableCreditActivity.isLicenseFlow()) {
                EventBus.getDefault().post(DrawerItem.IMAGES);
            } else if (UsageKt.isPdfFlavor()) {
                RedirectTarget.PDF.redirect(availableCreditActivity, null, null, null, false);
            } else if (!UsageKt.isVideoFlavor()) {
                EventBus.getDefault().post(DrawerItem.CREATE);
            }
            availableCreditActivity.finish();
        } else if (kind == 1) {
            CreditPacksActivity creditPacksActivity = (CreditPacksActivity) this.activity;
            Intrinsics.checkNotNullParameter(creditPacksActivity, "this$0");
            CreditsIab.DefaultImpls.payWithGoogle(creditPacksActivity, creditPacksActivity.selectedProduct);
        } else if (kind == 2) {
            DowngradeActivity downgradeActivity = (DowngradeActivity) this.activity;
            Intrinsics.checkNotNullParameter(downgradeActivity, "this$0");
            int reasonGroupId = R.id.rgReason;
            // A negative id means no reason is selected, so the user gets a toast and nothing is
            // sent.
            if (((RadioGroup) downgradeActivity.findCachedView(reasonGroupId)).getCheckedRadioButtonId() < 0) {
                ToasterKt.iToastRes(downgradeActivity, R.string.please_select_a_reason);
                return;
            }
            // The "other" reason needs comment text after trimming. For example, "  " trims to ""
            // and shows an error on the field instead of submitting.
            if (((RadioGroup) downgradeActivity.findCachedView(reasonGroupId)).getCheckedRadioButtonId() == R.id.rbOther) {
                int commentsId = R.id.etComments;
                TextInputEditText textInputEditText = (TextInputEditText) downgradeActivity.findCachedView(commentsId);
                Intrinsics.checkNotNullExpressionValue(textInputEditText, "etComments");
                if (HelpersKt.getTrimmedText(textInputEditText).length() != 0) {
                    commentsEmpty = false;
                }
                if (commentsEmpty) {
                    TextInputEditText textInputEditText2 = (TextInputEditText) downgradeActivity.findCachedView(commentsId);
                    Intrinsics.checkNotNullExpressionValue(textInputEditText2, "etComments");
                    ViewUtils.showError(textInputEditText2, R.string.must_not_be_empty);
                    return;
                }
            }
            // Locks the orientation and makes the progress dialog non-cancellable, so neither
            // rotation nor a tap outside or back dismisses it while the request runs.
            HelpersKt.lockOrientationToCurrent(downgradeActivity);
            downgradeActivity.showProgress(R.string.processing, null, true);
            Dialog dialog = downgradeActivity.progressDialog;
            if (dialog != null) {
                dialog.setCanceledOnTouchOutside(false);
            }
            Dialog dialog2 = downgradeActivity.progressDialog;
            if (dialog2 != null) {
                dialog2.setCancelable(false);
            }
            // Order cancel times are initialised only while the cancelled-in-app preference is
            // false.
            if (!PreferencesKt.getBoolean(UsageKt.getPrefs(), "prefsKeyCancelledInApp")) {
                SupportKt.initCancelledOrderTimes();
            }
            int commentsFieldId = R.id.etComments;
            TextInputEditText textInputEditText3 = (TextInputEditText) downgradeActivity.findCachedView(commentsFieldId);
            Intrinsics.checkNotNullExpressionValue(textInputEditText3, "etComments");
            ViewUtils.clearError(textInputEditText3);
            String resourceEntryName = downgradeActivity.getResources().getResourceEntryName(((RadioGroup) downgradeActivity.findCachedView(reasonGroupId)).getCheckedRadioButtonId());
            Intrinsics.checkNotNullExpressionValue(resourceEntryName, "resources.getResourceEnt\u2026son.checkedRadioButtonId)");
            // The reason sent is the selected button's resource entry name without its first two
            // characters. For example, "rbOther" becomes "Other".
            String substring = resourceEntryName.substring(2);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
            TextInputEditText textInputEditText4 = (TextInputEditText) downgradeActivity.findCachedView(commentsFieldId);
            Intrinsics.checkNotNullExpressionValue(textInputEditText4, "etComments");
            String comments = HelpersKt.getTrimmedText(textInputEditText4);
            // Sends a DELETE to payment/profiles/me on the API base URL. The callback receives the
            // reason and the trimmed comments.
            new FirestarterK(downgradeActivity, "payment/profiles/me", null, ServerUrls.INSTANCE.apiBaseUrl(), UsageKt.isOfflineMode(), false, MethodType.DELETE, false, false, false, null, downgradeActivity.onDowngraded(substring, comments));
        } else if (kind == 3) {
            PdfImportActivity pdfImportActivity = (PdfImportActivity) this.activity;
            Intrinsics.checkNotNullParameter(pdfImportActivity, "this$0");
            // A stored grant for all future PDF fonts skips the rights dialog. The second argument
            // is true only when no fonts are missing.
            if (PreferencesKt.getBoolean(UsageKt.getPrefs(), "prefsKeyHasAllFuturePdfFontsRights")) {
                List<String> list = pdfImportActivity.missingFonts;
                if (list != null) {
                    pdfImportActivity.startImport(false, list.isEmpty(), false);
                    return;
                } else {
                    // missingFonts is a late-initialised property, so reading it before it is set
                    // throws here.
                    Intrinsics.throwUninitializedPropertyAccessException("missingFonts");
                    throw null;
                }
            }
            // Without the stored grant, the user is asked to confirm font rights, and the import
            // continues from onFontRightsConfirmed.
            UtilsKt.askForFontRights(pdfImportActivity, ResourceHelper.getString(R.string.you_must_have_the_rights_to_use_these_fonts), ResourceHelper.getString(R.string.i_have_the_rights_to_use_all_fonts_in_this_pdf), true, pdfImportActivity.onFontRightsConfirmed());
        } else {
            // Reached for every kind other than 0 to 3.
            UnlockSchedulerActivity unlockSchedulerActivity = (UnlockSchedulerActivity) this.activity;
            Intrinsics.checkNotNullParameter(unlockSchedulerActivity, "this$0");
            UtilsKt.showUpgradePrompt(unlockSchedulerActivity, "Unlock scheduler", false, false);
        }
    }
}
