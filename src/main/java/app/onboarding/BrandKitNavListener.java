/*
 * Click listener for the library fragment. Index 0 opens the brand kit logos screen, and any other
 * index opens the colors screen.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.Screen;

public final class BrandKitNavListener implements View.OnClickListener {
    public final BrandKitLibraryFragment owner;
    public final int index;

    public BrandKitNavListener(BrandKitLibraryFragment brandKitLibraryFragment, int index) {
        this.index = index;
        this.owner = brandKitLibraryFragment;
    }

    @Override
    public final void onClick(View view) {
        BrandKitLibraryFragment brandKitLibraryFragment = this.owner;
        int index = this.index;
        // Throws at once if the owning fragment is null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(brandKitLibraryFragment, "this$0");
        if (index != 0) {
            brandKitLibraryFragment.openScreen(Screen.BRAND_KIT_COLORS);
        } else {
            brandKitLibraryFragment.openScreen(Screen.BRAND_KIT_LOGOS);
        }
    }
}
