/*
 * Routes a click to one of four handlers, chosen by the action code given at construction, and
 * each handler casts the shared target to the type it expects. The export case reads the export
 * dialog's switches and password field into extras for ExportActivity, then closes the dialog. The
 * license case opens a brand kit picker that writes the choice back. The ad case either shows an
 * upgrade prompt or logs the click and opens the ad's link, and any other code flips a compound
 * button. A wrong pairing of action and target fails with a ClassCastException when clicked.
 */
package com.dorderio.app.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.Switch;
import com.dorderio.core.view.TextInputEditText;

import app.model.AppInfo;
import com.dorderio.invitations.R;
import app.callbacks2.Analytics;
import app.callbacks2.ExportRawPdfDialog;
import app.core.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;

public final class ClickActionListener implements View.OnClickListener {
    // Selects the handler: 0 export dialog, 1 license payment, 2 ad view holder, otherwise a checkbox toggle
    public final int action;
    /**
     * Typed as Object so one listener class serves every action; onClick casts it, so it must
     * match the action code.
     */
    public final Object target;

    public ClickActionListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ExportRawPdfDialog exportRawPdfDialog = (ExportRawPdfDialog) this.target;
                ExportFlow exportFlow = ExportFlow.SHARE;
                exportFlow.setText(exportRawPdfDialog.analyticsName);
                // Eight extras go to createIntent as key/value pairs; the flow is sent by ordinal
                // and the project as JSON, so ExportActivity must decode them the same way.
                Pair[] pairArr = new Pair[8];
                pairArr[0] = new Pair("argExportFlow", Integer.valueOf(exportFlow.ordinal()));
                Project project = exportRawPdfDialog.project;
                pairArr[1] = new Pair("argProject", HelpersKt.toJson(project));
                pairArr[2] = new Pair("text", exportRawPdfDialog.analyticsName);
                // A new password is only passed on when one is being set and not removed
                pairArr[3] = new Pair("argNewPassword", !((Switch) exportRawPdfDialog.findCachedView(R.id.sRemovePassword)).isChecked()
                        && ((Switch) exportRawPdfDialog.findCachedView(R.id.sSetPassword)).isChecked()
                        ? String.valueOf(((TextInputEditText) exportRawPdfDialog.findCachedView(R.id.etPassword)).getText()) : null);
                // argSetPassword is false only when both the remove and set switches are off; for
                // example remove on and set on gives argSetPassword true with argNewPassword null.
                pairArr[4] = new Pair("argSetPassword", !((Switch) exportRawPdfDialog.findCachedView(R.id.sRemovePassword)).isChecked()
                        && !((Switch) exportRawPdfDialog.findCachedView(R.id.sSetPassword)).isChecked() ? Boolean.FALSE : Boolean.TRUE);
                pairArr[5] = new Pair("argFlattenAnnotations", Boolean.valueOf(((Switch) exportRawPdfDialog.findCachedView(R.id.sFlattenAnnotations)).isChecked()));
                pairArr[6] = new Pair("argFlattenRedactions", Boolean.valueOf(((Switch) exportRawPdfDialog.findCachedView(R.id.sApplyRedactions)).isChecked()));
                pairArr[7] = new Pair("argFlattenForms", Boolean.valueOf(((Switch) exportRawPdfDialog.findCachedView(R.id.sSubmitForms)).isChecked()));
                FragmentActivity fragmentActivity = exportRawPdfDialog.getActivity();
                // Without an attached activity no intent is built and the page list is not
                // attached.
                Intent exportIntent = fragmentActivity != null ? AnkoInternals.createIntent(fragmentActivity, ExportActivity.class, Arrays.copyOf(pairArr, 8)) : null;
                Intent intent = null;
                if (exportIntent != null) {
                    List<Integer> pages = exportRawPdfDialog.pages;
                    // The selected page list is copied into an ArrayList because this extra method
                    // takes that type.
                    intent = exportIntent.putIntegerArrayListExtra("item", new ArrayList<>(pages));
                }
                exportRawPdfDialog.startActivity(intent);
                exportRawPdfDialog.dismiss();
                return;
            case 1:
                LicensePayment licensePayment = (LicensePayment) this.target;
                ToolbarActivity toolbarActivity = licensePayment.getToolbarActivity();
                if (toolbarActivity != null) {
                    // The picker starts from the payment's current brand kit context and the
                    // callback stores the chosen one back on it; nothing happens when no toolbar
                    // activity is attached.
                    UtilsKt.selectBrandKitContext(toolbarActivity, true, licensePayment.getBrandKitContext(), context -> { licensePayment.setBrandKitContext(context); return kotlin.Unit.INSTANCE; });
                }
                return;
            case 2:
                OurAdList.AdViewHolder adViewHolder = (OurAdList.AdViewHolder) this.target;
                AppInfo appAd = adViewHolder.getAd();
                if (appAd != null) {
                    String url = appAd.getUrlOrMarketLink();
                    // The id "upgrade" shows the upgrade prompt instead of opening a link, even
                    // when the ad has a URL.
                    if ("upgrade".equals(appAd.getId())) {
                        Recycler recycler = adViewHolder.getRecycler();
                        UtilsKt.showUpgradePrompt(recycler != null ? recycler.getHostActivity() : null, "Try for free via ad", false, false);
                    } else if (url != null) {
                        Analytics analytics = Analytics.INSTANCE;
                        Pair[] adPairs = new Pair[2];
                        // The analytics id falls back to the ad name, which must then be non-null
                        // or requireNonNull throws.
                        String id = appAd.getId();
                        if (id == null) {
                            id = appAd.getName();
                            Objects.requireNonNull(id);
                        }
                        adPairs[0] = new Pair("id", id);
                        adPairs[1] = new Pair("url", url);
                        Analytics.logEventWithDefaults(analytics, "App ad click", kotlin.collections.MapsKt.mapOf(adPairs), false, false, 12);
                        Recycler recycler2 = adViewHolder.getRecycler();
                        // The click is logged even when no recycler or host activity is there to
                        // open the link.
                        if (recycler2 != null) {
                            Activity activity2 = recycler2.getHostActivity();
                            if (activity2 != null) {
                                Uri uri = AppLogger.parseUri(url);
                                Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
                                viewIntent.addFlags(268435456);
                                activity2.startActivity(viewIntent);
                            }
                        }
                    }
                }
                return;
            default:
                // Any action other than 0, 1 or 2 lands here, so the target must then be a
                // CompoundButton.
                CompoundButton compoundButton = (CompoundButton) this.target;
                compoundButton.setChecked(!compoundButton.isChecked());
                return;
        }
    }
}
