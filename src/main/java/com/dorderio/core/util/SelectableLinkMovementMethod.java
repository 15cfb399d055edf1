/*
 * Makes the links in a TextView clickable while keeping its text selectable. applyTo rewrites
 * every URLSpan so a click goes to a caller-supplied callback, and apply supplies a callback that
 * opens the link with ACTION_VIEW. The shared INSTANCE handles touches by finding the
 * ClickableSpan under a finger lift, then hands the event to ArrowKeyMovementMethod for selection
 * handling.
 */
package com.dorderio.core.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

import app.core.AppLogger;
import kotlin.Unit;

public final class SelectableLinkMovementMethod extends ArrowKeyMovementMethod {
    public static final SelectableLinkMovementMethod INSTANCE = new SelectableLinkMovementMethod();

    /**
     * Returns early when the view has no text.
     */
    public static void applyTo(TextView tv, boolean linkify, final Function1<? super String, Unit> listener) {
        boolean noLinks = true;
        if (tv.getText() == null) {
            return;
        }
        CharSequence text = tv.getText();
        // Non-SpannableString text is wrapped in a new SpannableString so spans can be removed and
        // added.
        SpannableString spannable = text instanceof SpannableString ? (SpannableString) text : null;
        if (spannable == null) {
            spannable = new SpannableString(tv.getText());
        }
        if (linkify) {
            // Mask 1 is Linkify.WEB_URLS, so only web addresses are turned into links.
            Linkify.addLinks(tv, 1);
            // Linkify may set a new text holding the URL spans, so those are the ones replaced.
            spannable = SpannableString.valueOf(tv.getText());
        }
        URLSpan[] spans = (URLSpan[]) spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            // Skips spans that are no longer attached and reports a position of -1.
            if (start > -1 && end > -1) {
                spannable.removeSpan(span);
                // The replacement span keeps the same URL and range but sends clicks to the
                // listener instead of the default URLSpan handling.
                spannable.setSpan(new URLSpan(span.getURL()) {
                    @Override // android.text.style.URLSpan, android.text.style.ClickableSpan
                    public void onClick(View widget) {
                        Function1<? super String, Unit> callback = listener;
                        String url = getURL();
                        callback.invoke(url);
                    }
                }, start, end, 0);
            }
        }
        // Text that was already a SpannableString was edited in place; otherwise the rewritten
        // copy must be set on the view.
        if (!(tv.getText() instanceof SpannableString)) {
            tv.setText(spannable);
        }
        if (spans.length != 0) {
            noLinks = false;
        }
        // Without URL spans the plain arrow-key method is enough; with them, this class's touch
        // handling is needed to deliver clicks.
        tv.setMovementMethod(noLinks ? ArrowKeyMovementMethod.getInstance() : INSTANCE);
    }

    /** Makes the links of tv open in the app that views them. */
    public static void apply(TextView tv) {
        apply(tv, false);
    }

    public static void apply(final TextView tv, boolean linkify) {
        applyTo(tv, linkify, url -> {
            try {
                // Opens the URL with whatever app handles ACTION_VIEW. If no such app exists, the
                // error is logged at level 5 instead of crashing.
                tv.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                AppLogger.log(5, e);
            }
            return Unit.INSTANCE;
        });
    }

    @Override // android.text.method.ArrowKeyMovementMethod, android.text.method.BaseMovementMethod, android.text.method.MovementMethod
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Action 1 is MotionEvent.ACTION_UP, so a click fires when the finger lifts.
        if (event.getAction() == 1) {
            // Turns view coordinates into layout coordinates by subtracting padding and adding
            // scroll. For example, x 50 with left padding 10 and scrollX 5 gives 45.
            int x = ((int) event.getX()) - widget.getTotalPaddingLeft();
            int y = ((int) event.getY()) - widget.getTotalPaddingTop();
            int x2 = x + widget.getScrollX();
            int y2 = y + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y2), x2);
            ClickableSpan[] link = (ClickableSpan[]) buffer.getSpans(offset, offset, ClickableSpan.class);
            // Only the first span at the offset is clicked.
            if (!(link.length == 0)) {
                link[0].onClick(widget);
            }
        }
        // Always passes the event on so selection and cursor handling keep working after a link
        // click.
        return super.onTouchEvent(widget, buffer, event);
    }
}
