/*
 * Holds a company's account data and feature flags, either given field by field or built from a
 * JSONObject by a constructor that derives the theme, highlight color, normalized plan and feature
 * flags. hasRole combines the global config's role_based model list, the plan and the user's roles
 * to decide access to a model. getPlanLabel turns the plan into display text. equals, hashCode and
 * toString cover all eleven fields.
 */
package app.model;

import com.dorderio.app.Dorderio;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.android.gms.common.annotation.KeepName;
import com.google.gson.annotations.SerializedName;

import app.display.ResourceHelper;
import text.search.StringUtils;

import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Company {

    @KeepName
    private final int id;

    @KeepName
    private final String name;

    @KeepName
    private final String domain;

    @SerializedName("logo")
    private final String logo;

    @SerializedName("highlight")
    private final Integer highlightColor;

    @SerializedName("theme")
    private final Integer defaultTheme;

    @SerializedName("subscription_plan")
    private String plan;

    @SerializedName("has_animation")
    private boolean hasAnimation;

    @SerializedName("has_marketplace")
    private boolean hasMarketplace;

    @SerializedName("has_shutterstock")
    private boolean hasShutterstock;

    @SerializedName("allows_user_upselling")
    private boolean allowsUserUpselling;

    public Company(int id, String name, String domain, String logo, Integer highlightColor, Integer defaultTheme,
            String plan, boolean hasAnimation, boolean hasMarketplace, boolean hasShutterstock,
            boolean allowsUserUpselling) {
        this.id = id;
        this.name = name;
        this.domain = domain;
        this.logo = logo;
        this.highlightColor = highlightColor;
        this.defaultTheme = defaultTheme;
        this.plan = plan;
        this.hasAnimation = hasAnimation;
        this.hasMarketplace = hasMarketplace;
        this.hasShutterstock = hasShutterstock;
        this.allowsUserUpselling = allowsUserUpselling;
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final String getPlan() {
        return this.plan;
    }

    /**
     * The plan takes part in equals and hashCode, so changing it on a Company already stored in a
     * hash-based collection leaves it under its old hash.
     */
    public final void setPlan(String value) {
        this.plan = value;
    }

    /**
     * A null plan or "pro" shows the localized pro_plus string; any other plan is passed through
     * HelpersKt.capitalizeFirst.
     */
    public final String getPlanLabel() {
        String label;
        if (plan != null && !Objects.equals(plan, "pro")) {
            label = this.plan;
            label = HelpersKt.capitalizeFirst(label);
        } else {
            label = ResourceHelper.getString(R.string.pro_plus);
        }

        return label;
    }

    /**
     * For any id other than 1, a model absent from the config's shutterstock.models.role_based
     * array, or a missing level of that path, is decided by StringUtils.equals(plan, model, true)
     * alone. Otherwise the user needs the role ROLE_ plus the uppercased model, and ROLE_PRO
     * further requires a null plan or one equal to model. Example: with id 5, role_based listing
     * pro and roles holding ROLE_PRO, plan business gives false and plan null gives true.
     */
    public final boolean hasRole(String model, Set<String> userRoles) {
        boolean jsonArrayContains = false;
        boolean hasRole;
        // Company id 1 skips the config lookup and goes straight to the role check.
        if (this.id != 1) {
            JSONObject config = Dorderio.Companion.getConfig();
            JSONObject section;
            if (config != null) {
                section = config.optJSONObject("shutterstock");
                if (section != null) {
                    section = section.optJSONObject("models");
                    if (section != null) {
                        JSONArray rbm = section.optJSONArray("role_based");

                        if (rbm != null && HelpersKt.jsonArrayContains(rbm, model)) {
                            jsonArrayContains = true;
                        }
                    }
                }
            }

            // A model outside role_based never consults userRoles.
            if (!jsonArrayContains)
                return StringUtils.equals(this.plan, model, true);
        }

        String role = "ROLE_" + HelpersKt.upperCase(model);

        hasRole = userRoles.contains(role);
        if (hasRole) {
            // Any role other than ROLE_PRO suffices once it is present in userRoles.
            if (Objects.equals(role, "ROLE_PRO"))
                hasRole = this.plan == null || StringUtils.equals(this.plan, model, true);
            else
                hasRole = true;
        }

        return hasRole;
    }

    public final String getDomain() {
        return this.domain;
    }

    public final Integer getHighlightColor() {
        return this.highlightColor;
    }

    public final Integer getDefaultTheme() {
        return this.defaultTheme;
    }

    public final boolean hasAnimation() {
        return this.hasAnimation;
    }

    public final boolean hasMarketplace() {
        return this.hasMarketplace;
    }

    public final boolean hasShutterstock() {
        return this.hasShutterstock;
    }

    public final boolean isAllowsUserUpselling() {
        return this.allowsUserUpselling;
    }

    /** A branded plan: the company's own models are offered to its users as an upsell. */
    public final boolean isBranded() {
        return this.allowsUserUpselling;
    }

    /** The name of the company's subscription, as its plan label. */
    public final String getSubscriptionName() {
        return getPlanLabel();
    }

    /**
     * id, name and domain are required, and getInt or getString throw JSONException when they are
     * absent; every other key is optional. The feature flags start as true and are narrowed only
     * for plans other than business and pro_team, judged on the raw subscription_plan before
     * pro_team is renamed.
     */
    public Company(JSONObject joCompany) throws JSONException {
        int id = joCompany.getInt("id");
        String name = joCompany.getString("name");
        String domain = joCompany.getString("domain");
        String logo = HelpersKt.optStringOrNull(joCompany, "logo", null);

        Integer highlightColor = null;
        // The highlight color comes from white_label_configuration.colors.highlight through
        // ResourceHelper.parseColor; a missing level leaves it null.
        JSONObject config = joCompany.optJSONObject("white_label_configuration");
        if (config != null) {
            JSONObject colors = config.optJSONObject("colors");
            if (colors != null) {
                String highlight = HelpersKt.optStringOrNull(colors, "highlight", null);
                if (highlight != null) {
                    highlightColor = ResourceHelper.parseColor(highlight);
                }
            }
        }

        // The same white_label_configuration object is read again, this time for the theme name.
        config = joCompany.optJSONObject("white_label_configuration");
        String themeName = null;
        if (config != null) {
            themeName = HelpersKt.optStringOrNull(config, "theme", null);
        }

        Integer theme = null;
        if (themeName != null) {
            // The cases match on the name's hash and confirm with equals. system gives -1, dark
            // gives 2 and light gives 1, and any other name leaves the theme null.
            switch (themeName.hashCode()) {
                case -887328209:
                    if (themeName.equals("system")) {
                        theme = -1;
                    }
                    break;
                case 3075958:
                    if (themeName.equals("dark")) {
                        theme = 2;
                    }
                    break;
                case 102970646:
                    if (themeName.equals("light")) {
                        theme = 1;
                    }
            }
        }

        String plan = HelpersKt.optStringOrNull(joCompany, "subscription_plan", null);
        // pro_team is stored as business, so getPlan and hasRole never see pro_team from this
        // constructor.
        if (Objects.equals(plan, "pro_team")) {
            plan = "business";
        }

        // Outside business and pro_team, animation needs show_animation in features.white_label; a
        // missing features object or array turns it off.
        boolean animation = true;
        if (!Objects.equals(HelpersKt.optStringOrNull(joCompany, "subscription_plan", null), "business")
                && !Objects.equals(HelpersKt.optStringOrNull(joCompany, "subscription_plan", null), "pro_team")) {
            JSONObject features = joCompany.optJSONObject("features");
            JSONArray whiteLabel = features != null ? features.optJSONArray("white_label") : null;
            animation = whiteLabel != null && HelpersKt.jsonArrayContains(whiteLabel, "show_animation");
        }

        boolean marketplace = true;
        // Marketplace stays on when allows_user_upselling is absent. When the key is present,
        // plans other than business and pro_team need show_marketplace in features.white_label.
        if (!Objects.equals(HelpersKt.optStringOrNull(joCompany, "subscription_plan", null), "business")
                && !Objects.equals(HelpersKt.optStringOrNull(joCompany, "subscription_plan", null), "pro_team")
                && joCompany.has("allows_user_upselling")) {
            JSONObject features = joCompany.optJSONObject("features");
            JSONArray whiteLabel = features != null ? features.optJSONArray("white_label") : null;
            marketplace = whiteLabel != null && HelpersKt.jsonArrayContains(whiteLabel, "show_marketplace");
        }

        boolean shutterstock = true;
        // Unlike marketplace, shutterstock is off when allows_user_upselling is absent, and when
        // the key is present it tests the same show_marketplace entry. Example: plan pro, no
        // allows_user_upselling key and white_label [show_animation] give animation on,
        // marketplace on and shutterstock off.
        if (!Objects.equals(HelpersKt.optStringOrNull(joCompany, "subscription_plan", null), "business")
                && !Objects.equals(HelpersKt.optStringOrNull(joCompany, "subscription_plan", null), "pro_team")) {
            if (joCompany.has("allows_user_upselling")) {
                JSONObject features = joCompany.optJSONObject("features");
                JSONArray whiteLabel = features != null ? features.optJSONArray("white_label") : null;
                shutterstock = whiteLabel != null && HelpersKt.jsonArrayContains(whiteLabel, "show_marketplace");
            } else {
                shutterstock = false;
            }
        }

        this.id = id;
        this.name = name;
        this.domain = domain;
        this.logo = logo;
        this.highlightColor = highlightColor;
        this.defaultTheme = theme;
        this.plan = plan;
        this.hasAnimation = animation;
        this.hasMarketplace = marketplace;
        this.hasShutterstock = shutterstock;
        // An absent key counts as true here, while the flags above depend only on whether the key
        // is present, not on its value.
        this.allowsUserUpselling = joCompany.optBoolean("allows_user_upselling", true);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof Company)) {
                return false;
            }
            Company company = (Company) other;
            if (this.id == company.id && Objects.equals(this.name, company.name) && Objects.equals(this.domain, company.domain) && Objects.equals(this.logo, company.logo) && Objects.equals(this.highlightColor, company.highlightColor)) {
                if (!Objects.equals(this.defaultTheme, company.defaultTheme)) {
                    return false;
                }
                if (!Objects.equals(this.plan, company.plan)) {
                    return false;
                }

                 if (this.hasAnimation != company.hasAnimation) {
                    return false;
                }

                if (this.hasMarketplace != company.hasMarketplace) {
                    return false;
                }

                if (this.hasShutterstock != company.hasShutterstock) {
                    return false;
                }

                return this.allowsUserUpselling == company.allowsUserUpselling;

            }

            return false;

        }

        return true;
    }

    /**
     * Folds each field into a running total multiplied by 31, booleans as 1 or 0, over the same
     * fields that equals compares.
     */
    public int hashCode() {
        int result = this.id;
        result *= 31;
        result = (result + this.name.hashCode()) * 31;
        result = (result + this.domain.hashCode()) * 31;
        result = (result + (this.logo != null ? this.logo.hashCode() : 0)) * 31;
        result = (result + (this.highlightColor != null ? this.highlightColor.hashCode() : 0)) * 31;
        result = (result + (this.defaultTheme != null ? this.defaultTheme.hashCode() : 0)) * 31;
        result = (result + (this.plan != null ? this.plan.hashCode() : 0)) * 31;
        result = (result + (this.hasAnimation ? 1 : 0)) * 31;
        result = (result + (this.hasMarketplace ? 1 : 0)) * 31;
        result = (result + (this.hasShutterstock ? 1 : 0)) * 31;
        return result + (this.allowsUserUpselling ? 1 : 0);
    }

    /**
     * Some labels differ from the field names: logoUrl, accentColor and allowsUpselling stand for
     * logo, highlightColor and allowsUserUpselling.
     */
    public String toString() {
        return (new StringBuilder()).append("Company(id=").append(this.id).append(", name=").append(this.name).append(", domain=").append(this.domain).append(", logoUrl=").append(this.logo).append(", accentColor=").append(this.highlightColor).append(", defaultTheme=").append(this.defaultTheme).append(", plan=").append(this.plan).append(", hasAnimation=").append(this.hasAnimation).append(", hasMarketplace=").append(this.hasMarketplace).append(", hasShutterstock=").append(this.hasShutterstock).append(", allowsUpselling=").append(this.allowsUserUpselling).append(')').toString();
    }
}
