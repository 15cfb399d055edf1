/*
 * Long-click handler for a row of the schedule comparison list that shows a toast anchored to the
 * pressed view. The toast text is undo when the row's entry in the activity's useNewVersion array
 * is true and apply otherwise.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.ProjectScheduleComparisonActivity;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

import kotlin.jvm.internal.Intrinsics;

public final class ScheduleComparisonLongClickListener implements View.OnLongClickListener {
    public final ProjectScheduleComparisonActivity activity;
    public final ProjectScheduleComparisonActivity.ViewHolder viewHolder;

    public ScheduleComparisonLongClickListener(ProjectScheduleComparisonActivity projectScheduleComparisonActivity, ProjectScheduleComparisonActivity.ViewHolder viewHolder) {
        this.activity = projectScheduleComparisonActivity;
        this.viewHolder = viewHolder;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View it) {
        ProjectScheduleComparisonActivity comparison = this.activity;
        RecyclerViewHolder holder = this.viewHolder;
        Intrinsics.checkNotNullParameter(comparison, "this$0");
        Intrinsics.checkNotNullParameter(holder, "this$1");
        Intrinsics.checkNotNullExpressionValue(it, "it");
        boolean[] useNewVersion = comparison.useNewVersion;
        if (useNewVersion != null) {
            // The index comes from the holder's getDataIndex value and must be within
            // useNewVersion. The toast call's result is returned as the consumed flag.
            return ToasterKt.showViewToast(it, useNewVersion[holder.getDataIndex()] ? R.string.undo : R.string.apply);
        }
        // When useNewVersion is still null, the Kotlin runtime throws an
        // UninitializedPropertyAccessException naming the property, and no toast is shown.
        Intrinsics.throwUninitializedPropertyAccessException("useNewVersion");
        throw null;
    }
}
