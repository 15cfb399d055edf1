/*
 * View holder for FormatSection rows in FormatSelectionActivity's list, adding nothing to
 * RecyclerActivity's margin-aware holder.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.FormatSelectionActivity;
import app.model.FormatSection;
import com.dorderio.core.activity.RecyclerActivity;

public final class FormatSelectionViewHolder extends RecyclerActivity<FormatSection>.MarginAwareViewHolder {
    public FormatSelectionViewHolder(FormatSelectionActivity activity, View view) {
        // The qualified super call binds this inner-class holder to the given activity.
        activity.super(view);
    }
}
