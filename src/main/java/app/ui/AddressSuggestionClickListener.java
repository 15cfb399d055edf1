package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.callbacks2.AppConfig;
import app.display.PreferencesKt;
import app.model.Address;
import app.model.AddressSuggestion;
import com.dorderio.core.util.StringBuilders;
import com.dorderio.app.utilities.ViewUtils;
import com.dorderio.app.activity.main.OrderPrintAddressActivity;
import com.dorderio.app.model.BrandKitField;
import com.dorderio.app.model.Cache;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.text.Regex;
import com.dorderio.app.utilities.UsageKt;

public final class AddressSuggestionClickListener implements AdapterView.OnItemClickListener {
    /**
     * Supplies the suggestion list, the current address, the order's country and the cached form
     * views that each click reads.
     */
    public final OrderPrintAddressActivity activity;

    public AddressSuggestionClickListener(OrderPrintAddressActivity orderPrintAddressActivity) {
        this.activity = orderPrintAddressActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        OrderPrintAddressActivity activity = this.activity;
        // Position i indexes the activity's suggestion list. getOrNull returns null for an index
        // outside the list, so a null list or a stale position makes the click do nothing.
        List<AddressSuggestion> list = activity.getAutocompleteSuggestions();
        // Stays null unless a cached phone value is found, and is only used for a brand new
        // address.
        String phone = null;
        AddressSuggestion addressSuggestion;
        if (list != null) {
            addressSuggestion = kotlin.collections.CollectionsKt.getOrNull(list, i);
        } else {
            addressSuggestion = null;
        }
        if (addressSuggestion != null) {
            Address address = activity.getAddress();
            Address clone;
            // All changes go to the result of clone() or a new Address. activity.getAddress() is never
            // assigned here.
            if (address != null) {
                clone = address.clone();
            } else {
                clone = new Address();
            }
            clone.setAddressLine1(addressSuggestion.addressLine1);
            clone.setAddressLine2((String) null);
            // Prefer the short city name when the suggestion text contains it
            String shortCity = addressSuggestion.shortCity;
            // The check is case-sensitive. With description "5 High St, Northton" and shortCity
            // "Northton", the short name is used. With shortCity null, or missing from the text,
            // city is used.
            clone.setCity(shortCity != null && kotlin.text.StringsKt.contains(addressSuggestion.description, shortCity, false)
                    ? addressSuggestion.shortCity : addressSuggestion.city);
            String state = addressSuggestion.state;
            // Falls back to stateCode when the suggestion has no state name. The setState step
            // below may still replace this value through the field's tag.
            clone.setStateCode(state == null ? addressSuggestion.stateCode : state);
            View tilStateTaxId = (TextInputLayout) activity.findCachedView(R.id.tilStateTaxId);
            // 0 is View.VISIBLE, so the registration state is only copied while the state tax ID
            // field is shown.
            if (tilStateTaxId.getVisibility() == 0) {
                String registrationState = addressSuggestion.state;
                clone.setRegistrationStateCode(registrationState == null ? addressSuggestion.stateCode : registrationState);
            }
            clone.setPostcode(addressSuggestion.postcode);
            // An existing country is kept. Only a missing one is taken from the order's country
            // code, which the state and postcode checks below look up.
            if (clone.getCountry() == null) {
                clone.setCountry(activity.getOrder().getCountryCode());
            }
            // Contact details are only filled when the activity has no address yet. This is judged
            // by the activity's address, not by the clone.
            if (activity.getAddress() == null) {
                Cache cache = Cache.INSTANCE;
                Map<String, Collection<String>> userDetails = cache.getUserDetails();
                Collection<String> companyEmails;
                String email;
                // Email lookup order is the last value under "company_email", then the last value
                // under the brand kit EMAIL key, then the "user_email" preference. lastOrNull
                // gives null for an empty collection, which moves the lookup on to the next
                // source.
                if (userDetails == null || (companyEmails = userDetails.get("company_email")) == null
                        || (email = kotlin.collections.CollectionsKt.lastOrNull(companyEmails)) == null) {
                    Map<String, Collection<String>> userDetails2 = cache.getUserDetails();
                    Collection<String> emails;
                    if (userDetails2 != null && (emails = userDetails2.get(BrandKitField.EMAIL.getKey())) != null) {
                        email = kotlin.collections.CollectionsKt.lastOrNull(emails);
                    } else {
                        email = null;
                    }
                    if (email == null) {
                        email = PreferencesKt.getString(UsageKt.getPrefs(), "user_email");
                    }
                }
                clone.setEmail(email);
                Map<String, Collection<String>> userDetails3 = cache.getUserDetails();
                Collection<String> companyPhones;
                String companyPhone;
                // Phone uses the same order, "company_phone_number" then the brand kit PHONE key.
                // It has no preference fallback, so the phone can be set to null.
                if (userDetails3 != null && (companyPhones = userDetails3.get("company_phone_number")) != null
                        && (companyPhone = kotlin.collections.CollectionsKt.lastOrNull(companyPhones)) != null) {
                    phone = companyPhone;
                } else {
                    Map<String, Collection<String>> userDetails4 = cache.getUserDetails();
                    if (userDetails4 != null) {
                        Collection<String> phones = userDetails4.get(BrandKitField.PHONE.getKey());
                        if (phones != null) {
                            phone = kotlin.collections.CollectionsKt.lastOrNull(phones);
                        }
                    }
                }
                clone.setPhone(phone);
            }
            // These six fields have their errors cleared before any check, so marks left by an
            // earlier selection do not remain next to the new values.
            TextView[] textViewArr = {
                    (TextInputEditText) activity.findCachedView(R.id.etFirstName),
                    (TextInputEditText) activity.findCachedView(R.id.etLastName),
                    (TextInputEditText) activity.findCachedView(R.id.etAddressLine1),
                    (TextInputEditText) activity.findCachedView(R.id.etCity),
                    (TextInputEditText) activity.findCachedView(R.id.etState),
                    (TextInputEditText) activity.findCachedView(R.id.etPostcode)};
            for (int i3 = 0; i3 < 6; i3++) {
                ViewUtils.clearError(textViewArr[i3]);
            }
            // Only the first problem found is logged, but every problem is marked
            boolean invalid;
            String addressLine1 = clone.getAddressLine1();
            if (addressLine1 == null || addressLine1.length() == 0) {
                activity.showManualAddressEntry("autocomplete_line1_empty", false);
                TextInputEditText textInputEditText = (TextInputEditText) activity.findCachedView(R.id.etAddressLine1);
                ViewUtils.setError(textInputEditText, R.string.must_not_be_empty);
                invalid = true;
            } else {
                String addressLine12 = clone.getAddressLine1();
                Objects.requireNonNull(addressLine12);
                // Lengths are compared with each TextInputLayout's counter maximum. Going over the
                // limit reports a reason and sets invalid, but no field error is set for it here.
                if (addressLine12.length() <= ((TextInputLayout) activity.findCachedView(R.id.tilAddressLine1)).getCounterMaxLength()) {
                    invalid = false;
                } else {
                    activity.showManualAddressEntry("autocomplete_line1_too_long", false);
                    invalid = true;
                }
            }
            String city = clone.getCity();
            if (city == null || city.length() == 0) {
                if (!invalid) {
                    activity.showManualAddressEntry("autocomplete_city_empty", false);
                }
                TextInputEditText textInputEditText7 = (TextInputEditText) activity.findCachedView(R.id.etCity);
                ViewUtils.setError(textInputEditText7, R.string.must_not_be_empty);
                invalid = true;
            } else {
                String city2 = clone.getCity();
                Objects.requireNonNull(city2);
                if (city2.length() > ((TextInputLayout) activity.findCachedView(R.id.tilCity)).getCounterMaxLength()) {
                    if (!invalid) {
                        activity.showManualAddressEntry("autocomplete_city_too_long", false);
                    }
                    invalid = true;
                }
            }
            TextInputEditText textInputEditText2 = (TextInputEditText) activity.findCachedView(R.id.etState);
            // setState receives the clone's code plus the suggestion's stateCode and city. A tag
            // left on etState afterwards is taken as the resolved state code.
            activity.setState(textInputEditText2, clone.getStateCode(), addressSuggestion.stateCode, addressSuggestion.city);
            if (((TextInputEditText) activity.findCachedView(R.id.etState)).getTag() != null) {
                // The tag's text replaces the clone's state code. The registration state follows
                // it while the tax ID field is visible.
                clone.setStateCode(((TextInputEditText) activity.findCachedView(R.id.etState)).getTag().toString());
                View textInputLayout = (TextInputLayout) activity.findCachedView(R.id.tilStateTaxId);
                if (textInputLayout.getVisibility() == 0) {
                    clone.setRegistrationStateCode(clone.getStateCode());
                }
            } else {
                // Without a tag, a country listed in AppConfig.stateCountries needs non-blank
                // state text. The reason code ends in "empty" when the clone had no code, and in
                // "invalid" when it had a code but no tag was set.
                Set<String> stateCountries = AppConfig.stateCountries;
                String country = clone.getCountry();
                // requireNonNull throws NullPointerException if neither the address nor the order
                // supplied a country.
                Objects.requireNonNull(country);
                if (stateCountries.contains(country)
                        && HelpersKt.getTrimmedText((TextInputEditText) activity.findCachedView(R.id.etState)).length() == 0) {
                    if (!invalid) {
                        String stateCode = clone.getStateCode();
                        activity.showManualAddressEntry(StringBuilders.create("autocomplete_state_")
                                .append(stateCode == null || stateCode.length() == 0 ? "empty" : "invalid").toString(), false);
                    }
                    TextInputEditText textInputEditText4 = (TextInputEditText) activity.findCachedView(R.id.etState);
                    ViewUtils.setError(textInputEditText4, R.string.address_region_generic_required);
                    invalid = true;
                } else {
                    // For the other cases, only the trimmed state text is checked against the
                    // tilState counter limit.
                    TextInputEditText textInputEditText5 = (TextInputEditText) activity.findCachedView(R.id.etState);
                    if (HelpersKt.getTrimmedText(textInputEditText5).length() > ((TextInputLayout) activity.findCachedView(R.id.tilState)).getCounterMaxLength()) {
                        if (!invalid) {
                            activity.showManualAddressEntry("autocomplete_state_too_long", false);
                        }
                        invalid = true;
                    }
                }
            }
            String postcode = clone.getPostcode();
            if (postcode == null || postcode.length() == 0) {
                if (!invalid) {
                    activity.showManualAddressEntry("autocomplete_postcode_empty", false);
                }
                TextInputEditText textInputEditText8 = (TextInputEditText) activity.findCachedView(R.id.etPostcode);
                ViewUtils.setError(textInputEditText8, R.string.must_not_be_empty);
                invalid = true;
            } else {
                // A country with no entry in postcodeRegexes skips the format check. Otherwise
                // Regex.matches needs the whole postcode to match, and a mismatch gets the
                // invalid-postcode error.
                Map<String, Regex> postcodeRegexes = AppConfig.postcodeRegexes;
                String country2 = clone.getCountry();
                Objects.requireNonNull(country2);
                Regex regex = postcodeRegexes.get(country2);
                boolean postcodeMismatch;
                if (regex != null) {
                    String postcode1 = clone.getPostcode();
                    Objects.requireNonNull(postcode1);
                    postcodeMismatch = !regex.matches(postcode1);
                } else {
                    postcodeMismatch = false;
                }
                if (postcodeMismatch) {
                    if (!invalid) {
                        activity.showManualAddressEntry("autocomplete_postcode_invalid", false);
                    }
                    TextInputEditText textInputEditText6 = (TextInputEditText) activity.findCachedView(R.id.etPostcode);
                    ViewUtils.setError(textInputEditText6, R.string.address_postal_code_invalid);
                    invalid = true;
                } else {
                    // The length limit is only checked once the format check has passed.
                    String postcode2 = clone.getPostcode();
                    Objects.requireNonNull(postcode2);
                    if (postcode2.length() > ((TextInputLayout) activity.findCachedView(R.id.tilPostcode)).getCounterMaxLength()) {
                        if (!invalid) {
                            activity.showManualAddressEntry("autocomplete_postcode_too_long", false);
                        }
                        invalid = true;
                    }
                }
            }
            // Any failed check sends the suggestion's text and the draft to setAddressFields. Only
            // a draft that passed every check reaches updateAddressAndOrder, called with false.
            if (invalid) {
                activity.setAddressFields(addressSuggestion.toString(), clone);
            } else {
                activity.updateAddressAndOrder(clone, addressSuggestion.toString(), false);
            }
        }
    }
}
