/*
 * Listener on the employees setup screen's toggle group. It enables the next button while at least
 * one button in the group is checked and disables it when none is.
 */
package app.onboarding;

import com.dorderio.app.fragments.tour.SetupScreenEmployees;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Collection;

public final class EmployeesToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final SetupScreenEmployees owner;

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int checkedId, boolean isChecked) {
        SetupScreenEmployees setupScreenEmployees = this.owner;
        int defaultIndex = SetupScreenEmployees.DEFAULT_INDEX;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(setupScreenEmployees, "this$0");
        Collection checkedButtonIds = materialButtonToggleGroup.getCheckedButtonIds();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(checkedButtonIds, "group.checkedButtonIds");
        // The checked set is read after the change, so unchecking the last button posts false and
        // checking any button posts true.
        SetupEventListener.SetupHelpers.postNextEnabled(setupScreenEmployees, !checkedButtonIds.isEmpty());
    }

    public EmployeesToggleListener(SetupScreenEmployees owner) {
        this.owner = owner;
    }
}
