/*
 * Base for clickable text spans that can be drawn in a pressed look, with subclasses providing the
 * click action. The selected flag is flipped from outside, for example by SpanLinkMovementMethod,
 * and is read on every redraw.
 */
package app.picker;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class SelectableLinkSpan extends ClickableSpan {
    public boolean selected;
    public final int normalColor;
    public final int selectedColor;
    public final int selectedBackgroundColor;

    public SelectableLinkSpan(int normalColor, int selectedColor, int selectedBackgroundColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.selectedBackgroundColor = selectedBackgroundColor;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);

        ds.setColor(this.selected ? this.selectedColor : this.normalColor);
        // Background 0 is fully transparent in ARGB, so only a selected span gets a highlight.
        // Underlines are always turned off.
        ds.bgColor = this.selected ? this.selectedBackgroundColor : 0;
        ds.setUnderlineText(false);
    }
}
