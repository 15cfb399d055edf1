/*
 * Turns Facebook SDK login outcomes into one callback that receives the granted permissions, or
 * null. On cancel it reports the current token's permissions, if any. On error it logs, signs out
 * for authorization errors, shows a toast and reports null. On success it reports the new token's
 * permissions.
 */
package app.callbacks2;

import android.app.Activity;

import app.core.AppLogger;
import com.dorderio.app.utilities.FacebookKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;
import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Collection;

public final class FacebookLoginCallback implements FacebookCallback {
    public final Function1<Collection<String>, Unit> callback;
    public final Activity activity;

    public FacebookLoginCallback(Function1<? super Collection<String>, Unit> callback, Activity activity) {
        // Unchecked cast that narrows the wildcard type so invoke can be called directly.
        this.callback = (Function1<Collection<String>, Unit>) (Function1) callback;
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        Function1<Collection<String>, Unit> callback = this.callback;
        AccessToken token = FacebookKt.getCurrentToken();
        // Cancel reports the permissions of whatever token is already current, which can be null.
        callback.invoke(token != null ? token.getPermissions() : null);
    }

    @Override
    public void onError(FacebookException error) {
        AppLogger.logThrowable(5, error);
        if (error instanceof FacebookAuthorizationException) {
            // An authorization error logs out through LoginManager, clearing the current login
            // before the next attempt.
            LoginManager.Companion.getInstance().logOut();
        }
        ToasterKt.iToastRes(this.activity, R.string.can_not_sign_in);
        this.callback.invoke(null);
    }

    @Override
    public void onSuccess(Object o) {
        LoginResult result = (LoginResult) o;
        this.callback.invoke(result.getAccessToken().getPermissions());
    }
}
