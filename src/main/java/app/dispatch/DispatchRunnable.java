/*
 * Packs a type code and two untyped arguments so that one Runnable class can carry several
 * deferred library calls. run casts first and second to the types the chosen case needs and passes
 * them to a static method of that library class. Arguments of the wrong type throw
 * ClassCastException only when run executes.
 */
package app.dispatch;

import android.os.Bundle;

import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;

import com.facebook.GraphRequestBatch;
import com.facebook.ProgressOutputStream;
import com.facebook.appevents.AccessTokenAppIdPair;
import com.facebook.appevents.AppEvent;
import com.facebook.appevents.AppEventQueue;
import com.facebook.appevents.SessionEventsState;
import com.facebook.appevents.codeless.ViewIndexer;
import com.facebook.appevents.ondeviceprocessing.OnDeviceProcessingManager;
import com.facebook.login.LoginLogger;

import java.util.TimerTask;

/**
 * Runs one of several deferred library callbacks, selected by type.
 */
public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    /**
     * Arguments come first and the type code last, for example (policy, violation, 0).
     */
    public DispatchRunnable(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                FragmentStrictMode.a((FragmentStrictMode.Policy) first, (Violation) second);
                break;
            case 1:
                ProgressOutputStream.a((GraphRequestBatch.Callback) first, (ProgressOutputStream) second);
                break;
            case 2:
                AppEventQueue.f((AccessTokenAppIdPair) first, (SessionEventsState) second);
                break;
            case 3:
                ViewIndexer.b((ViewIndexer) first, (TimerTask) second);
                break;
            case 4:
                OnDeviceProcessingManager.b((String) first, (AppEvent) second);
                break;
            // Catches 5 and every other unlisted code, including negatives, so an unknown type is
            // cast as LoginLogger and Bundle rather than ignored.
            default:
                LoginLogger.a((LoginLogger) first, (Bundle) second);
                break;
        }
    }
}
