/*
 * Base for brand-kit assets. It holds the id, type, order, folder, metadata, licence and tags
 * shared by all of them, reads them from an API item object and writes them back in toJson. Each
 * subclass adds its own fields under data through putAssetFields and decides how addTo stores it.
 * toMedia turns an item into a library Media for display using the thumbnail URL, which defaults
 * to empty, while summary and description default to null.
 */
package app.model;

import android.content.Context;

import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.Media;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BrandKitItem implements Cloneable {
    public long assetId;
    public transient BrandKitContext context;
    public final String defaultThumbUrl = "";
    public long folderId;
    public boolean justCreated;
    /** Marks an item sent to be created on the server. */
    public boolean forUpload;
    public JSONObject licence;
    public JSONObject meta;
    public String name;
    public boolean ordered;
    public int order;
    public JSONArray tags;
    public String type;

    public abstract JSONObject putAssetFields(JSONObject json) throws JSONException;

    /**
     * Fills in defaults chosen by mask: bit 2 uses the item's own folderId and bit 4 forces
     * aiTransient to false, so mask 6 calls addTo(context, item.folderId, false).
     */
    public static BrandKitAssetType addTo$default(BrandKitItem item, BrandKitContext context, long folderId, boolean aiTransient, int mask, Object marker) {
        return item.addTo(context, (mask & 2) != 0 ? item.folderId : folderId, (mask & 4) != 0 ? false : aiTransient);
    }

    public abstract BrandKitAssetType addTo(BrandKitContext context, long folderId, boolean aiTransient);

    /** A new item without an order goes to the end of its list: toJson leaves the order out. */
    public final boolean getAddToEnd() {
        return this.ordered;
    }

    public final void setAddToEnd(boolean addToEnd) {
        this.ordered = addToEnd;
    }

    public final JSONObject getLicence() {
        return this.licence;
    }

    public final String getLicenceId() {
        JSONObject licence = this.licence;
        return licence == null ? null : HelpersKt.optStringOrNull(licence, "licence_id", null);
    }

    public final boolean isPlatformUseOnly() {
        JSONObject licence = this.licence;
        // optString gives an empty string when licence_type is absent, and a null licence compares
        // as null, so both cases count as not platform-use-only.
        return kotlin.jvm.internal.Intrinsics.areEqual(licence == null ? null : licence.optString("licence_type"), "platform_use_only");
    }

    public BrandKitItem(long assetId, String type, int order, long folderId) {
        this.assetId = assetId;
        this.type = type;
        this.order = order;
        this.folderId = folderId;
    }

    public final JSONObject toJson() {
        try {
            OkHttpClient httpClient = UtilsKt.httpClient;
            JSONObject json = new JSONObject().put("type", this.type);
            JSONObject data = new JSONObject();
            String name = this.name;
            if (name != null) {
                data.put("name", name);
            }
            // name goes into data only when it is set, and the subclass fields are added beside
            // it.
            JSONObject result = json.put("data", putAssetFields(data));
            JSONObject meta = this.meta;
            if (meta != null) {
                result.put("meta", meta);
            }
            JSONArray tags = this.tags;
            if (tags != null) {
                result.put("tags", tags);
            }
            // When ordered is false the order is written. When it is true the order is left out,
            // and for any type except CONTENT (compared ignoring case) the flag is also cleared,
            // so a second toJson call does write the order.
            if (!this.ordered) {
                result.put("order", this.order);
            } else if (!kotlin.text.StringsKt.equals(this.type, BrandKitAssetType.CONTENT.toString(), true)) {
                this.ordered = false;
            }
            long folderId = this.folderId;
            // A positive id is sent as is, a negative id sends an explicit JSON null, and 0 leaves
            // the key out; for example, -1 yields folder: null.
            if (folderId > 0) {
                result.put("folder", folderId);
            } else if (folderId < 0) {
                result.put("folder", JSONObject.NULL);
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** The item as the brand kit API takes it. */
    public final JSONObject getJo() {
        // Builds a new object on each call and carries the same side effect on ordered as toJson.
        return toJson();
    }

    public String getThumbUrl() {
        return this.defaultThumbUrl;
    }

    public String getSummary(Context context) {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public Media toMedia() {
        int typeAsset = Media.typeAsset;
        Media media = new Media(Media.typeLibrary);
        media.setJustCreated(this.justCreated);
        media.setThumbUrl(getThumbUrl());
        CharSequence thumbUrl = media.getThumbUrl();
        // An empty URL, such as the default one, becomes null on the Media.
        if (thumbUrl == null || thumbUrl.length() == 0) {
            media.setThumbUrl(null);
        }
        media.setMediaId(String.valueOf(this.assetId));
        media.setAssetId(String.valueOf(this.assetId));
        media.setAssetName(HelpersKt.toAssetName(this.name));
        return media;
    }

    public BrandKitItem(JSONObject joItem) throws JSONException {
        // type is required and getString throws without it, while id, order and folder default to
        // 0; name is left for subclasses to read.
        this(joItem.optLong("id"), joItem.getString("type"), joItem.optInt("order"), joItem.optLong("folder"));
        this.meta = joItem.optJSONObject("meta");
        this.licence = joItem.optJSONObject("licence");
        this.tags = joItem.optJSONArray("tags");
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
