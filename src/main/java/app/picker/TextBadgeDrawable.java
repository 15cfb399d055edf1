/*
 * Draws a short text either centered in a filled circle, optionally followed by an icon, or as
 * plain left-aligned text. The mode is fixed in the constructor: a badge is used only when a badge
 * color is given and the radius is positive. The constructor also computes the bounds and the
 * text's vertical center once. State changes recolor the text and circle from their
 * ColorStateLists, and the state is also forwarded to the icon.
 */
package app.picker;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class TextBadgeDrawable extends Drawable {
    public final String text;
    public final ColorStateList textColor;
    public final ColorStateList badgeColor;
    public final float badgeRadius;
    public final float paddingStart;
    public final Drawable icon;
    public final float iconSpacing;
    public final Paint circlePaint;
    public final Paint textPaint;
    /**
     * The vertical center of the text's ink relative to its baseline, measured once for the fixed
     * text.
     */
    public final float textCenterY;

    public TextBadgeDrawable(String text, ColorStateList textColor, float textSize, ColorStateList badgeColor, float badgeRadius, float paddingStart, Drawable icon, float iconSpacing) {
        this.text = text;
        this.textColor = textColor;
        this.badgeColor = badgeColor;
        this.badgeRadius = badgeRadius;
        this.paddingStart = paddingStart;
        this.icon = icon;
        this.iconSpacing = iconSpacing;
        boolean hasBadge = false;
        // When circlePaint is null, plain-text mode is used, and every later branch tests it
        // instead of the inputs.
        this.circlePaint = (badgeColor == null || badgeRadius <= 0.0f) ? null : new Paint();
        Paint paint = this.circlePaint;
        if (paint != null) {
            paint.setColor(badgeColor.getDefaultColor());
        }
        Paint paint2 = this.circlePaint;
        if (paint2 != null) {
            paint2.setAntiAlias(true);
        }
        Paint paint3 = this.circlePaint;
        if (paint3 != null) {
            paint3.setStyle(Paint.Style.FILL);
        }
        this.textPaint = new Paint();
        this.textPaint.setColor(textColor.getDefaultColor());
        this.textPaint.setTextSize(textSize);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        if (this.circlePaint != null) {
            hasBadge = true;
        }
        // Centered alignment lets the text be drawn at x 0 after translating to the circle's
        // center.
        this.textPaint.setTextAlign(hasBadge ? Paint.Align.CENTER : Paint.Align.LEFT);
        Rect textBounds = new Rect();
        this.textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);
        // Example badge: radius 10, spacing 4 and a 24px-wide icon give 20+4+24 = 48. paddingStart
        // is then added in setBounds. Without a badge the icon is not counted.
        float width = this.circlePaint != null && icon != null ? badgeRadius * 2.0f + iconSpacing + icon.getIntrinsicWidth()
                : this.circlePaint != null ? badgeRadius * 2.0f : textBounds.width();
        // The icon height is used only when half of it exceeds the radius. For example, a 24px
        // icon with radius 10 gives height 24 instead of the circle's 20.
        int height = this.circlePaint != null && icon != null && icon.getIntrinsicHeight() / 2.0f > badgeRadius ? icon.getIntrinsicHeight()
                : this.circlePaint != null ? (int) (badgeRadius * 2) : textBounds.height();
        setBounds(0, 0, (int) (paddingStart + width), height);
        // Drawing at a baseline of radius minus this value puts the text's visual center on the
        // circle's center.
        this.textCenterY = textBounds.exactCenterY();
        if (icon != null) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (this.circlePaint != null) {
            float exactCenterY = getBounds().exactCenterY();
            canvas.save();
            float start = this.paddingStart;
            float radius = this.badgeRadius;
            // After this shift the circle's center sits at (0, radius), so the circle is drawn
            // there.
            canvas.translate(start + radius, exactCenterY - radius);
            canvas.drawCircle(0.0f, this.badgeRadius, this.badgeRadius, this.circlePaint);
            canvas.drawText(this.text, 0.0f, this.badgeRadius - this.textCenterY, this.textPaint);
            canvas.restore();
            if (this.icon != null) {
                canvas.save();
                // The icon starts past the padding, the circle and the spacing, and is centered on
                // the bounds' vertical middle.
                canvas.translate(this.badgeRadius * 2.0f + this.paddingStart + this.iconSpacing, exactCenterY - this.icon.getIntrinsicHeight() / 2.0f);
                this.icon.draw(canvas);
                canvas.restore();
            }
        } else {
            // The canvas is saved and shifted only when there is padding to apply.
            if (this.paddingStart != 0.0f) {
                canvas.save();
                canvas.translate(this.paddingStart, 0.0f);
            }
            canvas.drawText(this.text, 0.0f, 0.0f, this.textPaint);
            if (this.paddingStart != 0.0f) {
                canvas.restore();
            }
        }
    }

    @Override
    public final boolean onStateChange(int[] state) {
        if (state != null) {
            boolean changed = false;
            ColorStateList colorStateList = this.textColor;
            int colorForState = colorStateList.getColorForState(state, colorStateList.getDefaultColor());
            // The text color changes only when the mapped color differs. The return value tells
            // the caller whether a redraw is needed.
            if (colorForState != this.textPaint.getColor()) {
                this.textPaint.setColor(colorForState);
                changed = true;
            }
            if (this.circlePaint != null && this.badgeColor != null) {
                ColorStateList colorStateList2 = this.badgeColor;
                int colorForState2 = colorStateList2.getColorForState(state, colorStateList2.getDefaultColor());
                if (colorForState2 != this.circlePaint.getColor()) {
                    this.circlePaint.setColor(colorForState2);
                    changed = true;
                }
            }
            return changed;
        }
        return super.onStateChange(state);
    }

    @Override
    public final void setAlpha(int alpha) {
        // Alpha and the color filter affect only the text paint. The circle and icon are left
        // unchanged.
        this.textPaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.textPaint.setColorFilter(colorFilter);
    }

    @Override
    public final boolean setState(int[] stateSet) {
        boolean iconChanged = false;
        Drawable drawable = this.icon;
        // The icon gets the state first. super.setState then runs onStateChange, and a change in
        // either one reports true.
        if (drawable != null && drawable.setState(stateSet)) {
            iconChanged = true;
        }
        boolean stateChanged = super.setState(stateSet);
        if (!iconChanged) {
            return stateChanged;
        }
        return true;
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }
}
