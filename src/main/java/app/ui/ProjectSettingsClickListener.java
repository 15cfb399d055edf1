/*
 * Click handling for the project settings screen. The privacy path inflates a custom dialog, shows
 * it, wires its three option buttons through ProjectSettingsActivity.bindDialogButton and
 * preselects the radio button for the project's current sharing state. The other path reads the
 * activity's project and passes whether it is neither public nor team-shared to
 * copyLinkToClipboard.
 */
package app.ui;

import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.dorderio.app.activity.main.ProjectSettingsActivity;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.test.projectSettings;
import com.dorderio.core.util.AppCompatDialogsKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

/**
 * One class serves two buttons. A listenerId of 0 opens the privacy dialog, and any other value
 * copies the project's link.
 */
public final class ProjectSettingsClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; it alone decides which branch onClick takes.
     */
    public final int listenerId;
    public final ProjectSettingsActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.listenerId) {
            case 0: {
                ProjectSettingsActivity settingsActivity = this.activity;
                final int requestCode = ProjectSettingsActivity.defaultRequestCode;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                final View dialogView = HelpersKt.inflate(settingsActivity, R.layout.dialog_project_privacy);
                final AlertDialog dialog = AppCompatDialogsKt.showCompat(AppCompatDialogsKt.createAlertCompatCustom(settingsActivity, R.string.select_project_privacy, dialogView, null, null));
                // When showCompat returns null, no buttons are bound and the radio group keeps its
                // default state.
                if (dialog != null) {
                    // Each option button gets its id, the dialog's view, the dialog itself, the
                    // activity and one of the projectSettings.button objects.
                    ProjectSettingsActivity.bindDialogButton(R.id.bPrivate, dialogView, dialog, settingsActivity, projectSettings.button.private_.INSTANCE);
                    ProjectSettingsActivity.bindDialogButton(R.id.bTeam, dialogView, dialog, settingsActivity, projectSettings.button.team.INSTANCE);
                    ProjectSettingsActivity.bindDialogButton(R.id.bPublic, dialogView, dialog, settingsActivity, projectSettings.button.public_.INSTANCE);
                    ((RadioGroup) dialogView.findViewById(R.id.rgPrivacy)).check(settingsActivity.isPublic() ? R.id.rbPublic : settingsActivity.isTeamShared() ? R.id.rbTeam : R.id.rbPrivate);
                    return;
                }
                return;
            }
            default: {
                ProjectSettingsActivity settingsActivity = this.activity;
                int requestCode = ProjectSettingsActivity.defaultRequestCode;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                Project project = settingsActivity.project;
                if (project == null) {
                    // An unset project throws UninitializedPropertyAccessException instead of
                    // copying anything.
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("project");
                    throw null;
                }
                // The flag is true only when the project is neither public nor team-shared, e.g.
                // isPublic false and isTeamShared false give true.
                project.copyLinkToClipboard(settingsActivity, !settingsActivity.isPublic() && !settingsActivity.isTeamShared());
                return;
            }
        }
    }

    public ProjectSettingsClickListener(ProjectSettingsActivity projectSettingsActivity, int listenerId) {
        this.listenerId = listenerId;
        this.activity = projectSettingsActivity;
    }
}
