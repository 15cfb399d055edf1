/*
 * Describes a design with its encoded id, master bucket, page thumbnails and draft, resize and
 * multipage flags, and maps design ids to SVG files in a cache folder. getCover prefers a URL
 * built from the first page and otherwise falls back to the inherited cover.
 */
package app.model;

import app.display.ResourceHelper;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Design extends DesignTemplate {

    @SerializedName("encoded_id")
    private String encodedId = "";

    @SerializedName("master_bucket")
    private String masterBucket = "";

    @SerializedName("pages")
    private List<ThumbnailUrl> pages = new ArrayList<>();

    @SerializedName("is_resized")
    private boolean resized;

    @SerializedName("is_multipage")
    private boolean multipage;

    @SerializedName("is_resizable")
    private boolean resizable;

    @SerializedName("is_draft")
    private boolean draft;

    public static final File getSvgCacheDir() {
        // Each call creates the svgCache folder under ResourceHelper.cacheDirectory if needed, and
        // returns the File whether or not mkdirs succeeded.
        final File dir = new File(ResourceHelper.cacheDirectory, "svgCache");
        dir.mkdirs();
        return dir;
    }

    public static final File getSvgFile(long designId) {
        // Design 42 maps to svgCache/42.svg.
        return new File(getSvgCacheDir(), designId + ".svg");
    }

    public final File getSvgFile() {
        return getSvgFile(getId());
    }

    public final File getPageFile(int page) {
        // An index outside pages throws IndexOutOfBoundsException.
        return pages.get(page).getSvgFile();
    }

    @Override
    public String getCover(final Double width, final Double height, final boolean crop) {
        final ThumbnailUrl firstPage = kotlin.collections.CollectionsKt.firstOrNull(pages);

        if (firstPage != null) {
            // A null URL from buildUrl leads to the inherited cover, just as an empty page list
            // does.
            final String uri = firstPage.buildUrl(this, width, height, crop);
            if (uri != null)
                return uri;
        }

        return super.getCover(width, height, crop);
    }

    public final String getEncodedId() {
        return encodedId;
    }

    public final String getMasterBucket() {
        return masterBucket;
    }

    public final List<ThumbnailUrl> getPages() {
        return pages;
    }

    public final boolean isDraft() {
        return draft;
    }

    public final boolean isMultipage() {
        return multipage;
    }

    public final boolean hasMultiplePages() {
        // This counts the loaded pages, so it can differ from the is_multipage flag that
        // isMultipage returns.
        return pages.size() > 1;
    }
}
