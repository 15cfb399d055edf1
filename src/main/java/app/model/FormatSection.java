/*
 * Describes a menu section of formats, deserialized from JSON under either of two key names for
 * its key and id. Its identity key falls back to the id, and that key drives equality, hashing,
 * the enabled flag kept in shared preferences and the lookup of a localized display name. getLabel
 * prefers that looked-up name and falls back to the stored name. The format list is a
 * copy-on-write list, so loops over it see a snapshot even if the list changes meanwhile.
 */
package app.model;

import android.content.SharedPreferences;

import app.core.AppLogger;
import app.display.PreferencesKt;
import app.display.ResourceHelper;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.invitations.R;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.Intrinsics;

public class FormatSection {
    /**
     * Accepts "string_id" or "key" in JSON; when absent, getKey substitutes the id.
     */
    @SerializedName(alternate = {"key"}, value = "string_id")
    private String key;
    @SerializedName("name")
    private String name = "";
    @SerializedName(alternate = {"format_id"}, value = "id")
    private long formatId;
    @SerializedName("show_on_menu")
    private boolean showOnMenu = true;
    @SerializedName("hidden")
    private boolean hidden;
    /**
     * Iterators of a CopyOnWriteArrayList work on a snapshot, so the loops in isSectionEnabled and
     * matchesPrintSize never throw ConcurrentModificationException.
     */
    @SerializedName("formats")
    private List<Format> formats = new CopyOnWriteArrayList<>();

    public final String getName() {
        return this.name;
    }

    public final List<Format> getFormats() {
        return this.formats;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final boolean getHidden() {
        return this.hidden;
    }

    public final long getId() {
        return this.formatId;
    }

    /**
     * Never returns null: with no key, id 12 yields "12", so a section keyed "12" and an unkeyed
     * section with id 12 are equal and share a preference entry.
     */
    public final String getKey() {
        String key = this.key;
        return key == null ? String.valueOf(this.formatId) : key;
    }

    // Looks up the menu name by id first, then by key
    public String getDisplayName() {
        // The two fixed keys map straight to their resources; any other section looks up a
        // "campaignmenu" resource by numeric id.
        String key = this.getKey();
        String displayName;
        if (Intrinsics.areEqual(key, "CUSTOM_FORMATS")) {
            displayName = ResourceHelper.getString(R.string.custom);
        } else if (Intrinsics.areEqual(key, "PRINTABLE_FORMATS")) {
            displayName = ResourceHelper.getString(R.string.printables);
        } else {
            try {
                displayName = ResourceHelper.getString(ResourceHelper.getResourceId("campaignmenu" + this.formatId, "string"));
                // Names over 20 characters are cut to the trimmed text before the first '&';
                // "Birthday & Party Invitations" (28 characters) becomes "Birthday". Without an
                // '&', the whole name is trimmed.
                if (displayName.length() > 20) {
                    displayName = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.substringBefore(displayName, '&', displayName)).toString();
                }
            } catch (Throwable e) {
                // A second lookup by key is tried only when the key is not just the id as text,
                // since that lookup would repeat the one that failed.
                if (!Intrinsics.areEqual(this.getKey(), String.valueOf(this.formatId))) {
                    try {
                        String menuName = ResourceHelper.getString(ResourceHelper.getResourceId("campaignmenu" + this.getKey(), "string"));
                        if (menuName.length() > 20) {
                            menuName = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.substringBefore(menuName, '&', menuName)).toString();
                        }
                        return menuName;
                    } catch (Throwable e1) {
                        AppLogger.logDebug("NO KEY FOUND campaign:menu:" + this.getKey());
                    }
                } else {
                    AppLogger.logDebug("NO KEY FOUND campaign:menu:" + this.getKey());
                }
                // A null result makes getLabel fall back to the stored name.
                displayName = null;
            }
        }

        return displayName;
    }

    public final void setId(long formatId) {
        this.formatId = formatId;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this section.
     */
    public final void setFormats(List<Format> formats) {
        this.formats = new CopyOnWriteArrayList<>(formats);
    }

    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** The label is the name unless the key gives a display name. */
    public final void setLabel(String label) {
        this.name = label;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean isShowOnMenu() {
        return this.showOnMenu;
    }

    public final boolean getShowOnMenu() {
        return this.showOnMenu;
    }

    public final void setShowOnMenu(boolean showOnMenu) {
        this.showOnMenu = showOnMenu;
    }

    public final String getLabel() {
        String label = this.getDisplayName();
        return label == null ? this.name : label;
    }

    // A disabled section still counts as enabled while any of its formats is enabled
    public boolean isSectionEnabled() {
        // An absent preference counts as enabled. When the stored flag is false, the section still
        // reports enabled if any of its formats does.
        SharedPreferences prefs = UsageKt.getPrefs();
        // The preference name depends on getKey, so changing the key or id of a keyless section
        // points it at a different stored flag.
        String prefsKey = "userPrefsKeyFormatSectionEnabled" + this.getKey();
        boolean enabled = true;
        if (!prefs.getBoolean(prefsKey, true)) {
            boolean anyFormatEnabled = false;
            for (Format format : this.formats) {
                if (format.isSectionEnabled()) {
                    anyFormatEnabled = true;
                    break;
                }
            }

            enabled = anyFormatEnabled;
        }

        return enabled;
    }

    /**
     * Writes under the same name that isSectionEnabled reads.
     */
    public void setSectionEnabled(boolean enabled) {
        PreferencesKt.putBoolean2(UsageKt.getPrefs(), "userPrefsKeyFormatSectionEnabled" + this.getKey(), enabled);
    }

    /**
     * Equality requires the exact same class and the same getKey, consistent with hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && Intrinsics.areEqual(this.getClass(), other.getClass())) {
            FormatSection section = (FormatSection) other;
            return Intrinsics.areEqual(this.getKey(), section.getKey());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.getKey().hashCode();
    }

    public boolean matchesPrintSize() {
        // The loop stops at the first format whose matchesPrintSize returns true, and later formats are not
        // closed.
        for (Format format : this.formats) {
            if (format.matchesPrintSize()) {
                return true;
            }
        }

        return false;
    }
}
