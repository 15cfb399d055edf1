/*
 * Builds the JSON body for a sign-in or registration request once the push-token task finishes,
 * then hands it to the stored callback as a request body. It clears the session and gathers the
 * player id and the task's token. It then copies the auth fields, optional profile details,
 * password, e-mail, notifications flag and locale into the body, and records in preferences
 * whether push registration is complete. All inputs are fixed at construction; from the task it
 * reads only the result.
 */
package app.dialogs;

import app.core.AppLogger;
import app.display.PreferencesKt;
import com.dorderio.app.SignIn;
import com.dorderio.app.utilities.CookiesKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.HelpersKt;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PushRegistrationListener implements OnCompleteListener {
  public final SignIn signIn;

  public final Boolean notifications;

  public final String authType;

  public final String authToken;

  public final String authId;

  public final String firstName;

  public final String email;

  public final String lastName;

  public final String locale;

  public final String countryCode;

  public final String password;

  public final String fallbackPassword;

  /**
   * Receives the finished request body, after every preference write in onComplete has been made.
   */
  public final kotlin.jvm.functions.Function1 callback;

  @Override
  public final void onComplete(Task task) {
    try {
      SignIn signIn = this.signIn;
      Boolean notifications = this.notifications;
      String authType = this.authType;
      String authToken = this.authToken;
      String authId = this.authId;
      String firstName = this.firstName;
      String email = this.email;
      String lastName = this.lastName;
      String locale = this.locale;
      String countryCode = this.countryCode;
      String password = this.password;
      String fallbackPassword = this.fallbackPassword;
      kotlin.jvm.functions.Function1 callback = this.callback;
      CookiesKt.clearSession(signIn.getActivity(), true);
      // Profile details are only sent when a notifications choice was given
      boolean withDetails = notifications != null;
      String oneSignalId = UsageKt.getOneSignalPlayerId();
      String firebaseToken;
      // A failed or cancelled token task is logged, and the body is then sent without push_token
      // instead of aborting.
      try {
        firebaseToken = (String) task.getResult();
      } catch (Throwable th) {
        AppLogger.logWarning(th);
        firebaseToken = null;
      }
      JSONObject body = CookiesKt.buildRequestJson();
      if (authType != null) body.put("auth_type", authType); 
      if (authToken != null) body.put("auth_token", authToken); 
      // A given auth id is stored, and a missing one removes any stored id, so the preference
      // follows the latest request.
      if (authId != null) {
        body.put("auth_id", authId);
        PreferencesKt.putString(PreferencesKt.getDefaultPreferences(null, 1), "auth_id", authId);
      } else {
        PreferencesKt.remove(PreferencesKt.getDefaultPreferences(null, 1), "auth_id");
      } 
      if (oneSignalId != null) body.put("onesignal", oneSignalId); 
      if (firebaseToken != null) {
        body.put("push_token", firebaseToken);
        UsageKt.setFirebaseToken(firebaseToken);
      } 
      if (withDetails) {
        JSONArray details = new JSONArray();
        // Missing name parts are derived from the e-mail address
        if (firstName == null && email != null) {
          String username = HelpersKt.nullIfEmpty(kotlin.text.StringsKt.substringBeforeLast(kotlin.text.StringsKt.substringBefore(email, '@', email), '.', kotlin.text.StringsKt.substringBefore(email, '@', email)));
          firstName = username != null ? HelpersKt.capitalizeFirst(username) : null;
        } 
        if (lastName == null && email != null) {
          // Example: jane.doe gives doe, and a.b.c gives b.c, the text after the first dot. With
          // no dot the empty default yields no last name.
          String surname = HelpersKt.nullIfEmpty(kotlin.text.StringsKt.substringAfter(kotlin.text.StringsKt.substringBefore(email, '@', email), '.', ""));
          lastName = surname != null ? HelpersKt.capitalizeFirst(surname) : null;
        } 
        if (firstName != null) details.put(new JSONObject().put("type", "first_name").put("content", firstName)); 
        if (lastName != null) details.put(new JSONObject().put("type", "last_name").put("content", lastName)); 
        // full_name is sent only when both parts exist, whether given or derived above.
        if (firstName != null && lastName != null) details.put(new JSONObject().put("type", "full_name").put("content", UtilsKt.joinFullName(firstName, lastName))); 
        // Language and country details are left out only for the main flavor without a micro app.
        if (!(UsageKt.isMainAppFlavor() && !UsageKt.hasMicroApp())) {
          if (locale != null) details.put(new JSONObject().put("type", "language_code").put("content", locale)); 
          if (countryCode != null) details.put(new JSONObject().put("type", "country_code").put("content", HelpersKt.toLowerCaseUs(countryCode)));
        } 
        body.put("details", details);
      } 
      // An explicit password is sent as given. Otherwise the fallback is hashed with md5, and it
      // is sent unhashed if md5 returns null. With neither password, no password key is written.
      if (!(password == null && fallbackPassword == null)) {
        if (password == null) {
          password = (fallbackPassword == null) ? null : AppLogger.md5(fallbackPassword); 
          if (password == null) password = fallbackPassword; 
        }
        body.put("password", password);
      } 
      // The e-mail goes with any request without an auth token, and with any request that carries
      // details.
      if (email != null && (authToken == null || withDetails)) body.put("email", email); 
      if (notifications != null) body.put("notifications", notifications.booleanValue()); 
      if (locale != null) body.put("locale", locale); 
      // Registration counts as complete only when both the player id and the push token were
      // obtained.
      PreferencesKt.putBoolean(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyPushRegistered", oneSignalId != null && firebaseToken != null);
      if (oneSignalId != null || firebaseToken != null) AppLogger.logInfo("Registering push subscription"); 
      callback.invoke(UtilsKt.jsonToRequestBody(body));
    } catch (Throwable t) {
      // JSON and other failures escape unchanged through rethrow rather than being wrapped.
      throw rethrow(t);
    }
  }

  public PushRegistrationListener(SignIn signIn, Boolean notifications, String authType, String authToken, String authId, String firstName, String email, String lastName, String locale, String countryCode, String password, String fallbackPassword, kotlin.jvm.functions.Function1 callback) {
    this.signIn = signIn;
    this.notifications = notifications;
    this.authType = authType;
    this.authToken = authToken;
    this.authId = authId;
    this.firstName = firstName;
    this.email = email;
    this.lastName = lastName;
    this.locale = locale;
    this.countryCode = countryCode;
    this.password = password;
    this.fallbackPassword = fallbackPassword;
    this.callback = callback;
  }

  // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
