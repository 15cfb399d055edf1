/*
 * Listener on the projects setup screen's toggle group. Checking cbOther shows the etOther text
 * field. Unchecking cbOther hides the field and clears its focus. After any change, the next
 * button is enabled only while some button in the group is checked.
 */
package app.onboarding;

import com.dorderio.app.fragments.tour.SetupScreenProjects;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Collection;

public final class ProjectsToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final SetupScreenProjects owner;

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int checkedId, boolean isChecked) {
        SetupScreenProjects setupScreenProjects = this.owner;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(setupScreenProjects, "this$0");
        if (checkedId == R.id.cbOther) {
            TextInputEditText textInputEditText = (TextInputEditText) setupScreenProjects._$_findCachedViewById(R.id.etOther);
            if (textInputEditText != null) {
                // 0 is View.VISIBLE and 8 is View.GONE, so the hidden field takes no space in the
                // layout. A null lookup skips the change.
                textInputEditText.setVisibility(isChecked ? 0 : 8);
            }
            if (!isChecked) {
                // The field is looked up again, and a null result skips clearing its focus.
                TextInputEditText textInputEditText2 = (TextInputEditText) setupScreenProjects._$_findCachedViewById(R.id.etOther);
                if (textInputEditText2 != null) {
                    textInputEditText2.clearFocus();
                }
            }
        }
        // This runs for every button, not only cbOther, so unchecking the last checked button
        // disables next.
        Collection checkedButtonIds = materialButtonToggleGroup.getCheckedButtonIds();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(checkedButtonIds, "group.checkedButtonIds");
        SetupEventListener.SetupHelpers.postNextEnabled(setupScreenProjects, !checkedButtonIds.isEmpty());
    }

    public ProjectsToggleListener(SetupScreenProjects owner) {
        this.owner = owner;
    }
}
