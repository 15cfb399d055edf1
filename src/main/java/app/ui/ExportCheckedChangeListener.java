/*
 * Handles the select-all checkbox of the export screen. When the changed button is on screen, it
 * sets the activity's selected pages to every page of the project when checked, or to an empty
 * list when unchecked, then refreshes the list adapter and calls postPagesSelected.
 */
package app.ui;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorderio.app.activity.main.ExportActivity;
import com.dorderio.app.model.Project;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.util.HelpersKt;

import java.util.ArrayList;
import java.util.List;

public final class ExportCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final ExportActivity activity;

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        ExportActivity exportActivity = this.activity;
        int defaultValue = ExportActivity.DEFAULT_VALUE;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exportActivity, "this$0");
        // Changes from a null button or one that is not currently shown are ignored entirely.
        boolean shown = compoundButton != null && compoundButton.isShown();
        if (shown) {
            Project project = exportActivity.project;
            if (project == null) {
                // An unset project throws UninitializedPropertyAccessException here, so this
                // listener must only fire after the activity has loaded its project.
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("project");
                throw null;
            }
            // toList and toMutableList give the selection its own mutable list rather than the
            // project's page collection.
            List allPages = kotlin.collections.CollectionsKt.toMutableList(kotlin.collections.CollectionsKt.toList(project.getPages()));
            // Checking selects every page; unchecking clears the selection.
            boolean selectAll = isChecked;
            if (!isChecked && selectAll) {
                CheckBox checkBox = exportActivity.selectAllCheckBox;
                if (checkBox != null) {
                    checkBox.setChecked(true);
                }
            }
            exportActivity.setSelectedPages(selectAll ? allPages : new ArrayList<>());
            // The adapter is refreshed after the selection changes so the rows show their new
            // checked state.
            Recycler.DefaultImpls.refreshAdapter(exportActivity);
            exportActivity.postPagesSelected();
        }
    }

    public ExportCheckedChangeListener(ExportActivity exportActivity) {
        this.activity = exportActivity;
    }
}
