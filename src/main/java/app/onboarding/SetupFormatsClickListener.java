/*
 * Click handler on the setup formats page. Index 0 moves to the next page, and any other index
 * starts a count of the enabled formats.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.fragments.tour.SetupFormats;
import com.dorderio.app.model.Event;
import com.dorderio.core.base.Pager;

public final class SetupFormatsClickListener implements View.OnClickListener {
    public final int index;
    public final SetupFormats formats;

    public SetupFormatsClickListener(SetupFormats setupFormats, int index) {
        this.index = index;
        this.formats = setupFormats;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetupFormats setupFormats = this.formats;
        int index = this.index;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(setupFormats, "this$0");
        if (index != 0) {
            // A second click while counts are still awaited does nothing. Otherwise the pending
            // count is set to the number of page items (for example, 4 items gives 4), the enabled
            // count and progress are reset to 0, and cmdRequestEnabledFormatsCount is posted.
            if (!setupFormats.awaitingFormatCounts) {
                setupFormats.awaitingFormatCounts = true;
                setupFormats.pendingFormatCount = setupFormats.getPageItems().size();
                setupFormats.enabledFormatCount = 0;
                setupFormats.setProgress(0);
                new Event("cmdRequestEnabledFormatsCount").post(0L);
                return;
            }
            return;
        }
        setupFormats.goToNextPage();
    }
}
