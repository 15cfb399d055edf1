/*
 * View holder for ScheduledPost rows in ProjectScheduleComparisonActivity's list, adding nothing
 * to RecyclerActivity's margin-aware holder.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.ProjectScheduleComparisonActivity;
import app.model.ScheduledPost;
import com.dorderio.core.activity.RecyclerActivity;

public final class ProjectScheduleComparisonViewHolder extends RecyclerActivity<ScheduledPost>.MarginAwareViewHolder {
    public ProjectScheduleComparisonViewHolder(ProjectScheduleComparisonActivity activity, View view) {
        // The qualified super call binds this inner-class holder to the given activity.
        activity.super(view);
    }
}
