/*
 * Holds the display settings for one tutorial target: title and description, colors, text sizes,
 * alpha values and target geometry. Colors and sizes can be given as resource ids, with -1 meaning
 * unset, and resolveColor and resolveDimension turn them into concrete values against a Context.
 * runWhenLaidOut is the hook that subclasses override to compute the target before running the
 * caller's action.
 */
package app.tutorial.taptarget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;


public class TapTargetConfig {
    @Nullable
    public final CharSequence description;
    public float dimAlpha;
    @ColorRes
    public int dimColor;
    public Integer dimColorValue;
    @ColorRes
    public int descriptionTextColor;
    public int descriptionTextSize;
    @DimenRes
    public int descriptionTextSizeRes;
    public boolean drawShadow;
    public Drawable icon;
    public float outerCircleAlpha;
    @ColorRes
    public int outerCircleColor;
    public Integer outerCircleColorValue;
    public boolean tintTarget;
    @ColorRes
    public int targetCircleColor;
    public Integer targetCircleColorValue;
    public int targetRadius;
    public Rect targetRect;
    public boolean transparentTarget;
    public final CharSequence title;
    public boolean cancelable = true;

    @DimenRes
    public int titleTextSizeRes = -1;
    public int titleTextSize = 20;
    @ColorRes
    public int titleTextColor = -1;

    /**
     * The title must not be null, while the description may be.
     */
    public TapTargetConfig(CharSequence charSequence, @Nullable CharSequence charSequence2) {
        this.outerCircleColorValue = null;
        this.targetCircleColorValue = null;
        this.drawShadow = false;
        this.tintTarget = true;
        this.transparentTarget = false;
        this.outerCircleAlpha = 0.96f;
        this.targetRadius = 44;
        this.descriptionTextColor = -1;
        this.descriptionTextSizeRes = -1;
        this.descriptionTextSize = 18;
        this.dimColor = -1;
        this.dimColorValue = null;
        this.dimAlpha = 0.54f;
        this.outerCircleColor = -1;
        this.targetCircleColor = -1;
        if (charSequence != null) {
            this.title = charSequence;
            this.description = charSequence2;
        } else {
            throw new IllegalArgumentException("Cannot pass null title");
        }
    }

    @Nullable
    public final Integer resolveColor(Context context, @Nullable Integer fallback, @ColorRes int colorRes) {
        // With colorRes -1 the fallback is returned unchanged, e.g. resolveColor(ctx,
        // outerCircleColorValue, outerCircleColor) yields outerCircleColorValue, possibly null,
        // while outerCircleColor is still -1.
        return colorRes != -1 ? Integer.valueOf(ContextCompat.getColor(context, colorRes)) : fallback;
    }

    // Falls back to the given size in sp when no dimension resource is set
    public final int resolveDimension(Context context, int size, @DimenRes int dimenRes) {
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so size 20 on a display with density 2 and font
        // scale 1 gives 40 pixels; the float result is truncated toward zero.
        return dimenRes != -1 ? context.getResources().getDimensionPixelSize(dimenRes) : (int) TypedValue.applyDimension(2, size, context.getResources().getDisplayMetrics());
    }

    /**
     * Runs the action at once.
     */
    public void runWhenLaidOut(Runnable runnable) {
        runnable.run();
    }
}
