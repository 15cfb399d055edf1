/*
 * Routes app analytics to Firebase Analytics, Flurry and UsageKt.sendEvent, all through static
 * methods backed by static state. init decides whether Firebase collection is on and whether
 * Flurry is started. isTrackingDisabled, checked first by most methods, turns non-production or
 * debug builds into no-ops or queued events. The typed log methods (download, purchase, checkout,
 * offer, register, sign-in, share) send their own Firebase events, then a named event through
 * logEvent with Firebase off. logEvent and logSimpleEvent queue calls in pendingEvents while
 * tracking is off or no Flurry session is active, and flushPendingEvents replays them under the
 * instance lock once a session exists.
 */
package app.callbacks2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.os.BundleKt;

import com.dorderio.app.Dorderio;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.core.AppLogger;
import app.dialogs.ServerUrls;
import kotlin.Pair;

public final class Analytics {

    /**
     * Serves as the lock for pendingEvents and as the receiver the $default helpers call through;
     * every method and field is static, so the instance itself holds no state.
     */
    public static final Analytics instance = new Analytics();

    /** The same instance under the name Java callers also use. */
    public static final Analytics INSTANCE = instance;

    /** logEvent with the default flags: Firebase and Flurry both allowed. */
    public static void logEvent(String event, Map<String, String> data) {
        logEvent(event, data, true, true);
    }

    /** Logs that the setup placeholder field named by key was filled. */
    public static void report(String key) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("key", key);
        // Goes through the default-flag logEvent, so the event reaches Firebase as well as the
        // Flurry path.
        logEvent("Placeholder Set", data);
    }

    /** logEvent without parameters: an empty map, so Firebase gets the event too. */
    public static void logEvent(String event) {
        logEvent(event, new LinkedHashMap<>(), true, true);
    }

    /** logSimpleEvent with the default flags. */
    /** The string stored under prefix + key ("" when absent). */
    public static String readPref(String prefix, String key, android.content.SharedPreferences prefs) {
        return app.display.PrefsKt.getPrefStringForKey(prefix, key, prefs);
    }

    public static String getPrefString(String prefix, String key, android.content.SharedPreferences prefs) {
        // Same lookup as readPref under a second name.
        return readPref(prefix, key, prefs);
    }

    public static void logSimpleEvent(String event) {
        // Both flags true: Firebase gets the event, and Flurry queuing, flushing and sendEvent are
        // all on.
        logSimpleEvent(event, true, true);
    }

    /**
     * Null until init turns tracking on, and set back to null by init when tracking is disabled;
     * each send site copies it to a local and null-checks it, so a null field just skips Firebase.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Arguments of logEvent() and logSimpleEvent() calls that could not be sent to Flurry yet, replayed by
     * flushPendingEvents().
     */
    public static Map<String, Pair<Map<String, String>, Boolean>> pendingEvents = new LinkedHashMap<>();

    // Bits 4 and 8 of the mask select the default (true) for allowFirebase and allowFlurry
    public static void logEvent$default(Analytics analytics, String event, Map data, boolean allowFirebase,
                                        boolean allowFlurry, int mask) {
        // Example: mask 8, used by the typed log methods, keeps allowFirebase as passed (false
        // there) and forces allowFlurry to true.
        analytics.logEvent(event, data, (mask & 4) != 0 ? true : allowFirebase, (mask & 8) != 0 ? true : allowFlurry);
    }

    /** logEvent$default under the name the Java callers use. */
    public static void logEventWithDefaults(Analytics analytics, String event, Map data, boolean allowFirebase,
                                            boolean allowFlurry, int mask) {
        logEvent$default(analytics, event, data, allowFirebase, allowFlurry, mask);
    }

    /** logEvent with the default flags, its data given as pairs. */
    @SafeVarargs
    public static void logEventWithDefaults(String event, Pair<String, String>... data) {
        // mapOf builds the map from the pairs in order; for a repeated key the later pair's value
        // is kept.
        logEvent(event, kotlin.collections.MapsKt.mapOf(data));
    }

    // Bits 2 and 4 of the mask select the default (true) for allowFirebase and allowFlurry
    public static void logSimpleEvent$default(Analytics analytics, String event, boolean allowFirebase,
                                              boolean allowFlurry, int mask) {
        // Mask 6 sets both bits, so the firstAuth events in logRegister and logSignIn run with
        // both flags true despite their false arguments.
        analytics.logSimpleEvent(event, (mask & 2) != 0 ? true : allowFirebase, (mask & 4) != 0 ? true : allowFlurry);
    }

    // Bits 2 and 4 of the mask select the default (null, false) for data and allowFirebase
    public static void addPendingEvent$default(Analytics analytics, String event, Map data, boolean allowFirebase,
                                               int mask) {
        // Mask 2 stores null data, which flushPendingEvents later reads as a call for
        // logSimpleEvent; mask 6 also forces allowFirebase to false.
        analytics.addPendingEvent(event, (mask & 2) != 0 ? null : data, (mask & 4) != 0 ? false : allowFirebase);
    }

    public static void logDownload(String format, String method) {
        // Returns before touching Firebase or Flurry; unlike logEvent, nothing is queued for
        // later.
        if (isTrackingDisabled())
            return;

        try {
            FirebaseAnalytics firebase = firebaseAnalytics;

            if (firebase != null) {
                // format fills both content_type and item_id; method is passed through.
                firebase.logEvent("download", BundleKt.bundleOf(new Pair<>("content_type", format),
                        new Pair<>("item_id", format), new Pair<>("method", method)));
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put("format", format);
            // Mask 8: Firebase is off because the download event was just sent above, while the
            // Flurry path is on.
            logEvent$default(instance, "eventDownload", data, false, false, 8);
        } catch (Throwable e) {
            // A failure in either send is caught and reported here instead of reaching the caller.
            AppLogger.logError(new Exception("Could not log download format " + format, e));
        }
    }

    public static void init(Context context) {
        if (isTrackingDisabled()) {
            // With tracking off, an instance is fetched only to switch collection off; clearing
            // the field afterwards makes every later send skip Firebase.
            FirebaseAnalytics firebase = firebaseAnalytics;

            if (firebase == null)
                firebase = FirebaseAnalytics.getInstance(context);

            firebase.setAnalyticsCollectionEnabled(false);
            firebaseAnalytics = null;
        } else {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);

            // Flurry is built only when Google Play services report SUCCESS; otherwise it is not
            // started here.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                // Flurry runs with its own logging and uncaught-exception capture off and data
                // sale opted out, keyed by the flurry_api_key string resource.
                new FlurryAgent.Builder()
                        .withLogEnabled(false)
                        .withCaptureUncaughtExceptions(false)
                        .withDataSaleOptOut(true)
                        .build(context,
                                context.getString(R.string.flurry_api_key));
            }
        }
    }

    public static void logEvent(String event, Map<String, String> data, boolean allowFirebase, boolean allowFlurry) {
        // Firebase and sendEvent get this derived name, while Flurry and the debug log get the raw
        // event; spaces become underscores, so "Placeholder Set" comes out with an underscore
        // between the words.
        String eventName = HelpersKt.toLowerCaseUs(event).replace(' ', '_');

        // With tracking off the call is only queued, and only when allowFlurry is set; sendEvent
        // below still runs.
        if (isTrackingDisabled()) {
            if (allowFlurry)
                addPendingEvent(event, data, allowFirebase);
        } else {
            try {
                if (allowFirebase) {
                    FirebaseAnalytics firebase = firebaseAnalytics;

                    if (firebase != null) {
                        Bundle bundle = new Bundle();
                        // Each data entry becomes a string parameter; data is iterated here, so
                        // calls without data go through logSimpleEvent instead.
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            bundle.putString(entry.getKey(), entry.getValue());
                        }
                        firebase.logEvent(eventName, bundle);
                    }
                }

                logDebug("logEvent: " + event + ": " + data, null);

                // Pending calls are flushed first so Flurry gets them in their queued order ahead
                // of this event; FlurryAgent.logEvent itself runs whenever a session is active,
                // whatever allowFlurry is.
                if (FlurryAgent.isSessionActive()) {
                    if (allowFlurry)
                        flushPendingEvents();

                    FlurryAgent.logEvent(event, data);
                } else if (allowFlurry)
                    addPendingEvent$default(instance, event, data, false, 4);
            } catch (Throwable e) {
                AppLogger.logError(new Exception("Could not log event " + event + " " + data, e));
            }
        }

        if (allowFlurry) {
            // Runs even when tracking is disabled, gated only by allowFlurry; replays from
            // flushPendingEvents pass false, so they do not reach it a second time.
            UsageKt.sendEvent(eventName, data, null, null);
        }
    }

    public static void logSimpleEvent(String event, boolean allowFirebase, boolean allowFlurry) {
        String eventName = HelpersKt.toLowerCaseUs(event).replace(' ', '_');

        if (isTrackingDisabled()) {
            // Queued with null data so the replay comes back to logSimpleEvent; allowFirebase is
            // kept because Firebase was skipped this time.
            if (allowFlurry)
                addPendingEvent$default(instance, event, null, allowFirebase, 2);
        } else {
            try {
                if (allowFirebase) {
                    FirebaseAnalytics firebase = firebaseAnalytics;

                    if (firebase != null)
                        firebase.logEvent(eventName, null);
                }

                logDebug("logEvent: " + event, null);

                if (FlurryAgent.isSessionActive()) {
                    if (allowFlurry)
                        flushPendingEvents();

                    FlurryAgent.logEvent(event);
                } else if (allowFlurry)
                    addPendingEvent$default(instance, event, null, false, 6);
            } catch (Throwable e) {
                AppLogger.logError(new Exception("Could not log event " + event, e));
            }
        }

        if (allowFlurry)
            UsageKt.sendEvent(eventName, null, null, null);
    }

    public static void flushPendingEvents() {
        // Holding the instance lock keeps addPendingEvent from changing the map during the loop.
        synchronized (instance) {
            for (Map.Entry<String, Pair<Map<String, String>, Boolean>> entry : pendingEvents.entrySet()) {
                if (entry.getValue().getFirst() != null)
                    instance.logEvent(entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond(), false);
                else
                    instance.logSimpleEvent(entry.getKey(), entry.getValue().getSecond(), false);
            }

            // Cleared after every entry was replayed; a replay that failed was caught inside
            // logEvent or logSimpleEvent and is dropped as well.
            pendingEvents.clear();
        }
    }

    public static void logPurchase(boolean success, String flow, String product, double price, String currency,
                                  String reason) {
        if (isTrackingDisabled())
            return;

        try {
            FirebaseAnalytics firebase = firebaseAnalytics;

            if (firebase != null) {
                // Sent for success and failure alike, with success as 1 or 0 and price under both
                // price and value.
                firebase.logEvent("checkout_progress", BundleKt.bundleOf(
                        new Pair<>("method", flow),
                        new Pair<>("item_id", product),
                        new Pair<>("price", price),
                        new Pair<>("value", price),
                        new Pair<>("currency", currency),
                        new Pair<>("reason", reason),
                        new Pair<>("success", success ? 1L : 0L)));
            }

            // Example: flow "sub" with success gives checkout_progress, ecommerce_purchase,
            // ecommerce_purchase_sub and purchase; flow "g" gives only the first three.
            if (success) {
                FirebaseAnalytics purchaseFirebase = firebaseAnalytics;

                if (purchaseFirebase != null) {
                    purchaseFirebase.logEvent("ecommerce_purchase", BundleKt.bundleOf(
                            new Pair<>("method", flow),
                            new Pair<>("item_id", product),
                            new Pair<>("price", price),
                            new Pair<>("value", price),
                            new Pair<>("currency", currency),
                            new Pair<>("reason", reason),
                            new Pair<>("success", 1L)));
                }

                FirebaseAnalytics flowFirebase = firebaseAnalytics;

                if (flowFirebase != null) {
                    flowFirebase.logEvent("ecommerce_purchase_" + flow, BundleKt.bundleOf(
                            new Pair<>("item_id", product),
                            new Pair<>("price", price),
                            new Pair<>("value", price),
                            new Pair<>("currency", currency),
                            new Pair<>("reason", reason),
                            new Pair<>("success", 1L)));
                }

                if (!"g".equals(flow)) {
                    FirebaseAnalytics standardFirebase = firebaseAnalytics;

                    if (standardFirebase != null) {
                        standardFirebase.logEvent("purchase", BundleKt.bundleOf(
                                new Pair<>("item_id", product),
                                new Pair<>("value", price),
                                new Pair<>("currency", currency),
                                new Pair<>("reason", reason)));
                    }
                }
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put("flow", flow);
            data.put("product", product);
            data.put("reason", reason);
            // Flurry gets eventPurchased or eventPurchasedFailed with flow, product and reason,
            // Firebase off via mask 8.
            logEvent$default(instance, success ? "eventPurchased" : "eventPurchasedFailed", data, false, false, 8);
        } catch (Throwable e) {
            AppLogger.logError(new Exception("Could not log purchase premium " + flow + " " + reason + " " + success, e));
        }
    }

    public static void logPresentOffer(String offer, String reason) {
        if (isTrackingDisabled())
            return;

        try {
            FirebaseAnalytics firebase = firebaseAnalytics;

            if (firebase != null) {
                firebase.logEvent("present_offer", BundleKt.bundleOf(new Pair<>("flow", offer),
                        new Pair<>("reason", reason)));
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put("reason", reason);
            // Example: offer "trial" reaches Flurry as "Show trial offer", while Firebase got the
            // offer under the flow key.
            logEvent$default(instance, "Show " + offer + " offer", data, false, false, 8);
        } catch (Throwable e) {
            AppLogger.logError(new Exception("Could not log show offer " + offer + " " + reason, e));
        }
    }

    public static void logBeginCheckout(String flow, String product, double price, String currency, String reason) {
        if (isTrackingDisabled())
            return;

        try {
            FirebaseAnalytics firebase = firebaseAnalytics;

            if (firebase != null) {
                firebase.logEvent("begin_checkout", BundleKt.bundleOf(
                        new Pair<>("method", flow),
                        new Pair<>("item_id", product),
                        new Pair<>("price", price),
                        new Pair<>("value", price),
                        new Pair<>("currency", currency),
                        new Pair<>("reason", reason)));
            }

            FirebaseAnalytics flowFirebase = firebaseAnalytics;

            if (flowFirebase != null) {
                // A second event whose name carries the flow, such as begin_checkout_sub, with the
                // same values except method.
                flowFirebase.logEvent("begin_checkout_" + flow, BundleKt.bundleOf(
                        new Pair<>("item_id", product),
                        new Pair<>("price", price),
                        new Pair<>("value", price),
                        new Pair<>("currency", currency),
                        new Pair<>("reason", reason)));
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put("flow", flow);
            data.put("product", product);
            data.put("reason", reason);
            logEvent$default(instance, "eventStartCheckout", data, false, false, 8);
        } catch (Throwable e) {
            AppLogger.logError(new Exception("Could not log checkout " + flow + " " + reason, e));
        }
    }

    public static void logRegister(String method, boolean success, boolean firstAuth) {
        if (isTrackingDisabled())
            return;

        try {
            FirebaseAnalytics firebase = firebaseAnalytics;

            if (firebase != null) {
                // Failure adds a _failed suffix, giving sign_up or sign_up_failed.
                firebase.logEvent("sign_up" + (success ? "" : "_failed"), BundleKt.bundleOf(
                        new Pair<>("method", method),
                        new Pair<>("success", success ? 1L : 0L)));
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put("flow", method);
            // Flurry gets success as the text "true" or "false", Firebase as 1 or 0.
            data.put("success", String.valueOf(success));
            logEvent$default(instance, "eventRegister", data, false, false, 8);

            if (firstAuth)
                logSimpleEvent$default(instance, "First auth " + (success ? "success" : "failed"), false, false, 6);
        } catch (Throwable e) {
            AppLogger.logError(new Exception("Could not log register " + method + " " + success, e));
        }
    }

    public static void logDebug(String log, String color) {
        // Looper.isCurrentThread exists only from API 23 (M), so older releases compare the main
        // looper's thread with the current one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? Looper.getMainLooper().getThread() == Thread.currentThread()
                : Looper.getMainLooper().isCurrentThread()) {
            // On the main thread the message is handed to a new thread running LogRunnable instead
            // of being logged here.
            new Thread(new LogRunnable(color, log, 0)).start();
        } else {
            Logger logger = Dorderio.Companion.getLogger();

            if (logger != null) {
                // With a color such as "red" the message is wrapped as <font
                // color='red'>message</font>; with no logger it is dropped.
                logger.logp(Level.INFO, "", "",
                        color != null ? "<font color='" + color + "'>" + log + "</font>" : log);
            }
        }
    }

    public static void addPendingEvent(String event, Map<String, String> data, boolean allowFirebase) {
        synchronized (instance) {
            // Keyed by event name, so a second pending call for the same event replaces the first
            // one's data and flag while keeping its place in insertion order.
            pendingEvents.put(event, new Pair<>(data, allowFirebase));
        }
    }

    public static void setUserId(String id) {
        try {
            // A null or empty id is replaced by "dummy", so Flurry always receives a non-empty id.
            FlurryAgent.setUserId(id != null && id.length() > 0 ? id : "dummy");
        } catch (Throwable e) {
            AppLogger.logError(e);
        }
    }

    public static void logShare(String what, String from) {
        if (isTrackingDisabled())
            return;

        try {
            FirebaseAnalytics firebase = firebaseAnalytics;

            if (firebase != null) {
                // what fills content_type and item_id; from is passed as the method.
                firebase.logEvent("share", BundleKt.bundleOf(new Pair<>("content_type", what),
                        new Pair<>("item_id", what), new Pair<>("method", from)));
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put("from", from);
            data.put("what", what);
            logEvent$default(instance, "eventShare", data, false, false, 8);
        } catch (Throwable e) {
            AppLogger.logError(new Exception("Could not log share " + what + " " + from, e));
        }
    }

    public static boolean isTrackingDisabled() {
        // True on any non-production server setting or on a debug build; only a production,
        // non-debug build tracks.
        return !ServerUrls.isProduction || UsageKt.isDebugBuild();
    }

    public static void logSignIn(String method, boolean success, boolean firstAuth) {
        if (isTrackingDisabled())
            return;

        try {
            FirebaseAnalytics firebase = firebaseAnalytics;

            if (firebase != null) {
                // Failure adds a _failed suffix, giving login or login_failed, with success as 1
                // or 0.
                firebase.logEvent("login" + (success ? "" : "_failed"), BundleKt.bundleOf(
                        new Pair<>("method", method),
                        new Pair<>("success", success ? 1L : 0L)));
            }

            Map<String, String> data = new LinkedHashMap<>();
            data.put("flow", method);
            data.put("success", String.valueOf(success));
            logEvent$default(instance, "eventSignIn", data, false, false, 8);

            if (firstAuth)
                logSimpleEvent$default(instance, "First auth " + (success ? "success" : "failed"), false, false, 6);
        } catch (Throwable e) {
            AppLogger.logError(new Exception("Could not log sign in " + method + " " + success, e));
        }
    }
}
