/*
 * Second step of the thumbnail fallback: when url fails, it runs the superclass failure handling,
 * then works out a preview URL for the same template and loads it from cache only through an
 * OfflineFallbackTarget. The URL comes from the template's own preview when it is a
 * DesignTemplate, or from one of the design's page thumbnails when restricted templates are in use
 * and the template is a Design. If no URL results, nothing more is loaded.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.dorderio.app.fragments.Templates;
import com.dorderio.core.util.PicassoKt;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.model.Design;
import app.model.DesignTemplate;
import app.model.Format;
import app.model.SizeHolder;
import app.model.ThumbnailUrl;
import com.dorderio.app.utilities.ViewUtils;

public final class TemplateFallbackTarget extends Templates.PreloadTarget {
    public final Templates templates;
    public final SizeHolder template;
    public final String url;
    public final int index;
    public final Format options;
    public final int width;
    public final int height;
    public final String requestTag;

    public TemplateFallbackTarget(Templates templates, SizeHolder template, String url, int index, Format options, int width, int height, String requestTag) {
        templates.super(template, url, (String) null);
        this.templates = templates;
        this.template = template;
        this.url = url;
        this.index = index;
        this.options = options;
        this.width = width;
        this.height = height;
        this.requestTag = requestTag;
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        String offlineUrl;
        super.onBitmapFailed(e, errorDrawable);
        if (!this.templates.hasRestrictedTemplate() || !(this.template instanceof Design)) {
            // A template that is not a DesignTemplate yields null here, which ends the chain.
            DesignTemplate template = this.template instanceof DesignTemplate ? (DesignTemplate) this.template : null;
            offlineUrl = template == null ? null : template.getPreviewUrl(this.options, this.templates.getProject(), true);
        } else {
            List<ThumbnailUrl> pages = ((Design) this.template).getPages();
            // Each non-Design item before index shifts the page down by one: items Design, other,
            // Design, Design, other and this Design at index 5 give skipped 2 and page 3.
            List previous = this.templates.getItemList().subList(0, this.index);
            // items before this position that are not designs do not have a page
            int skipped = 0;
            if (!(previous instanceof Collection) || !previous.isEmpty()) {
                Iterator it = previous.iterator();
                while (it.hasNext()) {
                    // The count dropping below zero means it wrapped past Integer.MAX_VALUE, and
                    // that case is handed to ViewUtils.throwCountOverflow.
                    if (!(it.next() instanceof Design) && ++skipped < 0) {
                        ViewUtils.throwCountOverflow();
                        throw null;
                    }
                }
            }
            // Throws IndexOutOfBoundsException if the design has fewer than index minus skipped
            // plus one pages.
            ThumbnailUrl page = pages.get(this.index - skipped);
            offlineUrl = page.buildUrlForFormat((Design) this.template, this.options, this.templates.getProject(), true);
        }
        if (offlineUrl != null) {
            OfflineFallbackTarget okFallback = new OfflineFallbackTarget(this.templates, this.template, this.url, offlineUrl, this.width, this.height, this.requestTag);
            this.templates.getPreloadTargets().put(offlineUrl, okFallback);
            PicassoKt.loadPath(offlineUrl, Picasso.Priority.LOW).resize(this.width, this.height).centerInside().networkPolicy(NetworkPolicy.OFFLINE).tag(this.requestTag).into(okFallback);
        }
    }
}
