package app.onboarding;

import android.view.View;

import com.dorderio.app.Screen;

/**
 * Opens a brand kit editor from the library. Index 0 goes to images, and any other index goes to
 * texts.
 */
public final class BrandKitMediaListener implements View.OnClickListener {
    public final BrandKitLibraryFragment owner;
    public final int index;

    public BrandKitMediaListener(BrandKitLibraryFragment brandKitLibraryFragment, int i10) {
        this.index = i10;
        this.owner = brandKitLibraryFragment;
    }

    @Override
    public final void onClick(View view) {
        BrandKitLibraryFragment brandKitLibraryFragment = this.owner;
        int i10 = this.index;
        int i11 = BrandKitLibraryFragment.requestCode;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(brandKitLibraryFragment, "this$0");
        if (i10 != 0) {
            brandKitLibraryFragment.openScreen(Screen.BRAND_KIT_TEXTS);
        } else {
            brandKitLibraryFragment.openScreen(Screen.BRAND_KIT_IMAGES);
        }
    }
}
