/*
 * Targets an existing view. runWhenLaidOut waits until the view has been laid out with a non-zero
 * size, records its on-screen bounds in targetRect, uses a bitmap snapshot of the view as icon
 * when none was set, and only then runs the caller's action.
 */
package app.tutorial.taptarget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

public class ViewTapTarget extends TapTargetConfig {

    public final View view;

    public ViewTapTarget(View view, CharSequence charSequence, @Nullable CharSequence charSequence2) {
        super(charSequence, charSequence2);
        // A null view is rejected at construction, so runWhenLaidOut can use it without checks.
        if (view != null) {
            this.view = view;
        } else {
            throw new IllegalArgumentException("Given null view to target");
        }
    }

    @Override // app.tutorial.taptarget.TapTargetConfig
    public void runWhenLaidOut(final Runnable action) {
        final View view = this.view;
        // Captures the view's screen bounds and, if no icon is set, a snapshot of the view
        final Runnable captureTarget = new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                int[] location = new int[2];
                ViewTapTarget.this.view.getLocationOnScreen(location);
                ViewTapTarget target = ViewTapTarget.this;
                // The rect uses screen coordinates, e.g. a 50x30 view at (10, 100) gives (10, 100,
                // 60, 130).
                target.targetRect = new Rect(location[0], location[1], location[0] + target.view.getWidth(), location[1] + target.view.getHeight());
                // Bitmap.createBitmap throws for a zero width or height, so a view without size
                // gets no snapshot icon.
                if (target.icon == null && target.view.getWidth() > 0 && target.view.getHeight() > 0) {
                    Bitmap bitmap = Bitmap.createBitmap(target.view.getWidth(), target.view.getHeight(), Bitmap.Config.ARGB_8888);
                    target.view.draw(new Canvas(bitmap));
                    target.icon = new BitmapDrawable(target.view.getContext().getResources(), bitmap);
                    // Bounds are set to the bitmap's own size so the icon draws at the view's
                    // dimensions.
                    target.icon.setBounds(0, 0, target.icon.getIntrinsicWidth(), target.icon.getIntrinsicHeight());
                }
                action.run();
            }
        };
        // A view already laid out with a size is captured at once; otherwise capture waits for the
        // next global layout pass, after which the listener removes itself.
        if (ViewCompat.isLaidOut(view) && view.getWidth() > 0 && view.getHeight() > 0) {
            captureTarget.run();
        } else {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new RemoveAfterLayoutListener(viewTreeObserver, view, captureTarget));
        }
    }
}
