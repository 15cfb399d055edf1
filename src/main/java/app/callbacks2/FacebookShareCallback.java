/*
 * Finishes FacebookShareActivity after every share outcome. Only success shows the finished toast
 * and sets RESULT_OK (-1). An error logs a warning and shows the request error first; a cancel
 * just finishes.
 */
package app.callbacks2;

import com.dorderio.app.utilities.FacebookShareActivity;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import app.core.AppLogger;

public final class FacebookShareCallback implements FacebookCallback {
    public final FacebookShareActivity activity;

    public FacebookShareCallback(FacebookShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        activity.finish();
    }

    @Override
    public void onError(FacebookException error) {
        AppLogger.logWarning(error);
        UtilsKt.showRequestError(activity, 0);
        activity.finish();
    }

    @Override
    public void onSuccess(Object o) {
        ToasterKt.iToastRes(activity, R.string.finished);
        activity.setResult(-1);
        activity.finish();
    }

}
