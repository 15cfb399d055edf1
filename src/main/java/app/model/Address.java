/*
 * Holds a postal address whose fields map to JSON keys through Gson annotations, and turns it into
 * display text, a business-tax check and an outgoing JSONObject. First and last names use "not
 * set" as a stored marker for an absent name. The country is stored lower case but handed out
 * upper case. Both conversions live only in the accessors, so code that reads fields directly sees
 * the stored form. getAddressString feeds toString, and isBusiness feeds toJson by looking the
 * upper-case country up in the shared AppConfig.taxRequirements map of TaxRequirement entries.
 */
package app.model;

import app.callbacks2.AppConfig;
import app.display.ResourceHelper;
import com.dorderio.app.utilities.CostListKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import org.json.JSONObject;

public final class Address implements Cloneable {
    @SerializedName("id")
    private Long id;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("company_name")
    private String companyName;
    @SerializedName("address_line1")
    private String addressLine1;
    @SerializedName("address_line2")
    private String addressLine2;
    @SerializedName("city")
    private String city;
    @SerializedName("state_code")
    private String stateCode;
    @SerializedName("postcode")
    private String postcode;
    @SerializedName("country")
    private String country;
    @SerializedName("phone")
    private String phone;
    @SerializedName("email")
    private String email;
    @SerializedName("federal_tax_id")
    private String federalTaxId;
    @SerializedName("registration_state_code")
    private String registrationStateCode;
    @SerializedName("state_tax_id")
    private String stateTaxId;

    // Names stored as "not set" count as missing
    public final String getFirstName() {
        // The field can hold null, an empty string or "not set", since deserialization fills it
        // without going through the setter; the getter maps all three to null.
        String firstName = this.firstName;
        return firstName != null && firstName.length() > 0 && !Intrinsics.areEqual(this.firstName, "not set") ? this.firstName : null;
    }

    /**
     * Null or empty input is stored as "not set" rather than null, so the field itself is never
     * left null once this setter runs; getFirstName turns the marker back into null.
     */
    public final void setFirstName(String firstName) {
        this.firstName = firstName != null && firstName.length() > 0 ? firstName : "not set";
    }

    public final Long getId() {
        return this.id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    /**
     * Same rule as getFirstName: null, empty and "not set" all read as null.
     */
    public final String getLastName() {
        String lastName = this.lastName;
        return lastName != null && lastName.length() > 0 && !Intrinsics.areEqual(this.lastName, "not set") ? this.lastName : null;
    }

    /**
     * Stores "not set" for null or empty input, matching the marker that getLastName filters out.
     */
    public final void setLastName(String lastName) {
        this.lastName = lastName != null && lastName.length() > 0 ? lastName : "not set";
    }

    public final String getAddressLine1() {
        return this.addressLine1;
    }

    public final void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public final String getAddressLine2() {
        return this.addressLine2;
    }

    public final void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final String getPostcode() {
        return this.postcode;
    }

    public final void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public final String getRegistrationStateCode() {
        return this.registrationStateCode;
    }

    public final void setRegistrationStateCode(String registrationStateCode) {
        this.registrationStateCode = registrationStateCode;
    }

    public final String getStateCode() {
        return this.stateCode;
    }

    public final void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public final String getStateTaxId() {
        return this.stateTaxId;
    }

    public final void setStateTaxId(String stateTaxId) {
        this.stateTaxId = stateTaxId;
    }

    /**
     * Copies by writing this address to a JSON string and reading it back as a new Address, so the
     * copy is a separate instance rebuilt from the serialized fields rather than a field-by-field
     * super.clone().
     */
    @Override
    public Address clone() {
        Object copy = HelpersKt.fromJsonString(HelpersKt.toJsonString(this), new TypeToken<Address>() {
        }, null, 2);
        return (Address) copy;
    }

    public final String getAddressString() {
        StringBuilder result = new StringBuilder();
        if (this.addressLine1 != null)
            result.append(this.addressLine1);

        if (this.addressLine2 != null)
            result.append(result.length() > 0
                    ? ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, this.addressLine2)
                    : this.addressLine2);

        if (this.city != null)
            result.append(result.length() > 0
                    ? ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, this.city)
                    : this.city);

        if (this.stateCode != null)
            result.append(result.length() > 0
                    ? ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, this.stateCode)
                    : this.stateCode);

        // The postcode takes a single space rather than the enumeration separator; the space is
        // added only when something precedes it.
        if (this.postcode != null) {
            if (result.length() > 0)
                result.append(' ');

            result.append(this.postcode);
        }

        return result.toString();
    }

    public final String getCity() {
        return this.city;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final String getCompanyName() {
        return this.companyName;
    }

    public final void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Upper-cases on the way out, so setCountry("Ab") stores "ab" and this returns "AB"; the
     * upper-case form is what isBusiness uses as its map key.
     */
    public final String getCountry() {
        return this.country != null ? HelpersKt.toUpperCaseUs(this.country) : null;
    }

    /**
     * Stored lower case; a null country stays null.
     */
    public final void setCountry(String country) {
        this.country = country != null ? HelpersKt.toLowerCaseUs(country) : null;
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getFederalTaxId() {
        return this.federalTaxId;
    }

    public final void setFederalTaxId(String federalTaxId) {
        this.federalTaxId = federalTaxId;
    }

    /**
     * True only when the country has a TaxRequirement entry with stateBasedForBusiness set and at
     * least one of stateTaxId or registrationStateCode is non-null. A missing country, a country
     * absent from the map or a requirement without the flag all give false. An empty string counts
     * as set here, since only null is tested.
     */
    public final boolean isBusiness() {
        boolean business = false;
        if (this.getCountry() != null) {
            Map<String, TaxRequirement> taxRequirements = AppConfig.taxRequirements;
            TaxRequirement taxRequirement = taxRequirements.get(this.getCountry());
            if (taxRequirement != null && taxRequirement.stateBasedForBusiness
                    && (this.stateTaxId != null || this.registrationStateCode != null)) {
                business = true;
            }
        }

        return business;
    }

    /**
     * Builds the outgoing JSON: it serializes this object, drops "id", removes keys whose value is
     * an empty string, and adds "is_business": true only when isBusiness holds. When isBusiness is
     * false, the key is left out rather than written as false.
     */
    public final JSONObject toJson() {
        try {
            JSONObject result = new JSONObject(HelpersKt.toJsonString(this));
            result.remove("id");
            Iterator<String> keys = result.keys();
            // The loop walks a collection built from the key sequence rather than the live keys
            // iterator, because entries are removed from result inside the loop.
            Iterator keyIterator = CostListKt.toCostList(SequencesKt.asSequence(keys)).iterator();

            String key;
            while (keyIterator.hasNext()) {
                key = (String) keyIterator.next();
                // The "-" fallback has length 1, so a key whose value reads as missing or JSON
                // null is kept; only values whose string form is empty, such as {"city": ""}, are
                // removed.
                if (result.optString(key, "-").length() == 0) {
                    result.remove(key);
                }
            }

            if (this.isBusiness())
                result.put("is_business", true);

            return result;
        } catch (Throwable thrown) {
            // Any failure, including a JSONException from parsing, leaves this method unchecked
            // through sneakyThrow; the throw keyword only satisfies the compiler, since
            // sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a one-line summary in the order company, first and last name, phone, email, then
     * getAddressString, joining parts with the syntax_enumeration resource. First and last name
     * are joined by a plain space, so first "Ann" and last "Lee" with nothing else gives "Ann
     * Lee". A last name without a first name is treated like any other part.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (this.companyName != null)
            result.append(this.companyName);

        if (getFirstName() != null)
            result.append(this.companyName != null
                    ? ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, getFirstName())
                    : getFirstName());

        if (getLastName() != null) {
            result.append(getFirstName() != null
                    ? (new StringBuilder()).append(' ').append(getLastName()).toString()
                    : (result.length() > 0 ? ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, getLastName()) : getLastName()));
        }

        if (this.phone != null)
            result.append(result.length() > 0
                    ? ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, this.phone)
                    : this.phone);

        if (this.email != null)
            result.append(result.length() > 0
                    ? ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, this.email)
                    : this.email);

        String addressString = getAddressString();
        if (addressString.length() > 0)
            result.append(result.length() > 0
                    ? ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, addressString)
                    : addressString);

        return result.toString();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable pass out of a method that does not
        // declare it.
        throw (T) thrown;
    }

    /**
     * Per-country tax rules, read by isBusiness through stateBasedForBusiness; equals and hashCode
     * cover all eight fields, so instances compare by value.
     */
    public static final class TaxRequirement {
        public final boolean forDelivery;
        public final boolean forBilling;
        public final boolean specifyIfBusiness;
        public final boolean stateBasedForIndividual;
        public final boolean stateBasedForBusiness;
        public final String stateTaxIdName;
        public final String federalTaxIdName;
        public final String federalTaxIdNameForBusiness;

        /**
         * 255 sets all eight default bits, so every flag is false, the three names are null, and
         * federalTaxIdNameForBusiness takes federalTaxIdName's resolved value, which is also null.
         */
        public TaxRequirement() {
            this(false, false, false, false, false, (String) null, (String) null, (String) null, 255);
        }

        // Each set bit of defaults replaces the matching argument with its default value
        public TaxRequirement(boolean forDelivery, boolean forBilling, boolean specifyIfBusiness, boolean stateBasedForIndividual, boolean stateBasedForBusiness, String stateTaxIdName, String federalTaxIdName, String federalTaxIdNameForBusiness, int defaults) {
            forDelivery = (defaults & 1) != 0 ? false : forDelivery;
            forBilling = (defaults & 2) != 0 ? false : forBilling;
            specifyIfBusiness = (defaults & 4) != 0 ? false : specifyIfBusiness;
            stateBasedForIndividual = (defaults & 8) != 0 ? false : stateBasedForIndividual;
            stateBasedForBusiness = (defaults & 16) != 0 ? false : stateBasedForBusiness;
            stateTaxIdName = (defaults & 32) != 0 ? null : stateTaxIdName;
            // This must run before the next line, which can copy the resolved federalTaxIdName.
            federalTaxIdName = (defaults & 64) != 0 ? null : federalTaxIdName;
            // Bit 128 makes the business name fall back to federalTaxIdName instead of null. For
            // example, defaults 128 with federalTaxIdName "X" leaves federalTaxIdNameForBusiness
            // as "X".
            federalTaxIdNameForBusiness = (defaults & 128) != 0 ? federalTaxIdName : federalTaxIdNameForBusiness;
            this.forDelivery = forDelivery;
            this.forBilling = forBilling;
            this.specifyIfBusiness = specifyIfBusiness;
            this.stateBasedForIndividual = stateBasedForIndividual;
            this.stateBasedForBusiness = stateBasedForBusiness;
            this.stateTaxIdName = stateTaxIdName;
            this.federalTaxIdName = federalTaxIdName;
            this.federalTaxIdNameForBusiness = federalTaxIdNameForBusiness;
        }

        @Override
        public String toString() {
            return (new StringBuilder()).
                    append("TaxRequirement(forDelivery=").append(this.forDelivery).
                    append(", forBilling=").append(this.forBilling).append(", specifyIfBusiness=")
                    .append(this.specifyIfBusiness).append(", stateBasedForIndividual=")
                    .append(this.stateBasedForIndividual).append(", stateBasedForBusiness=")
                    .append(this.stateBasedForBusiness).append(", stateTaxIdName=")
                    .append(this.stateTaxIdName).append(", federalTaxIdName=")
                    .append(this.federalTaxIdName).append(", federalTaxIdNameForBusiness=")
                    .append(this.federalTaxIdNameForBusiness).append(')').toString();
        }

        /**
         * Standard 31-multiplier combination over the same eight fields that equals compares, with
         * booleans as 1 or 0 and null names as 0.
         */
        @Override
        public int hashCode() {
            int result = this.forDelivery ? 1 : 0;
            result = result * 31 + (this.forBilling ? 1 : 0);
            result = result * 31 + (this.specifyIfBusiness ? 1 : 0);
            result = result * 31 + (this.stateBasedForIndividual ? 1 : 0);
            result = result * 31 + (this.stateBasedForBusiness ? 1 : 0);
            result = result * 31 + (this.stateTaxIdName != null ? this.stateTaxIdName.hashCode() : 0);
            result = result * 31 + (this.federalTaxIdName != null ? this.federalTaxIdName.hashCode() : 0);
            return result * 31 + (this.federalTaxIdNameForBusiness != null ? this.federalTaxIdNameForBusiness.hashCode() : 0);
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof TaxRequirement) {
                    TaxRequirement other = (TaxRequirement) o;
                    if (this.forDelivery == other.forDelivery && this.forBilling == other.forBilling && this.specifyIfBusiness == other.specifyIfBusiness && this.stateBasedForIndividual == other.stateBasedForIndividual && this.stateBasedForBusiness == other.stateBasedForBusiness && Intrinsics.areEqual(this.stateTaxIdName, other.stateTaxIdName) && Intrinsics.areEqual(this.federalTaxIdName, other.federalTaxIdName)
                            && Intrinsics.areEqual(this.federalTaxIdNameForBusiness, other.federalTaxIdNameForBusiness)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }
    }
}
