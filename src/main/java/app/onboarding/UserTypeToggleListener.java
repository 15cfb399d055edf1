/*
 * Listener on the user type setup screen's toggle group. It enables the next button while at least
 * one button is checked and disables it when none is.
 */
package app.onboarding;

import com.dorderio.app.fragments.tour.SetupScreenUserType;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Collection;

public final class UserTypeToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final SetupScreenUserType owner;

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int checkedId, boolean isChecked) {
        SetupScreenUserType setupScreenUserType = this.owner;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(setupScreenUserType, "this$0");
        Collection checkedButtonIds = materialButtonToggleGroup.getCheckedButtonIds();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(checkedButtonIds, "group.checkedButtonIds");
        // The checked set is read after the change, so unchecking the only checked button posts
        // false.
        SetupEventListener.SetupHelpers.postNextEnabled(setupScreenUserType, !checkedButtonIds.isEmpty());
    }

    public UserTypeToggleListener(SetupScreenUserType owner) {
        this.owner = owner;
    }
}
