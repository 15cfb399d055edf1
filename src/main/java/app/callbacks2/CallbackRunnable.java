/*
 * Adapts a Kotlin one-argument function to Runnable: each run invokes the stored callback with
 * null, and throws if the callback field is null.
 */
package app.callbacks2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Runs the stored callback with a null argument. */
public final class CallbackRunnable implements Runnable {
    public final Function1 callback;

    @Override
    public final void run() {
        Function1 callback = this.callback;
        Intrinsics.checkNotNullParameter(callback, "$callback");
        callback.invoke(null);
    }

    public CallbackRunnable(Function1 callback) {
        this.callback = callback;
    }
}
