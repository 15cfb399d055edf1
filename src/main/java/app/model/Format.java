/*
 * Describes one document format loaded by Gson: its size and unit, thumbnail, source icon,
 * campaign link and custom flag, with an enabled flag kept per key in user preferences.
 * isAvailable joins that flag with unit support, while isUnfiltered and isInMicroApp test the
 * format against the cached unit filter and the micro apps' key lists. getDisplayName and
 * toFormatDescriptor turn the data into labels, the latter using getSourceCode and getSizeText to
 * pick an icon, title and paper label. matchesPrintSize and findCampaignFormat look the format up
 * in the shared Cache, and clone copies it by a JSON round trip.
 */
package app.model;

import app.callbacks2.FormatDisplayConfig;
import app.core.AppLogger;
import app.display.PreferencesKt;
import app.display.ResourceHelper;
import com.dorderio.app.model.Cache;
import com.dorderio.app.model.Size;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.MicroApp;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;
import text.search.StringUtils;

public final class Format extends FormatSection implements Cloneable {

    /**
     * Custom formats pass every unit check and never get a resource display name.
     */
    @SerializedName("is_custom")
    private boolean custom;
    /**
     * Also read from the "thumbnail" key; returned by getThumbnailUrl.
     */
    @SerializedName(value = "url", alternate = "thumbnail")
    private String url;
    /**
     * A source code that, when set, getSourceCode returns unchanged, skipping all key and label
     * matching.
     */
    @SerializedName("icon")
    private String icon;
    @SerializedName("type")
    private String type;
    @SerializedName("num_layouts")
    private int numLayouts;
    @SerializedName("width")
    private float width;
    @SerializedName("height")
    private float height;
    /**
     * Units with special handling are "px", "cm", "mm" and "in"; a null unit counts as supported
     * and unfiltered.
     */
    @SerializedName("unit")
    private String unit;
    @SerializedName("availability")
    private String availability;
    @SerializedName("status")
    private int status;
    /**
     * The id of a FormatSection that findCampaignFormat searches for in the cache.
     */
    @SerializedName("campaign")
    private Long campaign;

    public final Long getCampaign() {
        return campaign;
    }

    public final void setCampaign(Long campaign) {
        this.campaign = campaign;
    }

    public final String getUnit() {
        return unit;
    }

    public final void setUnit(String unit) {
        this.unit = unit;
    }

    public final float getWidth() {
        return width;
    }

    public final void setWidth(float width) {
        this.width = width;
    }

    public final float getHeight() {
        return height;
    }

    public final void setHeight(float height) {
        this.height = height;
    }

    public final boolean isCustom() {
        return custom;
    }

    public final boolean getCustom() {
        return custom;
    }

    public final int getStatus() {
        return status;
    }

    public final void setCustom(boolean custom) {
        this.custom = custom;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Needs both the user's enabled flag, which defaults to true, and a supported unit.
     */
    public boolean isAvailable() {
        return isSectionEnabled() && isUnitSupported();
    }

    /**
     * Custom formats, formats with no unit and pixel formats pass; any other unit must be listed
     * in the units config.
     */
    public final boolean isUnitSupported() {
        return custom || unit == null || "px".equals(unit) || ArraysKt.contains(UsageKt.getUnitsConfig().getSupportedUnits(), unit);
    }

    /**
     * Whether the format passes the selected paper measure unit filter: custom formats, formats
     * without a unit and pixel formats always pass; with no filter every format passes.
     */
    public final boolean isUnfiltered() {
        com.dorderio.app.model.UnitFilter filter = Cache.INSTANCE.getUnitFilter();
        return custom || unit == null || "px".equals(unit) || filter == null || ArraysKt.contains(filter.getUnits(), unit);
    }

    /**
     * True when any micro app lists either this format's key or the key of the section that holds
     * it.
     */
    public final boolean isInMicroApp() {
        final List<MicroApp> microApps = UsageKt.getMicroApps();
        // With no micro apps, no format belongs to one.
        if (microApps.isEmpty()) return false;

        for (MicroApp microApp : microApps) {
            if (ArraysKt.contains(microApp.getFormatKeys(), getKey()))
                return true;

            String[] formatKeys = microApp.getFormatKeys();

            // A micro app may also list the section that contains this format
            FormatSection parent = null;
            // The parent is the first cached section whose format list contains this format by
            // equals; the search runs again for each micro app.
            for (FormatSection section : Cache.INSTANCE.getAllFormats()) {
                if (section.getFormats().contains(this)) {
                    parent = section;
                    break;
                }
            }

            // When no parent is found the lookup key is null, which matches only a null entry in
            // the array.
            if (ArraysKt.contains(formatKeys, parent != null ? parent.getKey() : null))
                return true;
        }

        return false;
    }

    @Override
    public String getDisplayName() {
        // Tries the string resource "formatmenu" plus the id, then "formatmenu" plus the key if
        // the key differs from the id as text; any Throwable counts as a missing resource and is
        // logged. Custom formats, and formats with neither resource, give null.
        if (!custom) {
            try {
                int resId = ResourceHelper.getResourceId("formatmenu" + getId(), "string");
                return ResourceHelper.getString(resId);
            } catch (Throwable ignored) {
                if (!Objects.equals(getKey(), String.valueOf(getId())))
                    try {
                        int resId = ResourceHelper.getResourceId("formatmenu" + getKey(), "string");
                        return ResourceHelper.getString(resId);
                    } catch (Throwable ignored1) {
                        AppLogger.logDebug("NO KEY FOUND format:menu:" + getKey());
                    }
                else
                    AppLogger.logDebug("NO KEY FOUND format:menu:" + getKey());
            }
        }

        return null;
    }

    @Override
    public void setSectionEnabled(boolean enabled) {
        // The preference key is built from the format key, so formats with equal keys share one
        // enabled flag; isSectionEnabled reads the same key.
        PreferencesKt.putBoolean(UsageKt.getUserPrefs(), "userPrefsKeyFormatEnabled" + getKey(), enabled);
    }

    @Override
    public boolean isSectionEnabled() {
        return UsageKt.getUserPrefs().getBoolean("userPrefsKeyFormatEnabled" + getKey(), true);
    }

    @Override
    public Format clone() {
        // Serializes this format to JSON and reads it back through FormatTypeToken, so the copy
        // holds only what that round trip carries.
        return (Format) HelpersKt.fromJsonSafe(HelpersKt.toJsonString(this), new FormatTypeToken(), null, 2);
    }

    // True when the size matches a known print size, also comparing centimetres with millimetres
    @Override
    public boolean matchesPrintSize() {
        // Compares with exact float equality. A 10 × 15 "cm" format matches a cm print size of 10
        // × 15 or an mm size of 100 × 150; a 100 × 150 "mm" format matches the reverse. Inch
        // formats are compared only with inch sizes, and any other unit gives false.
        if (unit == null) return false;

        switch (unit) {
            case "cm":
                // Print sizes are keyed by unit; a missing list is treated as empty so the stream
                // checks need no null test.
                List<Size> cmMatches = Cache.INSTANCE.getPrintSizes().get(unit);

                if (cmMatches == null)
                    cmMatches = Collections.emptyList();

                if (cmMatches.stream().anyMatch(s -> s.getWidth() == width && s.getHeight() == height))
                    return true;

                cmMatches = Cache.INSTANCE.getPrintSizes().get("mm");

                if (cmMatches == null)
                    cmMatches = Collections.emptyList();

                if (cmMatches.stream().anyMatch(s -> s.getWidth() == width * 10 && s.getHeight() == height * 10))
                    return true;

                break;
            case "mm":
                List<Size> mmMatches = Cache.INSTANCE.getPrintSizes().get(unit);

                if (mmMatches == null)
                    mmMatches = Collections.emptyList();

                if (mmMatches.stream().anyMatch(s -> s.getWidth() == width && s.getHeight() == height))
                    return true;

                mmMatches = Cache.INSTANCE.getPrintSizes().get("cm");

                if (mmMatches == null)
                    mmMatches = Collections.emptyList();

                if (mmMatches.stream().anyMatch(s -> s.getWidth() == width / 10 && s.getHeight() == height / 10))
                    return true;

                break;
            case "in":
                List<Size> inMatches = Cache.INSTANCE.getPrintSizes().get(unit);

                if (inMatches == null)
                    inMatches = Collections.emptyList();

                if (inMatches.stream().anyMatch(s -> s.getWidth() == width && s.getHeight() == height))
                    return true;

                break;
            default:
                return false;
        }

        return false;
    }

    public final String getThumbnailUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getType() {
        return type;
    }

    /**
     * Returns the first section in the cached formats, then in the extra formats, whose id equals
     * the campaign id; null when no campaign is set or none matches.
     */
    public final FormatSection findCampaignFormat() {
        if (campaign != null) {
            long campaignId = campaign;

            Iterator iterator = ((kotlin.sequences.Sequence) CollectionsKt.asSequence(Cache.INSTANCE.getFormats())).iterator();
            while (iterator.hasNext()) {
                FormatSection format = (FormatSection) iterator.next();
                if (format.getId() == campaignId)
                    return format;
            }

            Iterator moreIterator = ((kotlin.sequences.Sequence) CollectionsKt.asSequence(Cache.INSTANCE.getMoreFormats())).iterator();
            while (moreIterator.hasNext()) {
                FormatSection format = (FormatSection) moreIterator.next();
                if (format.getId() == campaignId)
                    return format;
            }

            return null;
        } else
            return null;
    }

    /**
     * Builds the display data: a source icon from getSourceCode, a title, a name, and a paper
     * label defaulting to "US".
     */
    public final FormatDisplayConfig toFormatDescriptor() {
        FormatDisplayConfig descriptor = FormatDisplayConfig.EMPTY;

        final String source = getSourceCode();

        // Zero means no source icon; the paper-name matching below runs only in that case.
        int sourceIcon = 0;

        if (source != null) {
            switch (source) {
                case "be":
                    sourceIcon = R.drawable.source_behance;
                    break;
                case "etsy":
                    sourceIcon = R.drawable.source_etsy;
                    break;
                case "fb":
                    sourceIcon = R.drawable.source_facebook;
                    break;
                case "ig":
                    sourceIcon = R.drawable.source_instagram;
                    break;
                case "igs":
                    sourceIcon = R.drawable.source_instagram_stories;
                    break;
                case "gp":
                    sourceIcon = R.drawable.source_google_monochromatic;
                    break;
                case "li":
                    sourceIcon = R.drawable.source_linkedin;
                    break;
                case "pin":
                    sourceIcon = R.drawable.source_pinterest;
                    break;
                case "sc":
                    sourceIcon = R.drawable.source_soundcloud;
                    break;
                case "snp":
                    sourceIcon = R.drawable.source_snapchat;
                    break;
                case "tum":
                    sourceIcon = R.drawable.source_tumblr;
                    break;
                case "tw":
                    sourceIcon = R.drawable.source_twitter;
                    break;
                case "twc":
                    sourceIcon = R.drawable.source_twitch;
                    break;
                case "vi":
                    sourceIcon = R.drawable.source_vimeo;
                    break;
                case "yt":
                    sourceIcon = R.drawable.source_youtube;
                    break;
                case "ytt":
                    // "yt" and "ytt" share the same icon.
                    sourceIcon = R.drawable.source_youtube;
                    break;
                case "zm":
                    sourceIcon = R.drawable.source_zoom;
                    break;
            }
        }

        String sizeText = getSizeText();

        // An empty label gives the size text alone; otherwise label and size text fill the
        // bracketed string resource.
        String name = getLabel().length() == 0 ? sizeText : ResourceHelper.getString(com.dorderio.invitations.R.string.s1_s2_in_brackets, getLabel(), sizeText);

        // The label with whatever SIZE_PATTERN matches removed and trimmed, then "Papel Carta"
        // replaced by "US".
        String paperSize = StringsKt.trim(FormatDisplayConfig.SIZE_PATTERN.matcher(getLabel()).replaceAll("")).toString();
        paperSize = StringUtils.replace(paperSize, "Papel Carta", "US", false, 4);

        String paperLabel = "US";
        String cutName = null;

        if (sourceIcon == 0) {
            // The paper name is searched in this text with parenthesised parts removed.
            Matcher matcher = FormatDisplayConfig.PAPER_NAME_REGEX.matcher(FormatDisplayConfig.PARENTHESES_REGEX.replace(paperSize, ""));

            String name2 = matcher.find() ? matcher.group(1) : null;

            // An abbreviation gets no paper label; a name matching COUNTRY_NAME_REGEX keeps the
            // default "US"; any other found name becomes the label.
            if (CollectionsKt.contains(FormatDisplayConfig.ABBREVIATIONS, name2)) {
                paperLabel = null;
            } else if (name2 != null) {
                if (!FormatDisplayConfig.COUNTRY_NAME_REGEX.matches(name2))
                    paperLabel = name2;

                // The rest of the text once the name is removed; if nothing remains, the size text
                // is used.
                cutName = matcher.replaceFirst("");

                if (cutName.length() <= 0) cutName = sizeText;
            } else {
                paperLabel = null;
            }
        } else {
            paperLabel = null;
        }

        String title = sizeText;

        // Title priority: the cut name for formats with no source icon, then the cleaned label if
        // not empty, then the size text.
        if (sourceIcon == 0 && cutName != null)
            title = cutName;
        else if (paperSize.length() > 0)
            title = paperSize;

        descriptor = new FormatDisplayConfig(sourceIcon, title, name, paperLabel);

        return descriptor;
    }

    /**
     * Resolves a short source code in three steps: the icon field, then known keys (skipped for
     * white label builds), then keywords found in the label, ignoring case. The key switch needs a
     * non-null key, since switching on a null string throws.
     */
    public final String getSourceCode() {
        String source = icon;

        if (source == null && !UsageKt.isWhiteLabel()) {
            switch (getKey()) {
                case "behance":
                case "behance_1":
                    source = "be";
                    break;
                case "etsy":
                    source = "etsy";
                    break;
                case "facebook":
                case "facebook_1":
                    source = "fb";
                    break;
                case "instagram":
                case "instagram_1":
                    source = "ig";
                    break;
                case "instagram_stories":
                    source = "igs";
                    break;
                case "google":
                    source = "gp";
                    break;
                case "linkedin":
                case "linkedin_1":
                    source = "li";
                    break;
                case "pinterest":
                case "pinterest_1":
                    source = "pin";
                    break;
                case "soundcloud":
                    source = "sc";
                    break;
                case "snapchat_geofilter":
                    source = "snp";
                    break;
                case "tumblr":
                case "tumblr_1":
                    source = "tum";
                    break;
                case "twitter":
                case "twitter_1":
                case "twitter_2":
                    source = "tw";
                    break;
                case "twitch":
                case "twitch_1":
                case "twitch_2":
                case "twitch_3":
                    source = "twc";
                    break;
                case "vimeo":
                case "vimeo_1":
                    source = "vi";
                    break;
                case "youtube":
                    source = "yt";
                    break;
                case "youtube_thumbnail":
                    source = "ytt";
                    break;
                case "zoom":
                case "zoom_1":
                    source = "zm";
                    break;
            }
        }

        if (source == null) {
            // Keywords are tried in this order, so a label holding both "facebook" and "instagram"
            // gives "fb"; nothing matched leaves null.
            if (StringsKt.contains(getLabel(), "behance", true))
                source = "be";
            else if (StringsKt.contains(getLabel(), "etsy", true))
                source = "etsy";
            else if (StringsKt.contains(getLabel(), "facebook", true) || StringsKt.contains(getLabel(), App.FACEBOOK.getTitle(), true))
                source = "fb";
            else if (StringsKt.contains(getLabel(), "google", true))
                source = "gp";
            else if (StringsKt.contains(getLabel(), "instagram", true) || StringsKt.contains(getLabel(), App.INSTAGRAM.getTitle(), true)) {
                // Instagram labels mentioning "stories" or "story" get the stories code.
                if (StringsKt.contains(getLabel(), "stories", true) || StringsKt.contains(getLabel(), "story", true))
                    source = "igs";
                else
                    source = "ig";
            } else if (StringsKt.contains(getLabel(), "linkedin", true))
                source = "li";
            else if (StringsKt.contains(getLabel(), "pinterest", true) || StringsKt.contains(getLabel(), App.PINTEREST.getTitle(), true))
                source = "pin";
            else if (StringsKt.contains(getLabel(), "soundcloud", true))
                source = "sc";
            else if (StringsKt.contains(getLabel(), "snapchat", true))
                source = "snp";
            else if (StringsKt.contains(getLabel(), "tumblr", true))
                source = "tum";
            else if (StringsKt.contains(getLabel(), "twitter", true))
                source = "tw";
            else if (StringsKt.contains(getLabel(), "twitch", true))
                source = "twc";
            else if (StringsKt.contains(getLabel(), "vimeo", true))
                source = "vi";
            else if (StringsKt.contains(getLabel(), "youtube", true)) {
                // A YouTube label holding a space gets "ytt", one with no space "yt".
                if (StringsKt.contains(getLabel(), ' ', false))
                    source = "ytt";
                else
                    source = "yt";
            } else if (StringsKt.contains(getLabel(), "zoom", true))
                source = "zm";
        }

        return source;
    }

    public final String getSizeText() {
        // Width 10, height 15 and unit "cm" give the two formatted numbers joined by " × " and
        // followed by " cm"; a null unit is printed as "null".
        return ResourceHelper.formatFloat(width) + " × " + ResourceHelper.formatFloat(height) + " " + unit;
    }
}
