/*
 * Models a print order as sent to and read from the print API through Gson field names, with a
 * nested project reference and a process-wide cache of copy limits. Fields start null and are set
 * through setters. toApiJson serializes the order and drops id, options, empty strings and the
 * project's encoded id, while clone copies the order by a JSON round trip using PrintOrderType.
 * Minimum and maximum copies come first from the order's options, and otherwise from the limits
 * object in the app config, keyed by paper size with a default entry and fixed fallbacks of 10 and
 * 1000.
 */
package app.model;

import com.dorderio.app.Dorderio;
import com.dorderio.app.model.PrintOptions;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;
import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrintOrder implements Cloneable {
    /**
     * Gives static code access to the config-backed copy limits through PrintLimits.getLimits.
     */
    public static final PrintLimits Companion = new PrintLimits(null);
    /**
     * Shared by all orders; it starts empty, and getLimits replaces it once the app config
     * supplies print limits.
     */
    public static JSONObject cachedLimits;
    @SerializedName("coating_type")
    private String coatingType = null;
    @SerializedName("copies")
    private Integer copies = null;
    /**
     * Stored lower case under the key country; the country code accessors convert case on the way
     * in and out.
     */
    @SerializedName("country")
    private String countryCodeLowerCase = null;
    @SerializedName("file")
    private String fileUrl = null;
    /**
     * Never assigned here, and toApiJson removes it from the request body.
     */
    @SerializedName("id")
    private final String id = null;
    @SerializedName("paper_type")
    private String paperType = null;
    @SerializedName("project")
    private final Project project = null;
    @SerializedName("quote")
    private final Quote quote = null;
    /**
     * The recipient and billing address ids are serialized as recipient_address and
     * billing_address.
     */
    @SerializedName("recipient_address")
    private Long recipientAddressId = null;
    @SerializedName("billing_address")
    private Long billingAddressId = null;
    @SerializedName("options")
    private final PrintOptions options = null;
    @SerializedName("size")
    private String paperSize = null;
    @SerializedName("side_type")
    private String sideType = null;

    static {
        OkHttpClient httpClient = UtilsKt.httpClient;
        cachedLimits = new JSONObject();
    }

    // The arguments are not used; all fields keep their defaults
    public PrintOrder(String id, String countryCode, String paperSize, String paperType, String coatingType, String sideType, Integer copies, Long recipientAddressId, Long billingAddressId, String fileUrl, PrintOptions options, Project project, Quote quote, int mask) {
    }

    public PrintOrder() {
        // 8191 sets the low 13 mask bits, one per field argument, so every field is left at its
        // default.
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, 8191);
    }

    public final String getId() {
        return this.id;
    }

    public final String getCountryCode() {
        String countryCode = this.countryCodeLowerCase;
        if (countryCode != null) {
            // For example, a stored value of us reads back as US; null stays null.
            return HelpersKt.upperCase(countryCode);
        }
        return null;
    }

    public final void setCountryCode(String countryCode) {
        this.countryCodeLowerCase = countryCode != null ? HelpersKt.lowerCase(countryCode) : null;
    }

    public final String getPaperSize() {
        return this.paperSize;
    }

    public final void setPaperSize(String paperSize) {
        this.paperSize = paperSize;
    }

    public final String getPaperType() {
        return this.paperType;
    }

    public final void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public final String getCoatingType() {
        return this.coatingType;
    }

    public final void setCoatingType(String coatingType) {
        this.coatingType = coatingType;
    }

    public final String getSideType() {
        return this.sideType;
    }

    public final void setSideType(String sideType) {
        this.sideType = sideType;
    }

    public final Integer getCopies() {
        return this.copies;
    }

    public final void setCopies(Integer copies) {
        this.copies = copies;
    }

    public final Long getRecipientAddressId() {
        return this.recipientAddressId;
    }

    public final void setRecipientAddressId(Long recipientAddressId) {
        this.recipientAddressId = recipientAddressId;
    }

    public final void setBillingAddressId(Long billingAddressId) {
        this.billingAddressId = billingAddressId;
    }

    /** The order prints the approved proof. */
    public final void updateProofUrl(String url) {
        // Has the same effect as setFileUrl; the URL is serialized under the key file.
        this.fileUrl = url;
    }

    public final void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public final PrintOptions getOptions() {
        return this.options;
    }

    public final Project getProject() {
        return this.project;
    }

    public final Quote getQuote() {
        return this.quote;
    }

    /**
     * Returns the order as a JSON request body; checked exceptions from parsing surface unchecked.
     */
    public final JSONObject toApiJson() {
        try {
            JSONObject json = new JSONObject(HelpersKt.toJson(this));
            // The id and the options object are not part of the request body.
            json.remove("id");
            json.remove("options");
            Iterator<String> it = json.keys();
            // The loop removes keys from json, so it iterates a copied list rather than the live
            // json.keys() iterator.
            for (String key : SequencesKt.toList(SequencesKt.asSequence(it))) {
                // The - fallback keeps any key that yields no value, and only values whose text is
                // empty are dropped, so a paper_type of an empty string goes while copies 5 stays.
                CharSequence value = json.optString(key, "-");
                if (value.length() == 0) {
                    json.remove(key);
                }
            }
            JSONObject project = json.optJSONObject("project");
            if (project != null) {
                // The nested project keeps only its pages in the request.
                project.remove("encoded_id");
            }
            return json;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrintOrder)) {
            return false;
        }
        PrintOrder other = (PrintOrder) o;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(countryCodeLowerCase, other.countryCodeLowerCase)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(paperSize, other.paperSize)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(paperType, other.paperType)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(coatingType, other.coatingType)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(sideType, other.sideType)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(copies, other.copies)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(recipientAddressId, other.recipientAddressId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(billingAddressId, other.billingAddressId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(fileUrl, other.fileUrl)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(options, other.options)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(project, other.project)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(quote, other.quote)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = id == null ? 0 : id.hashCode();
        result = result * 31 + (countryCodeLowerCase == null ? 0 : countryCodeLowerCase.hashCode());
        result = result * 31 + (paperSize == null ? 0 : paperSize.hashCode());
        result = result * 31 + (paperType == null ? 0 : paperType.hashCode());
        result = result * 31 + (coatingType == null ? 0 : coatingType.hashCode());
        result = result * 31 + (sideType == null ? 0 : sideType.hashCode());
        result = result * 31 + (copies == null ? 0 : copies.hashCode());
        result = result * 31 + (recipientAddressId == null ? 0 : recipientAddressId.hashCode());
        result = result * 31 + (billingAddressId == null ? 0 : billingAddressId.hashCode());
        result = result * 31 + (fileUrl == null ? 0 : fileUrl.hashCode());
        result = result * 31 + (options == null ? 0 : options.hashCode());
        result = result * 31 + (project == null ? 0 : project.hashCode());
        return result * 31 + (quote == null ? 0 : quote.hashCode());
    }

    @Override
    public String toString() {
        return "PrintOrder(id=" + this.id + ", countryCodeLowerCase=" + this.countryCodeLowerCase + ", paperSize=" + this.paperSize + ", paperType=" + this.paperType + ", coatingType=" + this.coatingType + ", sideType=" + this.sideType + ", copies=" + this.copies + ", recipientAddressId=" + this.recipientAddressId + ", billingAddressId=" + this.billingAddressId + ", fileUrl=" + this.fileUrl + ", options=" + this.options + ", project=" + this.project + ", quote=" + this.quote + ')';
    }

    @Override
    public PrintOrder clone() {
        // Copies by serializing to JSON and parsing back with the PrintOrderType token, so the
        // copy holds newly built nested objects.
        Object copy = HelpersKt.fromJson(HelpersKt.toJson(this), new PrintOrderType());
        return (PrintOrder) copy;
    }

    public final int getMinCopies() {
        PrintOptions printOptions = this.options;
        List<Integer> printCopies = printOptions == null ? null : printOptions.getCopies();
        // Options win when they list copies: for [25, 50, 100] the minimum is 25. Otherwise the
        // first entry of the limits array for the paper size (or for default when paperSize is
        // null) is used, with 10 when that entry is not a number.
        Integer first = printCopies == null ? null : CollectionsKt.firstOrNull(printCopies);
        if (first != null) {
            return first;
        }
        JSONArray limits = PrintLimits.getLimits(Companion).optJSONArray(this.paperSize == null ? "default" : this.paperSize);
        if (limits != null) {
            return limits.optInt(0, 10);
        }
        // Reached when the paper size has no limits array; the default array is tried next, then
        // the fixed 10.
        JSONArray defaultLimits = PrintLimits.getLimits(Companion).optJSONArray("default");
        if (defaultLimits != null) {
            return defaultLimits.optInt(0, 10);
        }
        return 10;
    }

    public final int getMaxCopies() {
        PrintOptions printOptions = this.options;
        List<Integer> printCopies = printOptions == null ? null : printOptions.getCopies();
        Integer last = printCopies == null ? null : CollectionsKt.lastOrNull(printCopies);
        if (last != null) {
            // Mirrors getMinCopies using last entries, so for options [25, 50, 100] the maximum is
            // 100, and the fixed fallback is 1000.
            return last;
        }
        JSONArray limits = PrintLimits.getLimits(Companion).optJSONArray(this.paperSize == null ? "default" : this.paperSize);
        if (limits != null) {
            // On an empty array the index is -1, so optInt returns the 1000 fallback.
            return limits.optInt(limits.length() - 1, 1000);
        }
        JSONArray defaultLimits = PrintLimits.getLimits(Companion).optJSONArray("default");
        if (defaultLimits != null) {
            return defaultLimits.optInt(defaultLimits.length() - 1, 1000);
        }
        return 1000;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The project an order prints: its encoded id and the page ids, under the keys encoded_id and
     * pages.
     */
    public static final class Project {
        @SerializedName("encoded_id")
        private String id = null;
        @SerializedName("pages")
        private final List<Long> pages = null;

        public final String getEncodedId() {
            return this.id;
        }

        public final void setEncodedId(String id) {
            this.id = id;
        }

        public final List<Long> getPages() {
            return this.pages;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Project)) {
                return false;
            }
            Project other = (Project) o;
            if (!kotlin.jvm.internal.Intrinsics.areEqual(id, other.id)) {
                return false;
            }
            if (!kotlin.jvm.internal.Intrinsics.areEqual(pages, other.pages)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = (id == null ? 0 : id.hashCode()) * 31;
            return result + (pages != null ? pages.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Project(id=" + this.id + ", pages=" + this.pages + ')';
        }
    }

    public static final class PrintLimits {
        /**
         * Holds no state; callers reach the cache only through the static getLimits.
         */
        public PrintLimits(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        // Loads the print limits from the app config once and caches them
        public static final JSONObject getLimits(PrintLimits limits) {
            // An empty cache triggers a read of print.limits from the app config, which may itself
            // be null. Only a limits object that is found replaces the cache, so while none is
            // found the cache stays empty and each later call reads the config again.
            if (cachedLimits.length() == 0) {
                JSONObject config = Dorderio.Companion.getConfig();
                JSONObject printLimits = null;
                JSONObject print = config == null ? null : config.optJSONObject("print");
                if (print != null) {
                    printLimits = print.optJSONObject("limits");
                }
                cachedLimits = printLimits == null ? cachedLimits : printLimits;
            }
            return cachedLimits;
        }
    }
}
