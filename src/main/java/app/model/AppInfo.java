/*
 * Holds one app or ad entry as read by Gson: ids, links, logo, header and per-locale text maps for
 * title, name, description, subtitle and call-to-action. Each text getter returns its transient
 * override when set, otherwise picks a map entry through localize. findApp ties the entry to an
 * App value by package name, and getCta and getUrlOrMarketLink use that match for the WE_BRAND
 * special cases.
 */
package app.model;

import app.display.ResourceHelper;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.CookiesKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import text.search.StringUtils;

public final class AppInfo {
    @SerializedName("id")
    private String id;
    /** The kind of ad: "upgrade" for the app's own upgrade ad. */
    @SerializedName("type")
    private String type;
    @SerializedName(value = "url_android", alternate = "url")
    private String urlAndroid;
    @SerializedName("url_android_flavor_language")
    private String urlAndroidFlavorLanguage;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("apple_id")
    private String appleId;
    @SerializedName("header")
    private String header;
    @SerializedName(value = "logo_android", alternate = "logo")
    private String logoAndroid;
    @SerializedName("title")
    private Map<String, String> title;
    @SerializedName("name")
    private Map<String, String> name;
    @SerializedName("description")
    private Map<String, String> description;
    @SerializedName("subtitle")
    private Map<String, String> subtitle;
    @SerializedName("cta")
    private Map<String, String> cta;

    public final String getAppleId() {
        return appleId;
    }

    public final String getLogoAndroid() {
        return logoAndroid;
    }

    public final String getHeader() {
        return header;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Returns the first App, in enum order, whose package name satisfies StringUtils.contains
     * against this package name; null when packageName is null or nothing matches.
     */
    public final App findApp() {
        if (packageName != null) {
            for (App app : App.values()) {
                if (StringUtils.contains(app.getPackageName(), packageName, false, 2))
                    return app;
            }
        }
        return null;
    }
    public final String getId() {
        return id;
    }
    public final void setId(String id) {
        this.id = id;
    }
    /**
     * An override that the text getter returns instead of the map; being transient, Gson neither
     * reads nor writes it.
     */
    public transient String localizedTitle;

    /**
     * Gives null when neither the override nor the map exists, or when localize finds no entry for
     * the locale.
     */
    public final String getTitle() {
        String result = localizedTitle;
        if (result == null && title != null)
            result = localize(title);
        return result;
    }
    public transient String localizedName;

    public final String getName() {
        String result = localizedName;
        if (result == null && name != null)
            result = localize(name);
        return result;
    }
    public transient String localizedDescription;

    public final String getDescription() {
        String result = localizedDescription;
        if (result == null && description != null)
            result = localize(description);
        return result;
    }

    public transient String localizedSubtitle;

    public final String getSubtitle() {
        String result = localizedSubtitle;
        if (result == null && subtitle != null)
            result = localize(subtitle);
        return result;
    }

    public transient String localizedCta;

    /**
     * The "learn more" string is used only for the WE_BRAND app, and only when neither the
     * override nor the map yields text.
     */
    public final String getCta() {
        String result = localizedCta;
        if (result == null) {
            if (cta != null)
                result = localize(cta);
            if (result == null && findApp() == App.WE_BRAND)
                result = ResourceHelper.getString(R.string.learn_more);
        }
        return result;
    }

    // Picks the text for the current locale, falling back to the language alone and then to English
    public final String localize(Map<String, String> fromString) {
        // With language code "en_us" only the "en_US" key is read, with no fallback. Otherwise,
        // for a locale with normalized language "pt" and country "BR", it tries "pt_BR", then
        // "pt", then "en". The map must be non-null, as the getters ensure.
        if (Objects.equals(UsageKt.getLanguageCode(), "en_us")) return fromString.get("en_US");
        else {
            Locale locale = UsageKt.getCurrentLocale();
            // A locale with no country gives an empty country string, so this key ends in "_" and
            // the lookup usually falls through to the language key.
            String localized = fromString.get(HelpersKt.getNormalizedLanguage(locale) + "_" + locale.getCountry());
            if (localized == null) {
                String languageOnly = fromString.get(HelpersKt.getNormalizedLanguage(locale));
                localized = languageOnly == null ? fromString.get("en") : languageOnly;
            }
            return localized;
        }
    }

    public final String getFlavorUrl() {
        // The template takes two arguments: the flavour when a micro app exists, else the app
        // name, then the current language upper-cased. Null without a template.
        return urlAndroidFlavorLanguage != null ? String.format(urlAndroidFlavorLanguage, UsageKt.getHasMicroApp() ? CookiesKt.getFlavour() : CookiesKt.getAppName(), HelpersKt.toUpperCaseUs(UsageKt.getCurrentLocale().getLanguage())) : null;
    }

    /**
     * Link priority: flavor URL, then the explicit Android URL, then a UTM URL for WE_BRAND, then
     * a market link built from the package name, else null.
     */
    public final String getUrlOrMarketLink() {
        String flavorUrl = getFlavorUrl();
        if (flavorUrl != null)
            return flavorUrl;
        else
            return urlAndroid != null ? urlAndroid : App.WE_BRAND == findApp() ? UtilsKt.buildUtmUrl("inside%20app%20menu") : packageName != null ? "market://details?id=" + packageName : null;
    }

    public final String getType() {
        return type;
    }
}
