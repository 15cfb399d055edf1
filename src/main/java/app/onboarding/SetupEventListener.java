/*
 * Contract for setup screens that react to events posted for their activity. SetupHelpers holds
 * the shared logic: it reports whether the main progress view is hidden, calls onSubmit for a
 * cmdSubmit event aimed at the listener's activity, and posts cmdSetNextEnabled events. Events are
 * matched to an activity by its hash code, so the poster and the handler must refer to the same
 * activity instance.
 */
package app.onboarding;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.FragmentUtils;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.app.model.Event;
import com.dorderio.invitations.R;

public interface SetupEventListener extends AccountSetupBase {
    void onSubmit();

    void onEventMainThread(Event event);

    default boolean isProgressHidden() {
        return SetupHelpers.isProgressHidden(this);
    }

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void onSkip() {
    }

    /** Enables or disables the activity's next button. */
    default void postNextEnabled(boolean enabled) {
        SetupHelpers.postNextEnabled(this, enabled);
    }

    public static final class SetupHelpers {
        public static boolean isProgressHidden(SetupEventListener setupEventListener) {
            // Progress counts as shown only when progressMain exists and is VISIBLE. A missing
            // activity or view, INVISIBLE, or GONE all return true.
            AppCompatActivity activity = setupEventListener.getToolbarActivity();
            boolean progressVisible;
            if (activity != null) {
                View view = activity.findViewById(R.id.progressMain);
                progressVisible = view != null && view.getVisibility() == View.VISIBLE;
            } else {
                progressVisible = false;
            }
            return !progressVisible;
        }

        /** Forwards a submit command aimed at this listener's activity. */
        public static void handleSubmitEvent(SetupEventListener setupEventListener, Event event) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(event, "event");
            if (!kotlin.jvm.internal.Intrinsics.areEqual(event.getCommand(), "cmdSubmit")) {
                return;
            }
            Activity activity = setupEventListener.getToolbarActivity();
            // The event's number must equal the activity's hash code, so submits meant for another
            // activity, or arriving while there is no activity, are ignored.
            if (!(activity != null && event.getNumber() == activity.hashCode())) {
                return;
            }
            Fragment fragment = setupEventListener.getFragment();
            // A null fragment does not block the submit; only a fragment that is present but not
            // displayed does.
            if (fragment != null && !FragmentUtils.isDisplayed(fragment)) {
                return;
            }
            setupEventListener.onSubmit();
        }

        public static void postNextEnabled(SetupEventListener setupEventListener, boolean enabled) {
            Activity activity = setupEventListener.getToolbarActivity();
            if (activity != null) {
                // The activity's hash code goes in the number slot, which lets handlers check
                // whether the event is for their activity. The flag is passed as a Boolean.
                // Nothing is posted when there is no activity.
                new Event("cmdSetNextEnabled", "", activity.hashCode(), null, null, null, null, null, null, Boolean.valueOf(enabled), null).post(0L);
            }
        }
    }
}
