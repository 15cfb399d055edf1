/*
 * Receives the push-token task result and stores the token when one arrives. It then always starts
 * a silent sign-in with the token, or an empty string on failure, plus the current player id.
 */
package app.dialogs;

import app.core.AppLogger;
import com.dorderio.app.SubscriptionObserver;
import com.dorderio.app.utilities.UsageKt;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dorderio.app.utilities.UsageCallsKt;

public final class SubscriptionTokenListener implements OnCompleteListener<String> {
  public final SubscriptionObserver subscriptionObserver;

  @Override
  public final void onComplete(Task<String> task) {
    SubscriptionObserver subscriptionObserver = this.subscriptionObserver;
    String token;
    // A failed task is logged and treated as no token, so the silent sign-in still runs.
    try {
      token = (String) task.getResult();
    } catch (Throwable t) {
      AppLogger.logWarning(t);
      token = null;
    } 
    if (token != null)
      UsageKt.setFirebaseToken(token); 
    SubscriptionObserver.DefaultImpls.silentSignInAfterPushSubscription(subscriptionObserver, token == null ? "" : token, UsageCallsKt.getOneSignalPlayerId());
  }

  public SubscriptionTokenListener(SubscriptionObserver subscriptionObserver) {
    this.subscriptionObserver = subscriptionObserver;
  }
}
