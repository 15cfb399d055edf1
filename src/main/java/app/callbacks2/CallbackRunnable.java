package app.callbacks2;

import b3.l_2;
import c3.h_2;

/** Runs the stored callback with a null argument. */
public final class CallbackRunnable implements Runnable {
    public final l_2 callback;

    @Override
    public final void run() {
        l_2 callback = this.callback;
        h_2.e(callback, "$callback");
        // The callback always receives null, so it must accept a missing argument.
        callback.invoke(null);
    }

    public CallbackRunnable(l_2 callback) {
        this.callback = callback;
    }
}
