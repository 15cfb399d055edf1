/*
 * Finishes sending a usage event once a Task completes. The user id, event name and three maps are
 * captured at construction. On completion the Task's String result is saved with setFirebaseToken,
 * and the event is sent only if the same user is still current.
 */
package app.callbacks2;

import app.core.AppLogger;
import com.dorderio.app.utilities.UsageKt;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class UsageEventListener implements OnCompleteListener {
    public final String userId;
    public final String event;
    public final Map params;
    public final Map extras;
    public final Map meta;

    @Override
    public final void onComplete(Task task) {
        final String userId = this.userId;
        final String event = this.event;
        final Map params = this.params;
        final Map extras = this.extras;
        final Map meta = this.meta;
        // Only userId and event are checked here; the three maps may be null and reach sendEvent
        // as given.
        Intrinsics.checkNotNullParameter(userId, "$userId");
        Intrinsics.checkNotNullParameter(event, "$event");
        Intrinsics.checkNotNullParameter(task, "task");
        try {
            // getResult throws when the task failed, so in that case neither the token nor the
            // event is handled, and the error only reaches the log.
            UsageKt.setFirebaseToken((String) task.getResult());
            // Drops the event when the current user id no longer matches the captured one, for
            // example when the account changed while the task ran.
            if (Intrinsics.areEqual(userId, UsageKt.getUserId())) {
                UsageKt.sendEvent(event, params, extras, meta);
            }
        } catch (Throwable th) {
            AppLogger.logThrowable(5, th);
        }
    }

    public UsageEventListener(String userId, String event, Map params, Map extras, Map meta) {
        this.userId = userId;
        this.event = event;
        this.params = params;
        this.extras = extras;
        this.meta = meta;
    }
}
