/*
 * Reconciles three OneSignal tags, user_type, first_name and app_rated, with the current account
 * state. When OneSignal delivers the tags it already holds, tagsAvailable collects only the tags
 * whose value differs and sends them together in one sendTags call. A null tag object, or no
 * differences at all, means nothing is sent. The shared INSTANCE holds no state, so it can be
 * passed wherever a handler is needed.
 */
package app.callbacks2;

import app.core.AppLogger;
import app.display.PreferencesKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.onesignal.OneSignal;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class OneSignalTagUpdater implements OneSignal.GetTagsHandler {
    public static final OneSignalTagUpdater INSTANCE = new OneSignalTagUpdater();

    @Override
    public final void tagsAvailable(JSONObject existingTags) {
        Object tagValue;
        try {
            OkHttpClient httpClient = UtilsKt.httpClient;
            AppLogger.logVerbose("existing tags: " + existingTags);
            // A null tag object skips all the work and sends nothing.
            if (existingTags != null) {
                JSONObject changedTags = new JSONObject();
                // The first matching check wins, so a company-flow user who is also premium is
                // tagged company; a user for whom no check holds is tagged free.
                if (UsageKt.isCompanyFlow()) {
                    tagValue = "company";
                } else if (UsageKt.isProPlus()) {
                    tagValue = "pro_plus";
                } else if (UsageKt.isPremium()) {
                    tagValue = "premium";
                } else if (UsageKt.isPdfUnlocked()) {
                    tagValue = "pdf_pro";
                } else if (UsageKt.isVideoUnlocked() || UsageKt.isProUnlocked() || UsageKt.getHasAnyAppProUnlocked()) {
                    tagValue = "micro_pro";
                } else if (UsageKt.isLibraryUnlocked()) {
                    tagValue = "library";
                } else if (UsageKt.isOfflineMode()) {
                    tagValue = "guest";
                } else {
                    tagValue = "free";
                }
                // optString returns an empty string for a missing tag, so a missing tag counts as
                // different and is sent.
                if (Intrinsics.areEqual(existingTags.optString("user_type"), tagValue)) {
                    AppLogger.logVerbose("user_type tag already set correctly");
                } else {
                    changedTags.put("user_type", tagValue);
                }
                // In offline mode first_name is neither compared nor sent, so any value already
                // stored on the OneSignal side stays as it is.
                if (!UsageKt.isOfflineMode()) {
                    String userFirstName = UsageKt.getUserFirstName();
                    if (Intrinsics.areEqual(existingTags.optString("first_name"), userFirstName)) {
                        AppLogger.logVerbose("first_name tag already set correctly");
                    } else {
                        changedTags.put("first_name", userFirstName);
                    }
                }
                // tagValue is reused here for the app_rated value: "1" when the do-not-show-rating
                // preference is set, otherwise "0".
                if (PreferencesKt.getBoolean(UsageKt.getPrefs(), "prefsKeyDoNotShowRating")) {
                    tagValue = "1";
                } else {
                    tagValue = "0";
                }
                if (Intrinsics.areEqual(existingTags.optString("app_rated"), tagValue)) {
                    AppLogger.logVerbose("app_rated tag already set correctly");
                } else {
                    changedTags.put("app_rated", tagValue);
                }
                // Only the changed entries go out; for example, if only app_rated changed from "0"
                // to "1", the object sent is {"app_rated":"1"}.
                if (changedTags.length() > 0) {
                    AppLogger.logVerbose("Sending OneSignal tags: " + changedTags);
                    OneSignal.sendTags(changedTags, null);
                    return;
                }
                AppLogger.logVerbose("No tags to send/update: " + changedTags);
            }
        } catch (Throwable throwable) {
            // Every throwable leaves tagsAvailable unchanged and unwrapped, including the checked
            // JSONException that put can throw.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original object is thrown. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)"; no value
        // is ever returned.
        throw (T) thrown;
    }
}
