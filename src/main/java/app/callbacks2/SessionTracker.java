/*
 * Keeps session start and end times in default preferences; an end time above 0 means the session
 * is paused or ended. pauseSession stamps the end once, updates the push session state and can
 * send a pause event. stopSession pauses first if needed, updates the state again, can send a stop
 * event and clears the start. Each step locks on the instance; the lock is reentrant, so
 * stopSession can call pauseSession.
 */
package app.callbacks2;

import android.content.Context;

import com.dorderio.app.utilities.PushToolsKt;
import com.dorderio.app.utilities.UsageKt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.display.PreferencesKt;
import org.json.JSONArray;

public final class SessionTracker {
    public static final SessionTracker INSTANCE = new SessionTracker();
    public static JSONArray sessionEvents = new JSONArray();
    public static Map<String, Object> sessionProperties = new ConcurrentHashMap<>();

    public final long getSessionEnd() {
        long j;
        synchronized (this) {
            j = PreferencesKt.getLong(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeySessionEnd");
        }
        return j;
    }

    public final boolean isSessionEnded() {
        // A missing key reads as 0 here, so not ended.
        return getSessionEnd() > 0L;
    }

    public final long getSessionStart() {
        long j;
        synchronized (this) {
            j = PreferencesKt.getLong(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeySessionStart");
        }
        return j;
    }

    public final void setSessionStart(long j) {
        synchronized (this) {
            // A value of 0 or less deletes the key instead of storing it.
            if (j > 0L) {
                PreferencesKt.putLong(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeySessionStart", j);
            } else {
                PreferencesKt.removePreference(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeySessionStart");
            }
        }
    }

    public final void setSessionEnd(long j) {
        synchronized (this) {
            if (j > 0L) {
                PreferencesKt.putLong(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeySessionEnd", j);
            } else {
                PreferencesKt.removePreference(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeySessionEnd");
            }
        }
    }

    public final void pauseSession(Context context, boolean sendEvent) {
        synchronized (this) {
            SessionTracker tracker = INSTANCE;
            // Only the first pause since the end was cleared is recorded; later calls do nothing.
            if (!tracker.isSessionEnded()) {
                tracker.setSessionEnd(System.currentTimeMillis());
                PushToolsKt.updateSessionState(context);
                if (sendEvent) {
                    UsageKt.sendEventWithDefaults("_session.pause", null, null, null);
                }
            }
        }
    }

    public final void stopSession(Context context, boolean sendEvent) {
        synchronized (this) {
            SessionTracker tracker = INSTANCE;
            if (!tracker.isSessionEnded()) {
                // The same lock is taken again inside; Java monitors allow that.
                tracker.pauseSession(context, sendEvent);
            }
            // Runs even when the session was already paused, so the push state is refreshed on
            // every stop.
            PushToolsKt.updateSessionState(context);
            if (sendEvent) {
                UsageKt.sendEventWithDefaults("_session.stop", null, null, null);
            }
            // Only the start is removed; the end time stays, so isSessionEnded remains true until
            // setSessionEnd(0) is called.
            tracker.setSessionStart(0L);
        }
    }
}
