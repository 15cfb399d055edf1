/*
 * Forwards animator start and end events to optional callbacks and hides the given view once its
 * animation ends. Cancel and repeat events do nothing of their own.
 */
package app.display;

import android.animation.Animator;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AnimatorEndListener implements Animator.AnimatorListener {
    public final Function0<Unit> onStartCallback;
    public final View view;
    public final boolean hideWhenDone;
    public final Function0<Unit> onEndCallback;

    public AnimatorEndListener(Function0<Unit> onStartCallback, View view, boolean hideWhenDone, Function0<Unit> onEndCallback) {
        this.onStartCallback = onStartCallback;
        this.view = view;
        this.hideWhenDone = hideWhenDone;
        this.onEndCallback = onEndCallback;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // hideWhenDone picks GONE, which frees the view's layout space, over INVISIBLE, which
        // keeps it. The view is hidden before onEndCallback runs, so the callback already sees it
        // hidden.
        view.setVisibility(hideWhenDone ? View.GONE : View.INVISIBLE);
        if (onEndCallback != null) {
            onEndCallback.invoke();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (onStartCallback != null) {
            onStartCallback.invoke();
        }
    }
}
