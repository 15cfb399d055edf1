/*
 * Gives the tap target view an oval outline computed from its fields, so its shadow and clipping
 * follow the drawn circle rather than the view's rectangle.
 */
package app.tutorial.taptarget;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.getkeepsafe.taptargetview.TapTargetView;

public class TapTargetOutlineProvider extends ViewOutlineProvider {
    public final TapTargetView targetView;

    public TapTargetOutlineProvider(TapTargetView tapTargetView) {
        this.targetView = tapTargetView;
    }

    @Override // android.view.ViewOutlineProvider
    @TargetApi(21)
    public void getOutline(View view, Outline outline) {
        TapTargetView tapTargetView = this.targetView;
        int[] center = tapTargetView.q2;
        // With no point in q2 the outline is left untouched.
        if (center == null) {
            return;
        }
        // The bounds reach o2 on each side of the point in q2, e.g. q2 = {100, 200} and o2 = 40
        // gives the oval from (60, 160) to (140, 240).
        int left = (int) (center[0] - tapTargetView.o2);
        int top = (int) (center[1] - tapTargetView.o2);
        outline.setOval(left, top, (int) (center[0] + tapTargetView.o2), (int) (center[1] + tapTargetView.o2));
        // r2 is scaled from 0..255 into the 0..1 range Outline expects, e.g. 255 gives 1.0.
        outline.setAlpha(this.targetView.r2 / 255.0f);
        // Outline.offset exists only from API 22, so on API 21 the outline is not shifted by M1.
        if (Build.VERSION.SDK_INT >= 22) {
            outline.offset(0, this.targetView.M1);
        }
    }
}
