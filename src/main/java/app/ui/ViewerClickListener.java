/*
 * Click listener for ViewerActivity. Action 0 pops the fragment back stack, calls
 * animateOverlay(false), requests a new window layout and shows the overview button. Any other
 * action does nothing.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.dorderio.app.activity.main.ViewerActivity;
import com.dorderio.core.base.UiKt;

public final class ViewerClickListener implements View.OnClickListener {
    public final int action;
    public final ViewerActivity activity;

    public ViewerClickListener(ViewerActivity viewerActivity, int action) {
        this.action = action;
        this.activity = viewerActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                ViewerActivity activity = this.activity;
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                UiKt.popBackStack(supportFragmentManager, false);
                activity.animateOverlay(false);
                // requestLayout on the decor view has the whole window measured and laid out again
                // after the fragment and overlay change.
                activity.getWindow().getDecorView().requestLayout();
                activity.showOverviewButton();
                return;
            }
            default:
                return;
        }
    }
}
