/*
 * Routes clicks for many unrelated screens through one View.OnClickListener. The constructor
 * stores a target object and an int type, and onClick switches on the type, casts the target to
 * the class that case expects and calls one action on it. Whoever constructs the dispatcher fixes
 * the pairing of type and target. A target of the wrong class for its type fails with
 * ClassCastException at click time, and a type outside 0 to 8 makes the click do nothing.
 */
package app.callbacks2;

import android.view.View;
import android.widget.CompoundButton;

import com.dorderio.app.model.MarketplaceItem;
import com.dorderio.app.utilities.LicensePayment;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.widget.BusinessCategoryPicker;
import com.dorderio.app.widget.GoogleFontPicker;
import com.dorderio.app.widget.ProjectPagesPicker;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.activity.TourActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.fragment.TourFragment;
import com.dorderio.core.util.HelpersKt;
import com.facebook.internal.WebDialog;
import com.stripe.android.stripe3ds2.views.ChallengeFragment;
import com.stripe.android.stripe3ds2.views.InformationZoneView;
import com.stripe.android.view.PaymentMethodsAdapter;

import java.util.Arrays;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.OkHttpClient;

public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Selects the case in onClick and is final, so a dispatcher performs the same action for its
     * whole life.
     */
    public final int type;
    public final Object target;

    public ClickDispatcher(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Ends up holding the first selected item that needs credits, or stays null when none
        // does.
        Object firstPaid = null;
        switch (this.type) {
            case 0:
                LicensePayment this$0 = (LicensePayment) this.target;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                ToolbarActivity activity = this$0.getToolbarActivity();
                String typeName;
                StringBuilder sb = new StringBuilder("Use paid ");
                // Scans in iteration order and stops at the first item whose getRequiredCredits is
                // above zero; items with zero or fewer credits are passed over.
                Iterator<MarketplaceItem> it = this$0.getSelectedItems().iterator();
                while (it.hasNext()) {
                    MarketplaceItem next = it.next();
                    if (next.getRequiredCredits() > 0) {
                        firstPaid = next;
                        break;
                    }
                }
                MarketplaceItem marketplaceItem = (MarketplaceItem) firstPaid;
                String contentType;
                // Falls back to "image" when no paid item was found or its content type is null,
                // so a selection with no paid item yields the message "Use paid image".
                if (marketplaceItem != null && (contentType = marketplaceItem.getContentType()) != null) {
                    typeName = HelpersKt.toLowerCaseUs(contentType);
                } else {
                    typeName = "image";
                }
                sb.append(typeName);
                // The amount passed is getCreditsRequired for the whole payment, not the credits
                // of the first paid item that named the message.
                UtilsKt.buyCredits(activity, sb.toString(), this$0.getCreditsRequired());
                return;
            case 1:
                CompoundButton checkBox = (CompoundButton) this.target;
                OkHttpClient httpClient = UtilsKt.httpClient;
                Intrinsics.checkNotNullParameter(checkBox, "$cbTerms");
                // Inverts the current checked state, so two clicks restore the original state.
                checkBox.setChecked(!checkBox.isChecked());
                return;
            case 2:
                BusinessCategoryPicker this$02 = (BusinessCategoryPicker) this.target;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                this$02.dismiss();
                return;
            case 3:
                GoogleFontPicker this$03 = (GoogleFontPicker) this.target;
                Intrinsics.checkNotNullParameter(this$03, "this$0");
                // An empty result list makes the click a no-op; otherwise the results are cleared
                // first, so search runs again starting from an empty list.
                if (!this$03.searchResults.isEmpty()) {
                    this$03.searchResults.clear();
                    this$03.search();
                    return;
                }
                return;
            case 4:
                ProjectPagesPicker this$04 = (ProjectPagesPicker) this.target;
                Intrinsics.checkNotNullParameter(this$04, "this$0");
                boolean[] selected = this$04.selected;
                // Marks every page index selected, then notifyDataChanged refreshes the list so
                // the shown rows reflect the array.
                Arrays.fill(selected, 0, selected.length, true);
                Recycler.DefaultImpls.notifyDataChanged(this$04);
                return;
            case 5:
                TourActivity this$05 = (TourActivity) this.target;
                Intrinsics.checkNotNullParameter(this$05, "this$0");
                this$05.handleBack();
                return;
            case 6:
                Recycler this$06 = (Recycler) this.target;
                Intrinsics.checkNotNullParameter(this$06, "this$0");
                this$06.onRefresh();
                return;
            case 7:
                TourFragment this$07 = (TourFragment) this.target;
                Intrinsics.checkNotNullParameter(this$07, "this$0");
                // When nextPage returns false the tour jumps back to page 0 instead of staying
                // where it is.
                if (!Pager.DefaultImpls.nextPage(this$07)) {
                    this$07.goToPage(0);
                    return;
                }
                return;
            case 8:
                ((WebDialog) this.target).cancel();
                return;
        }
    }

}
