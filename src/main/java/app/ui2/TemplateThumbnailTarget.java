/*
 * First step of the thumbnail fallback: when a load fails, it starts a new low-priority load of
 * the same url, resized to width by height, centered inside and tagged with requestTag. A URL that
 * matches any of AppConfig's URL patterns gets a TemplateFallbackTarget, which can fall back
 * further to offline previews, and any other URL gets a plain preload target.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.dorderio.app.fragments.Templates;
import com.dorderio.core.util.PicassoKt;
import com.squareup.picasso.Picasso;

import java.util.Collection;

import app.callbacks2.AppConfig;
import app.model.Format;
import app.model.SizeHolder;
import text.search.StringUtils;

public final class TemplateThumbnailTarget extends Templates.PreloadTarget {
    public final Templates templates;
    public final SizeHolder template;
    public final String url;
    public final int width;
    public final int height;
    public final String requestTag;
    public final int index;
    public final Format options;

    public TemplateThumbnailTarget(Templates templates, SizeHolder template, String url, int width, int height, String requestTag, int index, Format options) {
        templates.super(template, url, (String) null);
        this.templates = templates;
        this.template = template;
        this.url = url;
        this.width = width;
        this.height = height;
        this.requestTag = requestTag;
        this.index = index;
        this.options = options;
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        Templates.PreloadTarget target;
        // The scan stops at the first pattern for which StringUtils.contains reports a match; with
        // no patterns, the plain target is chosen.
        Collection<String> collection = AppConfig.urlPatterns.values();
        String thumbUrl = this.url;
        boolean test = false;
        for (String pattern : collection) {
            if (StringUtils.contains(thumbUrl, pattern, false, 2)) {
                test = true;
                break;
            }
        }
        if (test) {
            target = new TemplateFallbackTarget(this.templates, this.template, this.url, this.index, this.options, this.width, this.height, this.requestTag);
        } else {
            target = this.templates.new PreloadTarget(this.template, this.url);
        }
        // The new target replaces any entry under the same url, and the map keeps it reachable
        // while Picasso, which holds targets weakly, loads it.
        this.templates.getPreloadTargets().put(this.url, target);
        PicassoKt.loadPath(this.url, Picasso.Priority.LOW).resize(this.width, this.height).centerInside().tag(this.requestTag).into(target);
    }
}
