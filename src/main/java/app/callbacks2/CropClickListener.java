/*
 * Each instance holds one CropImageActivity and an int pair fixed at construction, and every click
 * forwards that same pair to setAspectRatio, whichever view was clicked.
 */
package app.callbacks2;

import android.view.View;

import com.dorderio.app.utilities.CropImageActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * A click passes the stored pair of values unchanged to setAspectRatio on the activity.
 */
public final class CropClickListener implements View.OnClickListener {
    public final CropImageActivity activity;
    public final int offsetX;
    public final int offsetY;

    @Override
    public final void onClick(View v) {
        CropImageActivity this$0 = this.activity;
        int i = this.offsetX;
        int i2 = this.offsetY;
        int i3 = CropImageActivity.UNSET;
        // A listener built with a null activity throws NullPointerException here, before
        // setAspectRatio is reached.
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.setAspectRatio(i, i2);
    }

    public CropClickListener(CropImageActivity activity, int offsetX, int offsetY) {
        this.activity = activity;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
