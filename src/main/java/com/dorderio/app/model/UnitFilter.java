/*
 * Lists the paper-size filters a user can pick as option items, each pairing a string resource for
 * its paper size label with the units it covers. getTitle builds a phrase from the units and puts
 * it in brackets after the label. It reaches both through getUnits and getPaperSizeText, so the
 * overrides in AUTO and US_SIZES shape its result. AUTO picks its units from the user's country at
 * each call.
 */
package com.dorderio.app.model;

import android.graphics.drawable.Drawable;

import androidx.annotation.StringRes;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.fragment.OptionItem;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import app.display.ResourceHelper;

import java.util.Iterator;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

public enum UnitFilter implements OptionItem {
    AUTO(R.string.automatic) {
        @Override
        public String[] getUnits() {
            // The stored country code wins; the current locale's country is used only when that
            // code is null.
            String userCountry = UsageKt.getCountryCode();
            if (userCountry == null)
                userCountry = UsageKt.getCurrentLocale().getCountry();

            // The US and Canada country codes select the "in" unit of US_SIZES; any other country
            // gets "cm" and "mm" from INTERNATIONAL_SIZES.
            return (Intrinsics.areEqual(userCountry, Locale.US.getCountry()) || Intrinsics.areEqual(userCountry, Locale.CANADA.getCountry()) ?
                    US_SIZES : INTERNATIONAL_SIZES).getUnits();
        }
    },
    US_SIZES(0, "in") {
        @Override
        public String getPaperSizeText() {
            String usCode    = Locale.US.getCountry();
            String canCode   = Locale.CANADA.getCountry();

            // Each code becomes the country's display name in the default locale, and the two
            // names are joined with the syntax_s1_and_s2 pattern.
            String usCountry = Intrinsics.areEqual(usCode, "AP") ?
                    "Asia/Pacific Region" :
                    new Locale("", HelpersKt.upperCaseLocaleIndependent(usCode)).getDisplayCountry();
            String canCountry = Intrinsics.areEqual(canCode, "AP") ?
                    "Asia/Pacific Region" :
                    new Locale("", HelpersKt.upperCaseLocaleIndependent(canCode)).getDisplayCountry();

            return ResourceHelper.getStringWithArgs(R.string.syntax_s1_and_s2, usCountry, canCountry);
        }
    },
    INTERNATIONAL_SIZES(R.string.international, "cm", "mm"),
    ALL_SIZES(R.string.all_sizes, "in", "cm", "mm");

    private final Integer iconId;
    private final Integer titleId;
    private final int paperSizeTextId;
    private final String[] units;
    private final String contentDescription;
    private Drawable icon;

    UnitFilter(@StringRes int paperSizeTextId, String... units) {
        // iconId and titleId are null for every constant, and icon is never assigned in this enum,
        // so those getters return null.
        iconId = null;
        titleId = null;
        this.paperSizeTextId = paperSizeTextId;
        this.units = units;
        this.contentDescription = HelpersKt.toLowerCaseName(this);
    }

    @Override
    public final Integer getTitleId() {
        return titleId;
    }

    @Override
    public final Integer getIconId() {
        return iconId;
    }

    public String getPaperSizeText() {
        return ResourceHelper.getString(paperSizeTextId);
    }

    public String[] getUnits() {
        return units;
    }

    @Override
    public String getContentDescription() {
        return contentDescription;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getTitle() {
        String unitsSummary;

        // Example for ALL_SIZES: its three units take the default branch, giving "in" followed by
        // syntax_enumeration applied to "cm" and then to "mm". Two units are joined with
        // syntax_s1_and_s2, and a single unit is used as it is.
        switch (getUnits().length) {
            case 0:
                unitsSummary = null;
                break;
            case 1:
                unitsSummary = ArraysKt.single(getUnits());
                break;
            case 2:
                unitsSummary = ResourceHelper.getStringWithArgs(R.string.syntax_s1_and_s2, ArraysKt.first(getUnits()), ArraysKt.last(getUnits()));
                break;
            default:
                StringBuilder sb = new StringBuilder(ArraysKt.first(getUnits()));
                Iterator it = SequencesKt.drop(ArraysKt.asSequence(getUnits()), 1).iterator();
                while (it.hasNext()) {
                    String unit = (String) it.next();
                    sb.append(ResourceHelper.getStringWithArgs(R.string.syntax_enumeration, unit));
                }
                unitsSummary = sb.toString();
        }

        // With no units the title is only the paper size text; otherwise s1_s2_in_brackets
        // combines the label with the units phrase.
        return unitsSummary == null ? getPaperSizeText() : ResourceHelper.getStringWithArgs(R.string.s1_s2_in_brackets, getPaperSizeText(), unitsSummary);
    }
}
