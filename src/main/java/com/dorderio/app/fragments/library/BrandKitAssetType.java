/*
 * Enumerates the brand-kit asset kinds. For each one it decides whether the kind is cacheable,
 * builds its endpoint path, names it for display and turns a JSON object into the matching model
 * item. parseType maps a type string back to a constant, handling CONTENT's custom string first.
 * buildEndpoint reads the active company key and the app config to choose between an assets path
 * and a library path. Each constructor receives a mask or marker that settles the cacheable flag.
 */
package com.dorderio.app.fragments.library;

import app.model.BrandKitColor;
import app.model.BrandKitItem;
import app.model.FolderAsset;
import app.model.IconAsset;
import app.model.LogoAsset;
import app.model.TextAsset;
import app.model.VideoAsset;

import app.display.Titled;

import app.core.AppLogger;

import app.callbacks2.AppConfig;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.model.BrandKitContent;
import com.dorderio.app.model.BrandKitFont;
import com.dorderio.app.model.BrandKitImage;
import com.dorderio.app.model.BrandKitPalette;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.util.HelpersKt;

import java.util.Arrays;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants built with (false, 1) are not cacheable; COLOR, FONT, PALETTE and CONTENT are
 * cacheable.
 */
public enum BrandKitAssetType implements Titled {
    COLOR(true),
    IMAGE(false, 1),
    LOGO(false, 1),
    ICON(false, 1) {
        @Override
        public String getPluralName() {
            return "elements";
        }
    },
    VIDEO(false, 1),
    TEXT(false, 1),
    FONT(true),
    FOLDER(false, 1),
    PALETTE(true),
    CONTENT(true, null) {
        @Override
        public String toString() {
            StringBuilder sbU = new StringBuilder("Placeholder");
            sbU.append(getDescription());
            return sbU.toString();
        }

        @Override
        public String getPluralName() {
            return "fields";
        }
    };
    
    public static final String ADD = "ADD";
    public static final String ADD_EXTRA = "ADD_EXTRA";
    public static final String SECTION = "SECTION";
    public static final Companion Companion = new Companion(null);

    /** The constant of a type string, see {@link Companion#parseType(String)}. */
    public static BrandKitAssetType parseType(String type) {
        return Companion.parseType(type);
    }
    private final boolean cacheable;

    /**
     * Bit 1 of mask marks companyFlow as omitted; it then follows isCompanyFlow().
     */
    public static String buildEndpoint$default(BrandKitAssetType brandKitAssetType, boolean companyFlow, long[] ids, int mask, Object obj) {
        if ((mask & 1) != 0) {
            companyFlow = UsageKt.isCompanyFlow();
        }
        return brandKitAssetType.buildEndpoint(companyFlow, ids);
    }

    /**
     * Bit 2 of mask marks justCreated as omitted; it then defaults to false.
     */
    public static BrandKitItem createAsset$default(BrandKitAssetType brandKitAssetType, JSONObject jSONObject, boolean justCreated, int mask, Object obj) throws JSONException {
        if ((mask & 2) != 0) {
            justCreated = false;
        }
        return brandKitAssetType.createAsset(jSONObject, justCreated);
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getDescription() {
        return HelpersKt.snakeCaseToTitle(getName());
    }

    @Override
    public int getOrder() {
        return ordinal();
    }

    public final boolean isCacheable() {
        return this.cacheable;
    }

    /**
     * With companyFlow false, or for the two fixed keys, the path is
     * brand/companies/<getCompanyIdForApi>/library/<segment>. Only another company key in company
     * flow gets the assets path, keyed by that key. The segment is toLowerCaseName of the constant
     * plus s, so the getPluralName overrides of ICON and CONTENT do not apply here.
     */
    public final String buildEndpoint(boolean companyFlow, long... ids) {
        Intrinsics.checkNotNullParameter(ids, "getIds");
        String activeCompanyKey = UsageKt.getActiveCompanyKey();
        boolean useAssets = false;
        // The "dorderio" and "1" company keys always use the library path. Other keys use the
        // assets path only when they differ from the value taken from the configured company keys.
        if (companyFlow && !Intrinsics.areEqual(activeCompanyKey, "dorderio") && !Intrinsics.areEqual(activeCompanyKey, "1")) {
            String[] companyKeys = AppConfig.instance.getCompanyKeys();
            // A null or empty key list gives null here. In company flow, any non-null active key
            // other than the two fixed ones then takes the assets path.
            useAssets = !Intrinsics.areEqual(activeCompanyKey, companyKeys != null ? (String) ArraysKt.firstOrNull(companyKeys) : null);
        }
        String baseEndpoint = useAssets
                ? String.format("brand/companies/%1$s/assets/%2$ss", Arrays.copyOf(new Object[]{activeCompanyKey, HelpersKt.toLowerCaseName(this)}, 2))
                : String.format("brand/companies/%1$s/library/%2$ss", Arrays.copyOf(new Object[]{UsageKt.getCompanyIdForApi(), HelpersKt.toLowerCaseName(this)}, 2));
        Intrinsics.checkNotNullExpressionValue(baseEndpoint, "format(this, *args)");
        StringBuilder sb = new StringBuilder(baseEndpoint);
        int length = ids.length;
        int i = 0;
        int appended = 0;
        // Appends each id as an in[] query parameter
        while (i < length) {
            long id = ids[i];
            // The first id opens the query with ? and later ones join with &, so ids 5 and 9 give
            // ...?in[]=5&in[]=9. An empty ids array leaves the path without a query.
            sb.append(appended == 0 ? '?' : '&');
            sb.append("in[]=");
            sb.append(id);
            i++;
            appended++;
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "endpoint.toString()");
        return string;
    }

    /**
     * Used for display naming; ICON and CONTENT override it with elements and fields.
     */
    public String getPluralName() {
        return HelpersKt.toLowerCaseName(this) + 's';
    }

    /**
     * Builds the model class for this type and stores justCreated on the result.
     */
    public final BrandKitItem createAsset(JSONObject joAsset) throws JSONException {
        return createAsset(joAsset, false);
    }

    /**
     * Maps each constant to its model class and passes the whole JSON object to that constructor,
     * which may throw JSONException. The switch covers all ten constants, so the default branch is
     * never reached for a real constant.
     */
    public final BrandKitItem createAsset(JSONObject joAsset, boolean justCreated) throws JSONException {
        BrandKitItem brandKitItem;
        Intrinsics.checkNotNullParameter(joAsset, "joAsset");
        switch (this) {
            case COLOR:
                brandKitItem = new BrandKitColor(joAsset);
                break;
            case IMAGE:
                brandKitItem = new BrandKitImage(joAsset);
                break;
            case LOGO:
                brandKitItem = new LogoAsset(joAsset);
                break;
            case ICON:
                brandKitItem = new IconAsset(joAsset);
                break;
            case VIDEO:
                brandKitItem = new VideoAsset(joAsset);
                break;
            case TEXT:
                brandKitItem = new TextAsset(joAsset);
                break;
            case FONT:
                brandKitItem = new BrandKitFont(joAsset);
                break;
            case FOLDER:
                brandKitItem = new FolderAsset(joAsset);
                break;
            case PALETTE:
                brandKitItem = new BrandKitPalette(joAsset);
                break;
            case CONTENT:
                brandKitItem = new BrandKitContent(joAsset);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The flag is stored after construction, so the model constructors cannot see it.
        brandKitItem.justCreated = justCreated;
        return brandKitItem;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    BrandKitAssetType(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * Bit 1 of mask forces cacheable to false whatever was passed; every constant built with
     * (false, 1) comes out false.
     */
    BrandKitAssetType(boolean cacheable, int mask) {
        this.cacheable = (mask & 1) != 0 ? false : cacheable;
    }

    /**
     * Used by CONTENT, whose body overrides methods; the marker is ignored and cacheable is kept
     * as given.
     */
    BrandKitAssetType(boolean cacheable, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this.cacheable = cacheable;
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        /**
         * CONTENT is matched first against its own toString, Placeholder followed by its
         * description, since that text is not a constant name. Other strings go through
         * toUpperCaseUs and valueOf. An unknown name is logged and null is returned, so callers
         * must handle null. A null type throws.
         */
        public final BrandKitAssetType parseType(String type) {
            BrandKitAssetType brandKitAssetType;
            Intrinsics.checkNotNullParameter(type, "type");
            BrandKitAssetType brandKitAssetType2 = BrandKitAssetType.CONTENT;
            if (!Intrinsics.areEqual(type, brandKitAssetType2.toString())) {
                try {
                    brandKitAssetType = BrandKitAssetType.valueOf(HelpersKt.toUpperCaseUs(type));
                } catch (Throwable th) {
                    AppLogger.logError(new Exception("Unknown brand asset type " + type));
                    brandKitAssetType = null;
                }
                return brandKitAssetType;
            }
            return brandKitAssetType2;
        }
    }
}
