/*
 * Holds a design's thumbnail id and last-modified stamp and builds the image URL from a template's
 * master bucket, an image-size path and an MD5 of the id. The host comes from one of the
 * configured lookup tables in AppConfig or a fixed server URL. The width and height that choose
 * the size path come from a format or, failing that, the project's first page. The id also names
 * the SVG file kept in the local cache directory.
 */
package app.model;

import app.callbacks2.AppConfig;
import app.core.AppLogger;
import app.dialogs.ServerUrls;
import app.display.ResourceHelper;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UtilsKt;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

public final class ThumbnailUrl {
    /**
     * Accepts "id" or "design_id" in JSON.
     */
    @SerializedName(alternate = {"design_id"}, value = "id")
    private long id;
    @SerializedName("last_mod")
    private long lastMod;

    public final long getId() {
        return this.id;
    }

    public final long getLastMod() {
        return this.lastMod;
    }

    /**
     * Builds the path each call and creates the svgCache directory if needed; id 42 maps to
     * svgCache/42.svg.
     */
    public static final File svgCacheFile(long id) {
        File directory = new File(ResourceHelper.cacheDirectory, "svgCache");
        directory.mkdirs();
        return new File(directory, id + ".svg");
    }

    public final String buildUrl(Design template, Double width, Double height, boolean noBaseUrl) {
        // The short bucket is the master bucket's text before the first '.'; for example, "a.b.c"
        // gives "a".
        String bucket = kotlin.collections.CollectionsKt.first(kotlin.text.StringsKt.split(template.getMasterBucket(), new char[]{'.'}, false, 0));
        // The trailing lastMod query makes the URL change whenever the stamp changes, while the
        // file name depends only on the id's MD5.
        String path = UtilsKt.pickImageSizePath(width, height)
                + template.getEncodedId()
                + "/" + AppLogger.md5(String.valueOf(this.id)) + ".jpg?" + this.lastMod;
        String baseUrl = null;
        if (!noBaseUrl) {
            baseUrl = AppConfig.baseUrls.get(template.getMasterBucket());
        }

        // Without a base URL, the format string is looked up by the short bucket and formatted
        // with the full master bucket. If none is configured, the S3 bucket URL plus the short
        // bucket is used.
        if (noBaseUrl) {
            String format = AppConfig.formatStrings.get(bucket);
            return format != null ? String.format(format, template.getMasterBucket()) + path : ServerUrls.INSTANCE.s3BucketUrl() + bucket + path;
        }
        // Otherwise the base URL is looked up by the full master bucket, falling back to the
        // static URL plus the short bucket.
        return baseUrl != null ? baseUrl + path : ServerUrls.INSTANCE.staticUrl() + bucket + path;
    }

    // Bit 8 of defaults derives noBaseUrl from the configured base URLs
    public static String buildUrlForFormatWithDefaults(
            ThumbnailUrl thumbnailUrl,
            Design template,
            Format format,
            Project project,
            boolean noBaseUrl,
            int defaults
    ) {
        if ((defaults & 8) != 0) {
            // XOR with true negates, so noBaseUrl becomes true exactly when no base URL is
            // configured for the master bucket.
            noBaseUrl = AppConfig.baseUrls.containsKey(template.getMasterBucket()) ^ true;
        }

        return thumbnailUrl.buildUrlForFormat(template, format, project, noBaseUrl);
    }

    /** buildUrlForFormat with noBaseUrl derived from the configured base URLs. */
    public final String buildUrlForFormat(Design template, Format format, Project project) {
        // Passes bit 8 so the false argument is replaced by the derived value.
        return buildUrlForFormatWithDefaults(this, template, format, project, false, 8);
    }

    public final String buildUrlForFormat(Design template, Format format, Project project, boolean noBaseUrl) {
        List<Page> pages;
        Double width;
        // Each dimension comes from the format when given, otherwise from the project's first
        // page. It stays null when there is no project, no page list or an empty list.
        if (format != null) {
            width = (double) format.getWidth();
        } else if (project != null && (pages = project.getPages()) != null) {
            Page firstPage = kotlin.collections.CollectionsKt.firstOrNull(pages);
            width = firstPage != null ? firstPage.getWidth() : null;
        } else {
            width = null;
        }

        Double height;
        if (format != null) {
            height = (double) format.getHeight();
        } else if (project != null && (pages = project.getPages()) != null) {
            Page firstPage = kotlin.collections.CollectionsKt.firstOrNull(pages);
            height = firstPage != null ? firstPage.getHeight() : null;
        } else {
            height = null;
        }

        return this.buildUrl(template, width, height, noBaseUrl);
    }

    public final File getSvgFile() {
        return svgCacheFile(this.id);
    }
}
