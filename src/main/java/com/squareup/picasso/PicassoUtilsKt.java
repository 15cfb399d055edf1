/*
 * Builds OkHttp disk caches sized by Picasso's disk cache size calculation, either in an
 * "app-cache" folder under the app cache directory or in Picasso's default cache folder.
 */
package com.squareup.picasso;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class PicassoUtilsKt {
    public static final okhttp3.Cache getDefaultCache(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "<this>");
        File file = new File(ctx.getCacheDir(), "app-cache");
        // Created before sizing so the calculation sees an existing directory; the mkdirs result
        // is not checked, so an existing folder is fine.
        file.mkdirs();
        return new okhttp3.Cache(file, getDefaultCacheSize(file));
    }

    private static final long getDefaultCacheSize(File directory) {
        return Utils.calculateDiskCacheSize(directory);
    }

    public static final okhttp3.Cache getDefaultPicassoCache(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "<this>");
        File cacheDir$okhttp = Utils.createDefaultCacheDir(ctx);
        Intrinsics.checkNotNullExpressionValue(cacheDir$okhttp, "this");
        long defaultCacheSize = getDefaultCacheSize(cacheDir$okhttp);
        return new okhttp3.Cache(cacheDir$okhttp, defaultCacheSize);
    }
}
