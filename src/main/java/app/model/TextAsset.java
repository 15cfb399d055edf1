/*
 * Text style entry of the brand kit: font, size, color, spacing, underline and default content.
 * The JSON constructor resolves the font family and style by name and weight, clamps size and
 * spacings to fixed ranges, and decodes the integer color into a hex string through setColor.
 * putAssetFields writes the settings back under the keys the constructor reads. addTo uses the
 * list that CacheKt.getBrandKitVideosById holds for the folder, and clone round-trips through
 * JSON.
 */
package app.model;

import android.graphics.Color;

import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.CacheKt;
import com.dorderio.app.model.TextSettings;
import com.dorderio.app.utilities.UtilsKt;

import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import app.display.ResourceHelper;
import app.core.AppLogger;

public final class TextAsset extends BrandKitItem {

    public TextSettings settings;

    public String colorHex = "#FFFFFF";

    /**
     * Raw color integer as received; colorHex is derived from it by setColor, so both should be
     * set through that method.
     */
    public int colorCode;

    public String defaultContent;

    public TextAsset(String type) {
        super(0L, type, 0, 0L);
        this.settings = new TextSettings(new FontVariant(new FontFamily(""), "", false, false, 12), 0.0f);
    }

    @Override
    public JSONObject putAssetFields(JSONObject jsonObject) throws JSONException {
        // The keys map to settings fields the same way the constructor fills them: letter_spacing
        // from lineSpacing, word_spacing from letterSpacing and line_spacing from
        // paragraphSpacing, so a clone keeps each value.
        JSONObject put = jsonObject.put("size", Float.valueOf(this.settings.fontSize)).put("family", this.settings.font.fontFamily.getFamily()).put("color_code", this.colorCode).put("letter_spacing", Float.valueOf(this.settings.lineSpacing)).put("word_spacing", Float.valueOf(this.settings.letterSpacing)).put("line_spacing", Float.valueOf(this.settings.paragraphSpacing)).put("weight", UtilsKt.toFontWeight(this.settings.font.style)).put("italic", this.settings.font.isItalic()).put("underline", this.settings.underline).put("default_content", this.defaultContent);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(put, "jo\n            .put(\"siz\u2026content\", defaultContent)");
        return put;
    }

    public final void setColor(int color) {
        this.colorCode = color;
        OkHttpClient client = UtilsKt.httpClient;
        // The color code holds blue in the high byte and red in the low byte
        int blue = color / 65536;
        int rest = color - 65536 * blue;
        int green = rest / 256;
        this.colorHex = ResourceHelper.toColorHex(Color.rgb(rest - green * 256, green, blue));
    }

    @Override
    public BrandKitAssetType addTo(BrandKitContext context, long folderId, boolean requireNew) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // A null list means nothing is cached for the folder; duplicates are matched by assetId
        // only.
        List<TextAsset> list = (List) CacheKt.getBrandKitVideosById(context).get(folderId);
        if (requireNew) {
            // Only added when the cached list exists and does not hold this item yet
            boolean hasNone = true;
            if (list != null) {
                for (TextAsset item : list) {
                    if (item.assetId == this.assetId) {
                        hasNone = false;
                        break;
                    }
                }
            }
            if (list == null || !hasNone) {
                return null;
            }
        }
        if (list != null) {
            list.add(0, this);
        }
        return BrandKitAssetType.TEXT;
    }

    @Override
    public TextAsset clone() {
        try {
            JSONObject json = toJson();
            json.put("id", this.assetId);
            // The id is added after toJson so that the rebuilt text asset keeps the same assetId;
            // failures are rethrown unwrapped.
            return new TextAsset(json);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public TextAsset(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        JSONObject data = jsonObject.getJSONObject("data");
        String name = data.optString("name");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(name, "joData.optString(\"name\")");
        // An empty name becomes null instead of an empty string.
        this.name = name.length() == 0 ? null : data.optString("name");
        // color_code is required: getInt throws JSONException when it is missing.
        setColor(data.getInt("color_code"));
        String content = data.optString("default_content");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(content, "joData.optString(\"default_content\")");
        // defaultContent stays null when the key is missing or empty.
        if (content.length() != 0) {
            this.defaultContent = data.optString("default_content");
        }
        boolean notListed = false;
        String familyName = data.optString("family");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(familyName, "familyName");
        // A family not found by name is taken from findLocalOrNew and flagged notListed for the
        // FontVariant.
        FontFamily fontFamily = FontFamily.Lookup.INSTANCE.findByName(familyName);
        if (fontFamily == null) {
            fontFamily = FontFamily.Lookup.INSTANCE.findLocalOrNew(familyName);
            notListed = true;
        }
        // get throws JSONException when weight is absent. The strings bold, regular and normal map
        // to 700, 400 and 400, an Integer is used as is, and any other string or value type gives
        // 0.
        Object weightValue = data.get("weight");
        int weight;
        if (weightValue instanceof String) {
            switch ((String) weightValue) {
                case "bold":
                    weight = 700;
                    break;
                case "regular":
                case "normal":
                    weight = 400;
                    break;
                default:
                    weight = 0;
                    break;
            }
        } else if (weightValue instanceof Integer) {
            weight = ((Number) weightValue).intValue();
        } else {
            weight = 0;
        }
        // An explicit integer 0 also lands here, so every unknown weight falls back to 400.
        if (weight == 0) {
            weight = 400;
            AppLogger.log("CANT PARSE WEIGHT, USING 400 +++++++++++++++++++++++++++++++++++++++++++++++");
        }
        // italic is required: getBoolean throws JSONException when it is missing or not
        // boolean-like.
        boolean italic = data.getBoolean("italic");
        // When the family has no exact style for this weight and slant, the closest one is used
        // instead.
        String style = fontFamily.getStyleName(weight, italic);
        if (style == null) {
            style = fontFamily.findClosestStyle(weight, italic);
            AppLogger.log("DID NOT FIND STYLE, USING CLOSEST ++++++++++++++++++++++++++++++++++++++++++");
        }
        // Size defaults to 22 and is clamped to 8..999, so 5 becomes 8 and 1200 becomes 999.
        float size = (float) data.optDouble("size", 22.0d);
        FontVariant fontVariant = new FontVariant(fontFamily, style, notListed, false);
        this.settings = new TextSettings(fontVariant, size < 8.0f ? 8.0f : size > 999.0f ? 999.0f : size);
        // Each spacing defaults to 0 when its key is missing; the clamps are -10..300 for
        // paragraphSpacing, 0..300 for letterSpacing and -5..300 for lineSpacing.
        float lineSpacing = (float) data.optDouble("line_spacing", 0.0d);
        this.settings.paragraphSpacing = lineSpacing < -10.0f ? -10.0f : lineSpacing > 300.0f ? 300.0f : lineSpacing;
        float wordSpacing = (float) data.optDouble("word_spacing", 0.0d);
        this.settings.letterSpacing = wordSpacing < 0.0f ? 0.0f : wordSpacing > 300.0f ? 300.0f : wordSpacing;
        float letterSpacing = (float) data.optDouble("letter_spacing", 0.0d);
        this.settings.lineSpacing = letterSpacing < -5.0f ? -5.0f : letterSpacing > 300.0f ? 300.0f : letterSpacing;
        // underline is required as well and throws when missing.
        this.settings.underline = data.getBoolean("underline");
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
