package app.callbacks2;

import app.core.AppLogger;
import app.display.PreferencesKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.onesignal.OneSignal;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * Compares the tags already on the device with the current account state, and sends only the tags
 * whose values differ.
 */
public final class OneSignalTagUpdater implements OneSignal.GetTagsHandler {
    public static final OneSignalTagUpdater INSTANCE = new OneSignalTagUpdater();

    @Override
    public final void tagsAvailable(JSONObject jSONObject) {
        Object obj;
        try {
            OkHttpClient httpClient = UtilsKt.httpClient;
            AppLogger.logVerbose("existing tags: " + jSONObject);
            // A null tag object means nothing is compared or sent.
            if (jSONObject != null) {
                JSONObject jSONObject2 = new JSONObject();
                // Order matters because the first matching tier wins. For example, a company flow
                // user is tagged company even when also premium.
                if (UsageKt.isCompanyFlow()) {
                    obj = "company";
                } else if (UsageKt.isProPlus()) {
                    obj = "pro_plus";
                } else if (UsageKt.isPremium()) {
                    obj = "premium";
                } else if (UsageKt.isPdfUnlocked()) {
                    obj = "pdf_pro";
                } else if (UsageKt.isVideoUnlocked() || UsageKt.isProUnlocked() || UsageKt.getHasAnyAppProUnlocked()) {
                    obj = "micro_pro";
                } else if (UsageKt.isLibraryUnlocked()) {
                    obj = "library";
                } else if (UsageKt.isOfflineMode()) {
                    obj = "guest";
                } else {
                    obj = "free";
                }
                if (Intrinsics.areEqual(jSONObject.optString("user_type"), obj)) {
                    AppLogger.logVerbose("user_type tag already set correctly");
                } else {
                    jSONObject2.put("user_type", obj);
                }
                // In offline mode first_name is neither compared nor sent.
                if (!UsageKt.isOfflineMode()) {
                    String userFirstName = UsageKt.getUserFirstName();
                    if (Intrinsics.areEqual(jSONObject.optString("first_name"), userFirstName)) {
                        AppLogger.logVerbose("first_name tag already set correctly");
                    } else {
                        jSONObject2.put("first_name", userFirstName);
                    }
                }
                // obj is reused here for the app_rated value: "1" when the do-not-show-rating
                // preference is set, otherwise "0".
                if (PreferencesKt.getBoolean(UsageKt.getPrefs(), "prefsKeyDoNotShowRating")) {
                    obj = "1";
                } else {
                    obj = "0";
                }
                if (Intrinsics.areEqual(jSONObject.optString("app_rated"), obj)) {
                    AppLogger.logVerbose("app_rated tag already set correctly");
                } else {
                    jSONObject2.put("app_rated", obj);
                }
                // Nothing is sent when every tag already matches.
                if (jSONObject2.length() > 0) {
                    AppLogger.logVerbose("Sending OneSignal tags: " + jSONObject2);
                    OneSignal.sendTags(jSONObject2, null);
                    return;
                }
                AppLogger.logVerbose("No tags to send/update: " + jSONObject2);
            }
        } catch (Throwable throwable) {
            // Any error is rethrown unchanged to the caller rather than swallowed.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
