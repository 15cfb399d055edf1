/*
 * Touch handling for TextViews that marks a SelectableLinkSpan as selected while it is pressed. It
 * clears the mark when the finger slides off or lifts. Only when the touch ends on a
 * still-selected span does it delegate to LinkMovementMethod so the click can fire. A single
 * shared instance and a static selected span mean only one span is tracked at a time across all
 * widgets.
 */
package app.picker;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Objects;

import kotlin.collections.ArraysKt;

public final class SpanLinkMovementMethod extends LinkMovementMethod {
    public static final SpanLinkMovementMethod instance = new SpanLinkMovementMethod();

    /**
     * Static, so a press in one TextView is tracked for every widget using this method.
     */
    public static SelectableLinkSpan selectedSpan;

    public final SelectableLinkSpan getClickedSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // The padding is subtracted and the scroll offset added, which turns view coordinates into
        // coordinates in the text layout.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-length range returns the spans that cover that character offset. The first one
        // wins, and null means the touch missed every link.
        SelectableLinkSpan[] link = buffer.getSpans(off, off, SelectableLinkSpan.class);

        return ArraysKt.firstOrNull(link);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (widget == null || buffer == null || event == null) {
            // Null inputs are consumed without any action.
            return true;
        }

        int action = event.getAction();

        SelectableLinkSpan clicked;

        switch (action) {
            default:
                // Any action other than down or move ends the current touch
                if (selectedSpan != null) {
                    clicked = selectedSpan;
                    clicked.selected = false;
                    // The event is delegated only while a span is still selected, so
                    // LinkMovementMethod can run that span's click on ACTION_UP. A press that slid
                    // off the link clicks nothing.
                    super.onTouchEvent(widget, buffer, event);
                    selectedSpan = null;
                }

                Selection.removeSelection(buffer);
                break;
            case MotionEvent.ACTION_DOWN:
                // The text selection is set to the span's full range so the pressed link is
                // visibly highlighted.
                selectedSpan = clicked = getClickedSpan(widget, buffer, event);
                if (clicked != null) {
                    clicked.selected = true;

                    Selection.setSelection(buffer,
                            buffer.getSpanStart(clicked),
                            buffer.getSpanEnd(clicked));
                }

                break;
            case MotionEvent.ACTION_MOVE:
                clicked = getClickedSpan(widget, buffer, event);
                // The press is dropped once the finger leaves the span, or moves onto a different
                // one. It is not picked up again if the finger comes back.
                if (selectedSpan != null && !Objects.equals(clicked, selectedSpan)) {
                    selectedSpan.selected = false;
                    selectedSpan = null;

                    Selection.removeSelection(buffer);
                }
                break;
        }

        // Every event is consumed, including ones that hit no link.
        return true;
    }
}
