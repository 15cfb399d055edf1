/*
 * Shared base for brand-kit items that are backed by a media source string and an integer type.
 * The JSON constructor reads name, source and type from the data object, and putAssetFields writes
 * type and source back. The display getters derive a URL from source: type 2 is handled by file
 * extension and returned as a direct path, while other types go through UtilsKt.toSizedMediaUrl
 * with a variant segment. Subclasses supply copy.
 */
package app.model;

import android.content.Context;

import com.dorderio.app.model.Media;
import com.dorderio.app.model.Size;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaAsset extends BrandKitItem {

    public String source;

    /**
     * Defaults to 100 by 100; the JSON constructor does not read a size, so the value stays until
     * setSize is called.
     */
    public Size size = new Size(100, 100);

    public int type;

    @Override
    public JSONObject putAssetFields(JSONObject jsonObject) throws JSONException {
        JSONObject put = jsonObject.put("type", this.type).put("source", this.source);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(put, "jo.put(\"type\", contentType).put(\"source\", source)");
        return put;
    }

    public abstract MediaAsset copy();

    public final int getType() {
        return this.type;
    }

    public final String getSource() {
        return this.source;
    }

    public final void setSize(Size size) {
        this.size = size;
    }

    @Override
    public String getDescription() {
        String svgSource = null;
        // Platform-only items report no description at all.
        if (isPlatformUseOnly()) {
            return null;
        }
        // For type 2, a .png source (case ignored) is reported with its extension swapped, so
        // "logo.PNG" becomes "logo.svg"; other sources are returned unchanged.
        if (this.type == 2) {
            String source = this.source;
            if (source != null && kotlin.text.StringsKt.endsWith(source, ".png", true)) {
                String source2 = this.source;
                if (source2 != null) {
                    svgSource = kotlin.text.StringsKt.substringBeforeLast(source2, '.', source2) + ".svg";
                }
                return svgSource;
            }
        }
        return this.source;
    }

    @Override
    public String getThumbUrl() {
        String source;
        // The type 2 cases are checked in order: .png is returned as is, .svg is rewritten to .png
        // ("a.svg" gives "a.png"), and any other non-null source is returned as is.
        if (this.type == 2 && (source = this.source) != null && kotlin.text.StringsKt.endsWith(source, ".png", true)) {
            return this.source;
        }
        if (this.type == 2 && (source = this.source) != null && kotlin.text.StringsKt.endsWith(source, ".svg", true)) {
            String source2 = this.source;
            kotlin.jvm.internal.Intrinsics.checkNotNull(source2);
            return kotlin.text.StringsKt.replaceAfterLast(source2, '.', "png", source2);
        }
        if (this.type == 2 && this.source != null) {
            return this.source;
        }
        // Reached for other types or for a null source; a null source yields an empty string, not
        // null.
        return this.source != null ? UtilsKt.toSizedMediaUrl(this.source, "/thumb/") : "";
    }

    @Override
    public String getSummary(Context context) {
        // Type 2 skips the sized variant and returns the raw source, which may be null.
        if (this.type == 2) {
            return this.source;
        }
        String source = this.source;
        if (source == null) {
            return null;
        }
        // Only a ToolbarActivity can report a tablet; any other Context gets the /mobile/ variant.
        boolean isTablet = context instanceof ToolbarActivity && ((ToolbarActivity) context).isTablet;
        return UtilsKt.toSizedMediaUrl(source, isTablet ? "/tab/" : "/mobile/");
    }

    @Override
    public Media toMedia() {
        Media media = super.toMedia();
        // The media URL is the raw source, not a sized variant.
        media.setUrl(this.source);
        media.setSize(this.size.copy(this.size.getWidth(), this.size.getHeight()));
        return media;
    }

    public MediaAsset(String type) {
        super(0L, type, 0, 0L);
    }

    public MediaAsset(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        JSONObject data = jsonObject.getJSONObject("data");
        this.name = data.optString("name");
        this.source = data.optString("source");
        // getInt throws JSONException when type is missing or not numeric, while optString gives
        // an empty string for a missing name or source.
        this.type = data.getInt("type");
    }
}
