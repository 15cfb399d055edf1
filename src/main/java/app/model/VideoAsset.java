/*
 * Video entry of the brand kit, holding an uploaded file URL, an external source id, a chosen
 * thumbnail and the thumbnail list. The JSON constructor reads these from the data object, and
 * putAssetFields writes back only those that are non-null. getVideoUrl prefers file and otherwise
 * derives an address from the youtu.be base and source; toMedia uses that URL. The summary and
 * thumbnail getters size the selected thumbnail with UtilsKt.toSizedVideoThumbUrl, and addTo uses
 * the list that CacheKt.getBrandKitLinksById holds for the folder.
 */
package app.model;

import android.content.Context;

import com.dorderio.app.fragments.library.BrandKitAssetType;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.CacheKt;
import com.dorderio.app.model.Media;
import com.dorderio.app.model.Size;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.HelpersKt;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoAsset extends BrandKitItem {

    public String source;

    public String file;

    public String selectedThumbnail;

    public JSONArray thumbnails;

    /**
     * Defaults to 100 by 100; the JSON constructor does not read a size.
     */
    public Size size = new Size(100, 100);

    public VideoAsset(String type) {
        super(0L, type, 0, 0L);
    }

    @Override
    public JSONObject putAssetFields(JSONObject jsonObject) throws JSONException {
        // Null fields are skipped rather than written as JSON null, so absent keys stay absent in
        // the output.
        if (this.file != null) {
            jsonObject.put("file", (Object) this.file);
        }
        if (this.source != null) {
            jsonObject.put("source", (Object) this.source);
        }
        if (this.selectedThumbnail != null) {
            jsonObject.put("selected_thumbnail", (Object) this.selectedThumbnail);
        }
        if (this.thumbnails != null) {
            jsonObject.put("thumbnails", this.thumbnails);
        }
        return jsonObject;
    }

    @Override
    public BrandKitAssetType addTo(BrandKitContext context, long folderId, boolean requireNew) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // A null list means nothing is cached for the folder; duplicates are matched by assetId
        // only.
        List<VideoAsset> list = (List) CacheKt.getBrandKitLinksById(context).get(folderId);
        if (requireNew) {
            // Only added when the cached list exists and does not hold this item yet
            boolean hasNone = true;
            if (list != null) {
                for (VideoAsset item : list) {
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
        return BrandKitAssetType.VIDEO;
    }

    public final String getSource() {
        return this.source;
    }

    @Override
    public Media toMedia() {
        Media media = super.toMedia();
        // The URL can be null when neither file nor a usable source is set.
        media.setUrl(getVideoUrl());
        media.setSize(this.size.copy(this.size.getWidth(), this.size.getHeight()));
        return media;
    }

    @Override
    public String getSummary(Context context) {
        String thumbnail = this.selectedThumbnail;
        // Without a selected thumbnail there is no summary.
        if (thumbnail == null) {
            return null;
        }
        // Only a ToolbarActivity that reports isTablet gets the /tab/ variant; other contexts get
        // /mobile/.
        boolean isTablet = context instanceof ToolbarActivity && ((ToolbarActivity) context).isTablet;
        return UtilsKt.toSizedVideoThumbUrl(thumbnail, isTablet ? "/tab/" : "/mobile/");
    }

    @Override
    public String getDescription() {
        if (isPlatformUseOnly()) {
            return null;
        }
        return this.file;
    }

    @Override
    public String getThumbUrl() {
        // Always the /mobile/ variant, or an empty string when no thumbnail is selected.
        return this.selectedThumbnail != null ? UtilsKt.toSizedVideoThumbUrl(this.selectedThumbnail, "/mobile/") : "";
    }

    public final String getVideoUrl() {
        // file wins over source whenever both are set.
        if (this.file != null) {
            return this.file;
        }
        if (this.source != null) {
            String url = com.dorderio.core.util.StringBuilders.p("https://www.youtu.be/", this.source);
            // The source-based address is returned only when UtilsKt.parseUrl accepts it;
            // otherwise the result is null.
            if (UtilsKt.parseUrl(url) != null) {
                return url;
            }
        }
        return null;
    }

    @Override
    public VideoAsset clone() {
        try {
            JSONObject json = toJson();
            json.put("id", this.assetId);
            // The id is added after toJson so that the rebuilt video keeps the same assetId;
            // failures are rethrown unwrapped.
            return new VideoAsset(json);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public VideoAsset(JSONObject joItem) throws JSONException {
        super(joItem);
        JSONObject data = joItem.getJSONObject("data");
        this.name = data.optString("name");
        this.file = HelpersKt.optNonEmptyString(data, "file", null, 2);
        this.source = HelpersKt.optNonEmptyString(data, "source", null, 2);
        this.selectedThumbnail = HelpersKt.optNonEmptyString(data, "selected_thumbnail", null, 2);
        // thumbnails is null when the key is missing or not an array, and putAssetFields then
        // omits it.
        this.thumbnails = data.optJSONArray("thumbnails");
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged,
        // checked or not.
        throw (T) thrown;
    }
}
