/*
 * Handles the Graph API profile reply during Facebook sign-in. It hides the progress indicator,
 * then does one of three things: reports a Graph error, reports an empty reply as a sign-in error,
 * or continues sign-in with the access token and any e-mail and name read from the reply.
 */
package app.dialogs;

import app.core.AppLogger;
import app.display.ResourceHelper;
import com.dorderio.app.SignIn;
import com.dorderio.app.utilities.FacebookKt;
import com.dorderio.core.util.HelpersKt;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.dorderio.invitations.R;
import org.json.JSONObject;

public final class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {
  public final SignIn signIn;

  public final AccessToken accessToken;

  @Override
  public final void onCompleted(JSONObject jSONObject, GraphResponse graphResponse) {
    SignIn signIn = this.signIn;
    AccessToken accessToken = this.accessToken;
    // 8 is View.GONE; the indicator is hidden before any of the three outcomes.
    signIn.getActivity().setProgressVisibility(8);
    String email = (jSONObject == null) ? null : HelpersKt.optNonEmptyString(jSONObject, "email", null, 2);
    String firstName = (jSONObject == null) ? null : HelpersKt.optNonEmptyString(jSONObject, "first_name", null, 2);
    String lastName = (jSONObject == null) ? null : HelpersKt.optNonEmptyString(jSONObject, "last_name", null, 2);
    // When handleGraphError reports true, that branch wins over the JSON check, so a reply
    // carrying both an error and a body still counts as a failed sign-in.
    if (graphResponse != null && FacebookKt.handleGraphError(graphResponse, signIn.getActivity())) {
      signIn.onSignInFailed("fb", false);
    } else if (jSONObject == null) {
      // The raw reply, or a fixed text when there is none, is both logged and wrapped in the
      // exception passed to the sign-in error.
      String rawResponse = (graphResponse == null) ? null : graphResponse.getRawResponse();
      if (rawResponse == null) rawResponse = "No response from Graph API"; 
      AppLogger.logInfo("Invalid Facebook response: " + rawResponse);
      SignIn.DefaultImpls.showSignInError(signIn, "fb", "facebook_error", null, false, accessToken.getToken(), ResourceHelper.string(R.string.can_not_sign_in), null, new Exception(rawResponse), null);
    } else {
      signIn.signInWithFacebookToken(accessToken, email, firstName, lastName, false, false, null, null, null);
    } 
  }

  public FacebookProfileCallback(SignIn signIn, AccessToken accessToken) {
    this.signIn = signIn;
    this.accessToken = accessToken;
  }
}
