/*
 * Reacts to a check change on the print address form by rewriting the tax and region fields from a
 * TaxRequirement captured at construction. The checked state chooses between the business and
 * individual variants of the federal tax id name and of the state-based flag. The state tax id
 * field's resulting visibility then decides the tilState hint, so the visibility update must run
 * before the hint is computed.
 */
package app.ui;

import android.view.View;
import android.widget.CompoundButton;

import com.dorderio.app.activity.main.OrderPrintAddressActivity;
import com.dorderio.invitations.R;
import com.google.android.material.textfield.TextInputLayout;

import app.callbacks2.AppConfig;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import app.model.Address;
import app.display.ResourceHelper;

public final class OrderPrintAddressCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final OrderPrintAddressActivity activity;
    public final Address.TaxRequirement taxRequirement;

    public OrderPrintAddressCheckedListener(OrderPrintAddressActivity orderPrintAddressActivity, Address.TaxRequirement taxRequirement) {
        this.activity = orderPrintAddressActivity;
        this.taxRequirement = taxRequirement;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        OrderPrintAddressActivity addressActivity = this.activity;
        Address.TaxRequirement thisWith = this.taxRequirement;
        int noValue = OrderPrintAddressActivity.NO_VALUE;
        Intrinsics.checkNotNullParameter(addressActivity, "this$0");
        Intrinsics.checkNotNullParameter(thisWith, "$this_with");
        TextInputLayout federalTaxIdLayout = (TextInputLayout) addressActivity._$_findCachedViewById(R.id.tilFederalTaxId);
        // When the chosen name is null the hint falls back to the plain federal tax id label;
        // otherwise both are joined through the s1_s2_in_brackets format string.
        String hint = isChecked ? thisWith.federalTaxIdNameForBusiness : thisWith.federalTaxIdName;
        federalTaxIdLayout.setHint(hint != null ? ResourceHelper.getStringWithArgs(R.string.s1_s2_in_brackets, ResourceHelper.getString(R.string.federal_tax_id), hint) : ResourceHelper.getString(R.string.federal_tax_id));
        View stateTaxIdLayout = (TextInputLayout) addressActivity._$_findCachedViewById(R.id.tilStateTaxId);
        Intrinsics.checkNotNullExpressionValue(stateTaxIdLayout, "tilStateTaxId");
        // 0 is View.VISIBLE and 8 is View.GONE, so the field shows only when the chosen
        // state-based flag is true.
        stateTaxIdLayout.setVisibility((isChecked ? thisWith.stateBasedForBusiness : thisWith.stateBasedForIndividual) ? 0 : 8);
        TextInputLayout stateLayout = (TextInputLayout) addressActivity._$_findCachedViewById(R.id.tilState);
        View stateTaxIdLayout2 = (TextInputLayout) addressActivity._$_findCachedViewById(R.id.tilStateTaxId);
        Intrinsics.checkNotNullExpressionValue(stateTaxIdLayout2, "tilStateTaxId");
        boolean stateTaxIdShown = false;
        // Visibility is read back from the view, so the same check that set the field's visibility
        // also decides the hint.
        if (stateTaxIdLayout2.getVisibility() == 0) {
            stateTaxIdShown = true;
        }
        // A visible state tax id field keeps the registration_state hint and skips the country
        // checks.
        int hintRes = R.string.registration_state;
        if (!stateTaxIdShown) {
            // the region is optional for known countries that are not listed as requiring it
            boolean regionOptional = false;
            Address address = addressActivity.getAddress();
            if (address != null) {
                String country = address.getCountry();
                if (country != null) {
                    AppConfig appConfig = AppConfig.INSTANCE;
                    regionOptional = !AppConfig.countriesRequiringRegion.contains(country);
                }
            }
            // regionOptional stays false when the address or its country is null or the country is
            // in countriesRequiringRegion; only then is the US check made, which gives the state
            // hint for US and the generic region hint otherwise.
            if (regionOptional) {
                hintRes = R.string.address_label_region_generic_optional;
            } else {
                Address address2 = addressActivity.getAddress();
                if (Intrinsics.areEqual(address2 != null ? address2.getCountry() : null, Locale.US.getCountry())) {
                    hintRes = R.string.state;
                } else {
                    hintRes = R.string.address_label_region_generic;
                }
            }
        }
        stateLayout.setHint(ResourceHelper.getString(hintRes));
    }
}
