/*
 * Represents a folder entry of the brand kit that is read from JSON, written back to JSON and
 * inserted into a per-folder cache. The JSON constructor takes the name, folder id, size and first
 * content type from the nested data object, and putAssetFields writes size and a one-element types
 * array back. clone round-trips through toJson plus the asset id. addTo puts the item at the front
 * of the cached list for a folder, with an optional duplicate check.
 */
package app.model;

import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.CacheKt;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FolderAsset extends BrandKitItem {
    public String contentType = "";
    public long folderId2;
    public int size;

    public FolderAsset(String type) {
        super(0L, type, 0, 0L);
    }

    @Override
    public JSONObject putAssetFields(JSONObject jsonObject) throws JSONException {
        // types is always written as a single-element array, which matches the constructor, since
        // it reads only index 0.
        JSONObject result = jsonObject.put("size", this.size).put("types", new JSONArray().put(this.contentType));
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "jo.put(\"size\", size).put\u2026Array().put(contentType))");
        return result;
    }

    @Override
    public BrandKitAssetType addTo(BrandKitContext context, long folderId, boolean requireNew) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // Looks up the contents cache by folder id; a null result means no list is cached for that
        // folder.
        List<FolderAsset> list = (List) CacheKt.getBrandKitContentsById(context).get(folderId);
        if (requireNew) {
            // Only added when the cached list exists and does not hold this item yet
            boolean hasNone = true;
            if (list != null) {
                for (FolderAsset item : list) {
                    if (item.assetId == this.assetId) {
                        hasNone = false;
                        break;
                    }
                }
            }
            // Duplicates are matched by assetId alone, so a different object with the same assetId
            // counts as already present.
            if (list == null || !hasNone) {
                return null;
            }
        }
        // When requireNew is false and no list is cached, nothing is stored but FOLDER is still
        // returned.
        if (list != null) {
            list.add(0, this);
        }
        return BrandKitAssetType.FOLDER;
    }

    @Override
    public FolderAsset clone() {
        try {
            JSONObject json = toJson();
            // The id is put back after toJson so that the clone keeps this asset's assetId when
            // the JSON constructor runs.
            json.put("id", this.assetId);
            return new FolderAsset(json);
        } catch (Throwable t) {
            // sneakyThrow never returns; its RuntimeException return type only lets the call be
            // written as a throw, so no return is needed after it.
            throw sneakyThrow(t);
        }
    }

    public FolderAsset(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        JSONObject data = jsonObject.getJSONObject("data");
        this.name = data.optString("name");
        this.folderId2 = data.optLong("id");
        this.size = data.optInt("size");
        JSONArray types = data.optJSONArray("types");
        // org.json's optString(0) gives an empty string for an empty array, so firstType is null
        // only when types is absent, and contentType then keeps its initial empty string.
        String firstType = types == null ? null : types.optString(0);
        this.contentType = firstType == null ? this.contentType : firstType;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
