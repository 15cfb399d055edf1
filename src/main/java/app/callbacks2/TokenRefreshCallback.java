/*
 * Passes an access-token refresh result to one callback. On failure it logs the exception when
 * there is one and passes null. On success it passes the token as given, which may also be null.
 */
package app.callbacks2;

import app.core.AppLogger;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TokenRefreshCallback implements AccessToken.AccessTokenRefreshCallback {
    public final Function1<AccessToken, Unit> callback;

    public TokenRefreshCallback(Function1<? super AccessToken, Unit> function1) {
        this.callback = (Function1<AccessToken, Unit>) function1;
    }

    @Override
    public void OnTokenRefreshFailed(FacebookException facebookExceptionOrNull) {
        if (facebookExceptionOrNull != null) {
            AppLogger.logWarning(facebookExceptionOrNull);
        }
        this.callback.invoke((AccessToken) null);
    }

    @Override
    public void OnTokenRefreshed(AccessToken accessTokenOrNull) {
        this.callback.invoke(accessTokenOrNull);
    }

}
