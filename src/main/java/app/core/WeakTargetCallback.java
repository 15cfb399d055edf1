/*
 * Picasso callback that reports a load's outcome, true on success and false on error, to a
 * function along with a weakly held target. Once the target is collected, nothing is called.
 */
package app.core;

import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class WeakTargetCallback<T> implements Callback {
    public final Function2<T, Boolean, Unit> callback;
    public final WeakReference<T> targetRef;

    @Override
    public void onError(Exception e) {
        T target = this.targetRef.get();
        if (target != null) {
            // Unlike VisibilityCallback there is no null check here, so callback must be non-null.
            this.callback.invoke(target, false);
        }
    }

    @Override
    public void onSuccess() {
        T target = this.targetRef.get();
        if (target != null) {
            this.callback.invoke(target, true);
        }
    }

    public WeakTargetCallback(T target, Function2<? super T, ? super Boolean, Unit> callback) {
        super();
        this.callback = (Function2<T, Boolean, Unit>) callback;
        this.targetRef = new WeakReference<>(target);
    }
}
