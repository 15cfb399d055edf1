/*
 * Holds a brand kit image or background asset identified by a source URL. putAssetFields writes
 * the type as a 1-based number together with the source. The JSON constructor reads them back from
 * the "data" object, undoing the shift. addTo puts the image into the cached list for a kit. The
 * URL helpers swap the image folder for a device-specific or thumbnail variant.
 */
package com.dorderio.app.model;

import android.content.Context;

import app.model.BrandKitItem;

import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrandKitImage extends BrandKitItem {
    public enum Type {
        IMAGE,
        BACKGROUND
    }

    public Type type = Type.IMAGE;

    public Size size = new Size(100, 100);

    public String source;

    @Override
    public JSONObject putAssetFields(JSONObject jo) throws JSONException {
        // IMAGE is written as 1 and BACKGROUND as 2. The JSON constructor subtracts 1 to get back
        // the ordinal.
        JSONObject p = jo.put("type", this.type.ordinal() + 1).put("source", this.source);

        return p;
    }

    @Override
    public BrandKitAssetType addTo(BrandKitContext context, long kitId, boolean ifNew) {
        // With ifNew, returns null when the kit has no cached list or already holds an image with
        // the same assetId. Otherwise the image goes to the front of the list, when there is one,
        // and IMAGE is returned. Without ifNew a missing list still yields IMAGE with nothing
        // added.
        List<BrandKitImage> itemsWithinCache = (List) CacheKt.getBrandKitImagesById(context).get(kitId);

        if (ifNew) {
            // Only cached kits without an image of the same id take this one
            boolean isNew = itemsWithinCache != null;
            if (isNew) {
                for (BrandKitImage img : itemsWithinCache) {
                    if (img.assetId == assetId) {
                        isNew = false;
                        break;
                    }
                }
            }
            if (!isNew) {
                return null;
            }
        }

        if (itemsWithinCache != null) itemsWithinCache.add(0, this);
        return BrandKitAssetType.IMAGE;
    }

    @Override
    public String getDescription() {
        // Platform-only items have no description.
        return isPlatformUseOnly() ? null : this.source;
    }

    public BrandKitImage(String type, int mask) {
        // When bit 1 of mask is set, the given type is replaced by BrandKitAssetType.IMAGE's
        // string. With mask 0 the given type is kept.
        this((mask & 1) != 0 ? BrandKitAssetType.IMAGE.toString() : type);
    }

    public BrandKitImage(String type) {
        super(0L, type, 0, 0L);
    }

    @Override
    public String getSummary(Context context) {
        // Uses "/tab/" only for a ToolbarActivity flagged as tablet. Every other context, and a
        // phone, gets "/mobile/". A null source gives null.
        return this.source != null ? UtilsKt.replaceImageFolder(this.source, (context instanceof ToolbarActivity ? ((ToolbarActivity) context).isTablet : false) ? "/tab/" : "/mobile/") : null;
    }

    @Override
    public String getThumbUrl() {
        String tmp = this.source;
        // A null source gives an empty string here, not null.
        return tmp != null ? UtilsKt.replaceImageFolder(tmp, "/thumb/") : "";
    }

    @Override
    public BrandKitImage clone() {
        try {
            // Clones by round-tripping through JSON with the id added. Any JSONException is
            // rethrown unchecked through sneakyThrow.
            JSONObject put = toJson().put("id", this.assetId);

            return new BrandKitImage(put);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public BrandKitImage(JSONObject json) throws JSONException {
        super(json);

        JSONObject jo = json.getJSONObject("data");
        this.name = jo.optString("name");
        this.source = jo.optString("source");

        // A missing "type" reads as 0, so it becomes -1 and the default IMAGE stays. 1 gives IMAGE
        // and 2 gives BACKGROUND. A number above 2 indexes past Type.values() and throws
        // ArrayIndexOutOfBoundsException.
        int i = jo.optInt("type");
        int it = i - 1;

        if (it > -1)
            this.type = Type.values()[it];
    }

    @Override
    public Media toMedia() {
        Media media = super.toMedia();
        media.setUrl(this.source);
        media.setSize(this.size.copy(this.size.getWidth(), this.size.getHeight()));
        return media;
    }

    public final void setType(Type type) {
        this.type = type;
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
