/*
 * Ends the thumbnail fallback chain: when its load fails, it retries fallbackUrl with a plain
 * preload target at low priority, resized to width by height, centered inside and tagged with
 * requestTag. This retry drops the offline-only network policy that TemplateFallbackTarget set on
 * the load that created it.
 */
package app.ui2;

import android.graphics.drawable.Drawable;

import com.dorderio.app.fragments.Templates;
import com.dorderio.core.util.PicassoKt;
import com.squareup.picasso.Picasso;

import app.model.SizeHolder;

public final class OfflineFallbackTarget extends Templates.PreloadTarget {
    public final Templates templates;
    public final SizeHolder template;
    public final String url;
    public final String fallbackUrl;
    public final int width;
    public final int height;
    public final String requestTag;

    public OfflineFallbackTarget(Templates templates, SizeHolder template, String url, String fallbackUrl, int width, int height, String requestTag) {
        templates.super(template, url, fallbackUrl);
        this.templates = templates;
        this.template = template;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.width = width;
        this.height = height;
        this.requestTag = requestTag;
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        Templates.PreloadTarget target = this.templates.new PreloadTarget(this.template, this.url, this.fallbackUrl);
        // The new target replaces any entry under fallbackUrl; Picasso holds targets only weakly,
        // so this map keeps the target reachable while it loads.
        this.templates.getPreloadTargets().put(this.fallbackUrl, target);
        PicassoKt.loadPath(this.fallbackUrl, Picasso.Priority.LOW).resize(this.width, this.height).centerInside().tag(this.requestTag).into(target);
    }
}
