/*
 * Click listener for SchedulePostActivity with two actions chosen by action. Action 0 empties the
 * caption field. Any other value turns the post on screen into a new duplicate: it clears the
 * editing state and the intent's "item" extra, re-enables the input fields, and swaps the
 * duplicate button for submit. It then hides the time and status views, reloads, and opens the
 * scheduled times screen.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import app.core.FragmentUtils;
import app.model.SocialAccount;
import com.dorderio.app.Screen;
import com.dorderio.app.activity.main.SchedulePostActivity;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.view.FloatingActionButton;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import com.dorderio.core.fragment.Transition;

public final class ScheduleClickListener implements View.OnClickListener {
    public final int action;
    public final SchedulePostActivity activity;

    public ScheduleClickListener(SchedulePostActivity schedulePostActivity, int action) {
        this.action = action;
        this.activity = schedulePostActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                // Only the caption text is emptied; the other fields are untouched.
                SchedulePostActivity activity = this.activity;
                ((TextInputEditText) activity.findCachedView(R.id.etCaption)).setText(null);
                return;
            }
            default: {
                SchedulePostActivity activity = this.activity;
                // Switches the activity from editing to duplicating mode before the reload and
                // fragment calls that follow.
                activity.isEditing = false;
                activity.isDuplicating = true;
                ((FloatingActionButton) activity.findCachedView(R.id.bDuplicate)).hide();
                ((FloatingActionButton) activity.findCachedView(R.id.bSubmit)).show();
                // After this, neither the intent nor itemName still refers to the original item.
                activity.getIntent().removeExtra("item");
                activity.itemName = null;
                ((TextInputEditText) activity.findCachedView(R.id.etText)).setEnabled(true);
                ((TextInputEditText) activity.findCachedView(R.id.etCaption)).setEnabled(true);
                ((TextInputEditText) activity.findCachedView(R.id.etLink)).setEnabled(true);
                ((TextInputEditText) activity.findCachedView(R.id.etBoard)).setEnabled(true);
                Set<SocialAccount> selectedTargets = activity.selectedTargets;
                // The link is only kept when a Pinterest target is selected
                boolean clearLink = true;
                // For a Set the instanceof test always passes. An empty set skips the loop and
                // leaves clearLink true. The loop stops at the first target whose network
                // isPinterest accepts.
                if (!(selectedTargets instanceof Collection) || !selectedTargets.isEmpty()) {
                    Iterator<SocialAccount> it = selectedTargets.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (activity.isPinterest(it.next().getNetwork())) {
                            clearLink = false;
                            break;
                        }
                    }
                }
                // The views set to visibility 8 below are hidden, since 8 is View.GONE.
                if (clearLink) {
                    ((TextInputEditText) activity.findCachedView(R.id.etLink)).setText((CharSequence) null);
                }
                ((TextView) activity.findCachedView(R.id.tvTime)).setVisibility(8);
                ((LinearLayout) activity.findCachedView(R.id.llSuccess)).setVisibility(8);
                ((LinearLayout) activity.findCachedView(R.id.llFailure)).setVisibility(8);
                activity.setTitle(R.string.action_duplicate);
                activity.invalidateOptionsMenu();
                // Per the Kotlin default-argument convention, reload$default with mask 1 calls
                // reload using the default value for its first parameter.
                Recycler.DefaultImpls.reload$default(activity, null, 1, null);
                // The scheduled times screen is created, given type 1 and shown in R.id.container
                // with the OPEN transition.
                ScreenFragment show = Screen.SCHEDULED_TIMES.create();
                FragmentUtils.setType(show, 1);
                // Once the fragment is shown, the duplicate button's click and long-click
                // listeners are removed, so tapping it again does nothing.
                activity.showFragment(show, R.id.container, Transition.OPEN, true, false, false);
                ((FloatingActionButton) activity.findCachedView(R.id.bDuplicate)).setOnClickListener((View.OnClickListener) null);
                ((FloatingActionButton) activity.findCachedView(R.id.bDuplicate)).setOnLongClickListener((View.OnLongClickListener) null);
                return;
            }
        }
    }
}
