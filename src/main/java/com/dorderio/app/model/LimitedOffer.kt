/*
 * Decides whether, when and how a limited-time discount offer is shown to a signed-out user. The
 * current offer is picked from a JSON list in default preferences by the stored repeat count.
 * showDelayed waits intervalMs and then posts the offer on the EventBus, while show launches the
 * scrollable upgrade, upgrade or credit offer screen. All checks read shared preference flags for
 * skipped offers, screens seen and a running discount, and show serializes launches on the
 * companion with a five-second block flag.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dorderio.app.Dorderio
import com.dorderio.app.SignIn
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.app.utilities.prefs
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.jsonArrayContains
import com.dorderio.core.util.toJsonString
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import app.core.FragmentHost
import app.callbacks2.PurchaseFlow
import com.dorderio.core.base.AppTheme
import app.display.defaultPrefs
import app.display.getBoolean
import app.display.getInt
import app.display.getLong
import com.dorderio.core.util.getObject
import app.display.putBoolean
import app.display.removePreference
import de.greenrobot.event.EventBus
import com.dorderio.app.utilities.createIntent
import org.rm3l.maoni.ui.MaoniActivity

/**
 * An offer of an upgrade or of credits that may be shown to the user.
 *
 * @param types Types of offers that may be shown, e.g. "upgrade", "upgradeScrollable" or "credits".
 * @param intervalMs Delay before the offer is shown, and time that must have passed since an offer was last skipped.
 */
data class LimitedOffer(
    @KeepName val types: String,
    @KeepName val period: String,
    @KeepName val intervalMs: Long
) : FragmentHost {

    /**
     * Returns true only for a signed-out user, an available offer and a type named in types, and
     * refuses a Timed offer context until prefsKeyOfferDiscount is set. types is a plain string,
     * so in is a substring test.
     */
    fun canShowType(type: String, lastOfferShown: String? = null): Boolean {
        if (isNotLoggedIn()) {
            if (lastOfferShown?.startsWith("Timed offer") != true || prefs.getBoolean("prefsKeyOfferDiscount")) {
                if (isAvailable && type in types) {
                    return when (type) {
                        "credits" -> {
                            // After a credits skip or a non-zero repeat count, the offer stays
                            // blocked until intervalMs has passed since the last skip. With
                            // intervalMs 3600000 and a skip at T, it is refused at T+1800000 and
                            // allowed after T+3600000.
                            !((prefs.getBoolean("prefsKeySkippedCreditsOffer") || prefs.getInt("prefsKeyLimitedOfferRepeat") != 0) &&
                                    System.currentTimeMillis() <= prefs.getLong("prefsKeyLastSkippedLimitedOffer") + intervalMs)
                        }
                        "upgrade", "upgradeScrollable" -> {
                            // This uses the same timing rule, keyed on the skipped-upgrade flag,
                            // and refuses while Pro Plus is active.
                            !((prefs.getBoolean("prefsKeySkippedUpgradeOffer") || prefs.getInt("prefsKeyLimitedOfferRepeat") != 0) &&
                                    System.currentTimeMillis() <= prefs.getLong("prefsKeyLastSkippedLimitedOffer") + intervalMs) &&
                                    !isProPlusActive
                        }
                        else -> false
                    }
                }
            }
        }

        return false
    }

    /**
     * With no last offer, no discount may be running yet and types must name a type whose screen
     * was seen and not skipped. With a last offer, that offer must be in types and meet its own
     * conditions. Unlike canShowType, intervalMs is ignored.
     */
    fun canShow(lastOfferShown: String?) =
        isNotLoggedIn() && isAvailable &&
                (if (lastOfferShown != null) lastOfferShown in types else !prefs.getBoolean("prefsKeyOfferDiscount")) && (
                ((if (lastOfferShown != null) lastOfferShown == "upgrade" || lastOfferShown == "upgradeScrollable" else "upgrade" in types) &&
                        prefs.getBoolean("prefsKeySeenUpgradeScreen") && !prefs.getBoolean("prefsKeySkippedUpgradeOffer") && !isProPlusActive) ||
                ((if (lastOfferShown != null) lastOfferShown == "credits" else "credits" in types) &&
                        prefs.getBoolean("prefsKeySeenCreditPacksScreen") && !prefs.getBoolean("prefsKeySkippedCreditsOffer")))

    /**
     * Returns true once a screen is launched; type narrows the candidates, and null tries all
     * three.
     */
    fun show(screenCtx: Context?, offerContext: String, requestCode: Int, type: String?): Boolean {
        synchronized(Companion) {
            val userPrefs = prefs

            // Refuses screens outside the app package, PurchaseFlow, SignIn and Maoni screens, an
            // Iab screen after the first repeat, AppTheme.appColorPrimary of 0 above API 28,
            // signed-in users, a running discount, a Timed offer before prefsKeyOfferDiscount is
            // set, and any call within five seconds of the last launch.
            if (screenCtx == null || !screenCtx.javaClass.name.startsWith("com.dorderio") || screenCtx is PurchaseFlow ||
                (screenCtx is Iab && userPrefs.getInt("prefsKeyLimitedOfferRepeat") > 0) || screenCtx is SignIn || screenCtx is MaoniActivity ||
                (AppTheme.appColorPrimary == 0 && Build.VERSION.SDK_INT > 28) || !isNotLoggedIn() ||
                userPrefs.getBoolean("prefsKeyOfferingDiscount") ||
                (offerContext.startsWith("Timed offer") && !userPrefs.getBoolean("prefsKeyOfferDiscount")) ||
                userPrefs.getBoolean("prefsKeyBlockShowingDiscount")) return false

            // Candidates are tried in a fixed order: scrollable upgrade (Dorderio flavour only),
            // then upgrade, then credits. The first one allowed wins.
            if ((type == null || type == "upgradeScrollable") && isDorderioFlavor && "upgradeScrollable" in types && canShowType("upgradeScrollable", offerContext)) {
                // A Timed offer leaves the flag alone, while any other context sets it, which
                // makes later canShow(null) calls refuse.
                if (!offerContext.startsWith("Timed offer"))
                    userPrefs.putBoolean("prefsKeyOfferDiscount", true)

                // This blocks further launches through the guard above until the delayed removal
                // below runs.
                userPrefs.putBoolean("prefsKeyBlockShowingDiscount", true)

                if (screenCtx is SubscriptionIab)
                    (screenCtx as? Activity)?.finish()

                // For example, context "Import PDF" with period "p1" gives "Import PDF
                // upgradeScrollable p1".
                val reason = "$offerContext upgradeScrollable $period"

                if (screenCtx is Activity)
                    // An Activity starts the screen for a result with requestCode, while any other
                    // context needs FLAG_ACTIVITY_NEW_TASK and ignores requestCode.
                    screenCtx.startActivityForResult(createIntent(screenCtx, ScrollableUpgradeOfferActivity::class.java, "argReason" to reason, "OFFER" to toJsonString()), requestCode)
                else
                    screenCtx.startActivity(createIntent(screenCtx, ScrollableUpgradeOfferActivity::class.java, "argReason" to reason, "OFFER" to toJsonString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

                // Clears the block after five seconds, taking the same lock so the removal cannot
                // interleave with a running show call.
                runAfterDelay(5000L) {
                    synchronized(Companion) {
                        userPrefs.removePreference("prefsKeyBlockShowingDiscount")
                    }
                }
            } else if ((type == null || type == "upgrade") && "upgrade" in types && canShowType("upgrade", offerContext)) {
                if (!offerContext.startsWith("Timed offer"))
                    userPrefs.putBoolean("prefsKeyOfferDiscount", true)

                userPrefs.putBoolean("prefsKeyBlockShowingDiscount", true)

                if (screenCtx is SubscriptionIab)
                    (screenCtx as? Activity)?.finish()

                val reason = "$offerContext upgrade $period"

                if (screenCtx is Activity)
                    screenCtx.startActivityForResult(createIntent(screenCtx, UpgradeOfferActivity::class.java, "argReason" to reason, "OFFER" to toJsonString()), requestCode)
                else
                    screenCtx.startActivity(createIntent(screenCtx, UpgradeOfferActivity::class.java, "argReason" to reason, "OFFER" to toJsonString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

                runAfterDelay(5000L) {
                    synchronized(Companion) {
                        userPrefs.removePreference("prefsKeyBlockShowingDiscount")
                    }
                }
            } else if ((type == null || type == "credits") && "credits" in types && canShowType("credits", offerContext) && (
                    type == "credits" || offerContext.startsWith("Timed offer") ||
                            offerContext == "Pick premium template" || offerContext == "Import PDF" || offerContext.startsWith("Use paid"))) {
                // Credits are offered only when type asks for them, in a Timed offer, or in the
                // premium template, PDF import and Use paid contexts.
                if (!offerContext.startsWith("Timed offer"))
                    prefs.putBoolean("prefsKeyOfferDiscount", true)

                userPrefs.putBoolean("prefsKeyBlockShowingDiscount", true)

                if (screenCtx is CreditsIab)
                    (screenCtx as? Activity)?.finish()

                val reason = "$offerContext credits"

                if (screenCtx is Activity)
                    // Credits start without a result even from an Activity, so requestCode is
                    // unused here.
                    screenCtx.startActivity(createIntent(screenCtx, CreditOfferActivity::class.java, "argReason" to reason, "OFFER" to toJsonString()))
                else
                    screenCtx.startActivity(createIntent(screenCtx, CreditOfferActivity::class.java, "argReason" to reason, "OFFER" to toJsonString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

                runAfterDelay(5000L) {
                    synchronized(Companion) {
                        userPrefs.removePreference("prefsKeyBlockShowingDiscount")
                    }
                }
            } else
                return false
        }

        return true
    }

    companion object {
        /**
         * The offer is unavailable while a discount is running or the company flow is on. It is
         * also unavailable when remote config has a pricing.discount_offer array lacking this
         * build's key, which is the flavour with a micro app and dorderioInvt otherwise; with no
         * config or no array, the offer is available.
         */
        private val isAvailable: Boolean
            get() = !prefs.getBoolean("prefsKeyOfferingDiscount") && !isCompanyFlow && Dorderio.remoteConfig?.let { r ->
                r.optJSONObject("pricing")?.optJSONArray("discount_offer")?.let {
                    !jsonArrayContains(it, "${if (hasMicroApp) flavour else "dorderioInvt"}")
                }
            } != true

        val current: LimitedOffer?
            get() {
                val x = prefs.getInt("prefsKeyLimitedOfferRepeat")

                return defaultPrefs().getObject("limitedOfferRepeatIntervals", object : TypeToken<List<LimitedOffer>>() {}).let {
                    when {
                        // A last entry with intervalMs of 0 or less stops the progression at the
                        // entry before it. With three entries and a last interval of 0, x of 2 or
                        // 5 gives entry 1; with a positive last interval, x of 5 gives null, as
                        // does a one-entry list with a non-positive interval.
                        it.isNotEmpty() -> if (x >= it.lastIndex && it.last().intervalMs <= 0L)
                            it.getOrNull(it.lastIndex - 1)
                        else
                            it.getOrNull(x)
                        else -> null
                    }
                }
            }

        /**
         * Re-checks after the delay, so a sign-in, a change of user or a skip in the meantime
         * cancels the post.
         */
        fun showDelayed() {
            val limitedOffer = current
            val lastOfferShown = null

            if (limitedOffer?.canShow(lastOfferShown) == true) {
                val userId = com.dorderio.app.utilities.userId

                runAfterDelay(limitedOffer.intervalMs) {
                    if (userId == com.dorderio.app.utilities.userId && limitedOffer.canShow(lastOfferShown)) {
                        // This makes later canShow(null) calls false, so further showDelayed calls
                        // schedule nothing while the flag stays set.
                        prefs.putBoolean("prefsKeyOfferDiscount", true)

                        // The flag above is set even when nothing is posted because
                        // appColorPrimary is not positive.
                        if (AppTheme.appColorPrimary > 0)
                            EventBus.getDefault().post(limitedOffer)
                    }
                }
            }
        }
    }
}
