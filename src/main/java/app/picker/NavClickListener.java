/*
 * One View.OnClickListener for several back and close actions, chosen by the type code fixed at
 * construction. Depending on the code, it dismisses a picker, navigates up in a drawer activity,
 * delegates to TourActivity.handleBackClick, invokes an optional callback, or steps a tour
 * fragment back. The target must be of the class the chosen case casts to; cases 0, 1, 2 and 5
 * also reject a null target. Codes outside 0 to 5 ignore the click.
 */
package app.picker;

import android.view.View;

import com.dorderio.app.widget.CountryPicker;
import com.dorderio.app.widget.GoogleFontPicker;
import com.dorderio.core.activity.DrawerActivity;
import com.dorderio.core.activity.TourActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.fragment.TourFragment;
import com.stripe.android.stripe3ds2.views.ChallengeFragment;
import com.stripe.android.view.PaymentMethodsAdapter;

import app.callbacks.Callback;
import kotlin.jvm.internal.Intrinsics;

public final class NavClickListener implements View.OnClickListener {
  public final Object target;
  /**
   * Values 0 to 5 have handlers; with no default branch, other values do nothing.
   */
  public final int type;

  public NavClickListener(Object target, int type) {
    this.type = type;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (this.type) {
      case 0:
        CountryPicker countryPicker = (CountryPicker) this.target;
        int countryPosition = CountryPicker.INITIAL_POSITION;
        Intrinsics.checkNotNullParameter(countryPicker, "this$0");
        countryPicker.dismiss();
        return;
      case 1:
        GoogleFontPicker googleFontPicker = (GoogleFontPicker) this.target;
        int fontFlags = GoogleFontPicker.defaultFlags;
        Intrinsics.checkNotNullParameter(googleFontPicker, "this$0");
        googleFontPicker.dismiss();
        return;
      case 2:
        DrawerActivity drawerActivity = (DrawerActivity) this.target;
        int drawerFlags = DrawerActivity.Companion.getInitialFlags();
        Intrinsics.checkNotNullParameter(drawerActivity, "this$0");
        drawerActivity.onSupportNavigateUp();
        return;
      case 3:
        TourActivity.handleBackClick((TourActivity) this.target, view);
        return;
      case 4:
        Callback callback = (Callback) this.target;
        int screenState = ScreenFragment.defaultState;
        // A null callback is allowed and makes the click a no-op.
        if (callback != null) {
          callback.invoke();
          return;
        }
        return;
      case 5:
        TourFragment tourFragment = (TourFragment) this.target;
        int tourPosition = TourFragment.defaultPosition;
        Intrinsics.checkNotNullParameter(tourFragment, "this$0");
        // When goToPreviousPage reports no move, the tour wraps to its last page at getCount() -
        // 1; with four pages that is index 3.
        if (!Pager.DefaultImpls.goToPreviousPage(tourFragment)) {
          tourFragment.goToPage(tourFragment.getCount() - 1);
          return;
        }
        return;
    }
  }
}
