package com.dorderio.core.util;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import java.lang.ref.WeakReference;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.Unit;

public final class ContrastColorListener implements Palette.PaletteAsyncListener {
    /**
     * Uses the dominant swatch when there is one, otherwise the first swatch in the list. If a
     * swatch is found, its RGB is passed to applyTintIfTagMatches. With a null palette or no
     * swatches, it instead runs a ContrastColorTask on the stored bitmap through doAsyncLogged.
     */
    public final void onGenerated(Palette palette) {
        Palette.Swatch swatch;
        Bitmap bitmap = this.bitmap;
        boolean light = this.light;
        int mode = this.mode;
        Object tag = this.tag;
        final WeakReference viewRef = this.viewRef;

        Palette.Swatch dominantSwatch = palette != null ? palette.getDominantSwatch() : null;
        if (dominantSwatch == null && palette != null) {
            List<Palette.Swatch> swatches = palette.getSwatches();
            swatch = swatches != null ? CollectionsKt.firstOrNull(swatches) : null;
        } else {
            swatch = dominantSwatch;
        }
        Unit result = null;
        // result stays null only when no swatch was found, which is the signal for the fallback
        // below.
        if (swatch != null) {
            HelpersKt.applyTintIfTagMatches(swatch.getRgb(), light, mode, tag, viewRef);
            result = Unit.INSTANCE;
        }
        if (result == null) {
            HelpersKt.doAsyncLogged(bitmap, new ContrastColorTask(viewRef, light, mode, tag));
        }
    }

    public final Bitmap bitmap;
    public final boolean light;
    public final int mode;
    public final Object tag;
    /**
     * Holds the target view weakly and is passed unchanged to both the tint call and the fallback
     * task.
     */
    public final WeakReference viewRef;

    public ContrastColorListener(Bitmap bitmap, boolean light, int mode, Object tag, WeakReference viewRef) {
        this.bitmap = bitmap;
        this.light = light;
        this.mode = mode;
        this.tag = tag;
        this.viewRef = viewRef;
    }
}
