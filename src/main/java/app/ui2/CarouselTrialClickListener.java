/*
 * Opens the upgrade prompt from the carousel fragment's activity on click, reading the current
 * page at click time rather than at construction.
 */
package app.ui2;

import android.view.View;

import com.dorderio.app.utilities.UtilsKt;

public final class CarouselTrialClickListener implements View.OnClickListener {
    public final UpgradeCarouselFragment fragment;
    public final int freeTrial;

    public CarouselTrialClickListener(UpgradeCarouselFragment fragment, int freeTrial) {
        this.fragment = fragment;
        this.freeTrial = freeTrial;
    }

    @Override
    public final void onClick(View it) {
        UpgradeCarouselFragment carousel = this.fragment;
        int currentSelection = this.freeTrial;
        // Pages are reported one-based, so current page 0 gives "Start trial from carousel page
        // 1"; the third argument is true only when freeTrial is 0.
        UtilsKt.showUpgradePrompt(carousel.getActivity(),
                new StringBuilder("Start trial from carousel page ").append(carousel.getCurrentPage() + 1).toString(),
                currentSelection == 0, false);
    }
}
