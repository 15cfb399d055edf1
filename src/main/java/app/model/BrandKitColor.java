/*
 * Represents one brand-kit color. It reads a name, a palette and a packed integer color code from
 * an API item's data object, and unpacks the code into an Android color and a hex string. When the
 * item is serialized, it writes the code and palette back. Adding it to a context puts it at the
 * front of the cached color list, and clone copies it by a JSON round trip.
 */
package app.model;

import android.graphics.Color;

import app.display.ResourceHelper;
import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.model.CacheKt;

import java.util.Iterator;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrandKitColor extends BrandKitItem {
    /**
     * A value of 0 or less means no palette, and putAssetFields then leaves the palette key out.
     */
    public long paletteId;
    public String colorHex = "#FFFFFF";
    public int colorCode;
    public int colorRgb;

    /** The color the palette tiles show. */
    public final int getColor() {
        return colorRgb;
    }

    public BrandKitColor(String type, int mask) {
        // Bit 1 of mask selects the COLOR asset type; otherwise the given type is used.
        this((mask & 1) != 0 ? BrandKitAssetType.COLOR.toString() : type);
    }

    public BrandKitColor(String type) {
        super(0L, type, 0, 0L);
    }

    @Override
    public BrandKitAssetType addTo(BrandKitContext context, long folderId, boolean aiTransient) {
        // With aiTransient false, a null list is allowed: nothing is stored, but COLOR is still
        // returned.
        List<BrandKitColor> list = CacheKt.getBrandKitItems(context);
        if (aiTransient) {
            // Only added when the cached list exists and holds no color with the same id
            boolean ok = false;
            if (list != null) {
                ok = true;
                Iterator<BrandKitColor> iterator = list.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().assetId == assetId) {
                        ok = false;
                        break;
                    }
                }
            }
            // Null tells the caller that nothing was added, either because there is no cached list
            // or because a color with this assetId is already in it.
            if (!ok) {
                return null;
            }
        }
        if (list != null) {
            list.add(0, this);
        }
        return BrandKitAssetType.COLOR;
    }

    public BrandKitColor(JSONObject joItem) throws JSONException {
        super(joItem);
        JSONObject joData = joItem.getJSONObject("data");
        this.name = joData.optString("name");
        this.paletteId = joData.optLong("palette");
        // color_code is required and getInt throws without it, while a missing name or palette
        // falls back to an empty string or 0.
        setColor(joData.getInt("color_code"));
    }

    @Override
    public JSONObject putAssetFields(JSONObject json) throws JSONException {
        JSONObject result = json.put("color_code", this.colorCode);
        if (this.paletteId > 0) {
            result.put("palette", this.paletteId);
        }
        return result;
    }

    public final void setColor(int c) {
        this.colorCode = c;
        OkHttpClient httpClient = UtilsKt.httpClient;
        // The color code holds blue in the high byte and red in the low byte
        int blue = c / 65536;
        int redGreen = c - (blue * 65536);
        int green = redGreen / 256;
        this.colorHex = ResourceHelper.toHexString(this.colorRgb = Color.rgb(redGreen - (green * 256), green, blue));
    }

    @Override
    public BrandKitColor clone() {
        try {
            // toJson leaves id out, so it is put back before the JSON constructor parses the copy;
            // colorRgb and colorHex are rebuilt from color_code, and justCreated starts false
            // again.
            JSONObject joItem = toJson();
            JSONObject withId = joItem.put("id", assetId);
            return new BrandKitColor(withId);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
