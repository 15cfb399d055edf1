/*
 * Logo kind of media asset: it inherits the source, type and size handling of MediaAsset and adds
 * how a logo is stored in the cache and copied. addTo works on the list that
 * CacheKt.getBrandKitTextsById holds for the folder, and copy and clone both rebuild the logo from
 * its own JSON.
 */
package app.model;

import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.CacheKt;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogoAsset extends MediaAsset {
    public LogoAsset() {
        super(BrandKitAssetType.LOGO.toString());
    }

    @Override
    public BrandKitAssetType addTo(BrandKitContext context, long folderId, boolean requireNew) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // A null list means nothing is cached for the folder; with requireNew false, an item whose
        // assetId is already in the list is inserted again at index 0.
        List<LogoAsset> list = (List) CacheKt.getBrandKitTextsById(context).get(folderId);
        if (requireNew) {
            // Only added when the cached list exists and does not hold this item yet
            boolean hasNone = true;
            if (list != null) {
                for (LogoAsset item : list) {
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
        return BrandKitAssetType.LOGO;
    }

    @Override
    public MediaAsset copy() {
        // Delegates to clone, so the result is a new LogoAsset built from JSON, not this instance.
        return clone();
    }

    @Override
    public LogoAsset clone() {
        try {
            JSONObject json = toJson();
            json.put("id", this.assetId);
            // The id is added after toJson so that the rebuilt logo keeps the same assetId.
            return new LogoAsset(json);
        } catch (Throwable t) {
            // Any failure, including a checked JSONException, is rethrown as is and not wrapped.
            throw sneakyThrow(t);
        }
    }

    public LogoAsset(String type) {
        super(type);
    }

    public LogoAsset(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
