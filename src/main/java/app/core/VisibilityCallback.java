/*
 * Picasso callback that makes a view visible for the duration of a load and hides it again when
 * the load succeeds or fails. It then passes a weakly held target and the outcome to an optional
 * function. If the view or target has been collected, that step is skipped.
 */
package app.core;

import android.view.View;

import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class VisibilityCallback<T> implements Callback {
    public final Function2<T, Boolean, Unit> callback;
    public final WeakReference<View> viewRef;
    public final WeakReference<T> targetRef;

    @Override
    public void onError(Exception e) {
        View view = this.viewRef.get();
        if (view != null) {
            // 4 is View.INVISIBLE, which keeps the view's layout space, unlike GONE.
            view.setVisibility(4);
        }

        T target = this.targetRef.get();
        if (target != null) {
            Function2<T, Boolean, Unit> callback = this.callback;
            if (callback != null) {
                callback.invoke(target, false);
            }
        }

    }

    @Override
    public void onSuccess() {
        View view = this.viewRef.get();
        if (view != null) {
            view.setVisibility(4);
        }

        T target = this.targetRef.get();
        if (target != null) {
            Function2<T, Boolean, Unit> callback = this.callback;
            if (callback != null) {
                callback.invoke(target, true);
            }
        }

    }

    public VisibilityCallback(View view, T target, Function2<? super T, ? super Boolean, Unit> callback) {
        super();
        this.callback = (Function2<T, Boolean, Unit>) callback;
        this.viewRef = new WeakReference<>(view);
        this.targetRef = new WeakReference<>(target);
        // 0 is View.VISIBLE. The view is dereferenced here, so it must not be null.
        view.setVisibility(0);
    }
}
