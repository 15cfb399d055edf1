package com.dorderio.app

import android.content.Intent
import android.os.Build
import android.os.Bundle

import app.callbacks2.Analytics
import app.callbacks2.AppConfig

import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.checkIfNeedsUpdate
import com.dorderio.app.utilities.currentId
import com.dorderio.app.utilities.hasCompanies
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isPdfOrDorderioEdition
import com.dorderio.app.utilities.isPdfOrMicroAppFlavor
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.app.utilities.isWattApp
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.app.utilities.openAppLink
import com.dorderio.app.utilities.openAppStoreDefault
import com.dorderio.app.utilities.prefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.invitations.R

import com.dorderio.core.base.ApiConfig
import com.dorderio.core.util.asArgPair
import app.core.logThrowable
import app.core.openUrl

import org.jetbrains.anko.intentFor

class RedirectActivity : ToolbarActivity(), ApiConfig {

    companion object {
        const val defaultTargetIndex = 0
    }

    override val layoutId: Int
        get() = R.layout.activity_container_no_toolbar

    fun forceUpdateOrOpenElsewhere(url: String) {
        showProgress(R.string.loading)

        progressDialog?.setOnDismissListener { finish() }

        checkIfNeedsUpdate { updateRequired ->
            progressDialog?.setOnDismissListener(null)

            // The code continues only when dismissProgress2 returns true. Otherwise no dialog
            // follows.
            if (dismissProgress2()) {
                if (updateRequired) {
                    showCompat(
                        alertCompat(
                            R.string.please_update_to_continue_with_this_action,
                            R.string.you_are_not_using_the_latest_version_of_the_app
                        ) {
                            positiveButton(R.string.update_now) {
                                openAppStoreDefault()
                            }
                        }
                    )?.setOnDismissListener { finish() } ?: showOpenElsewhere(url)
                } else {
                    showOpenElsewhere(url)
                }
            }
        }
    }

    fun showOpenElsewhere(url: String) {
        showCompat(alertCompat(R.string.could_not_load_url, R.string.error) {
            // Below Android Q, this package's preferred-activity defaults are cleared before
            // opening the URL, so the system does not resolve it straight back to this app by
            // default. From Q on, only an OK button is offered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                positiveButton(R.string.open_elsewhere) {
                    packageManager.clearPackagePreferredActivities(packageName)
                    openUrl(url)
                }

                negativeButton(android.R.string.cancel) {}
            } else {
                positiveButton(android.R.string.ok) {}
            }
        })?.setOnDismissListener { finish() } ?: finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (if (itemIndex > -1) RedirectTarget.values()[itemIndex] else null)?.let { target ->
            target.redirect(this, itemName, intent.getStringExtra("argAction"))
            finish()
            return
        }

        // Both values are required. An intent without data throws here, outside the try below.
        val data = intent.data!!
        val url = intent.dataString!!
        val scheme = intent.scheme

        // Only these three schemes are parsed as app links. Any other scheme is matched as a web
        // URL in the else branch.
        if (scheme == getString(R.string.app_scheme) || scheme == getString(R.string.app_scheme_pdf_or_micro_app) || scheme == getString(R.string.app_scheme_any_app)) {
            try {
                val host = data.host
                val userId = data.getQueryParameter("user_id") ?: if (host == "app") data.path?.replace("/", "")?.substringAfterLast('/', "") else null
                // An empty user id is treated the same as a missing one.
                if (userId != null && userId.isNotEmpty() && userId != currentId) {
                    // The link was meant for another account, so offer to switch accounts first
                    showCompat(
                        createAlertCompatWithMessage(getString(R.string.please_sign_in_to_s_with_the_same_account, AppConfig.appName), null) {
                            // The button reads "sign in" only when nobody is signed in and online, but both
                            // labels run the LOG_OUT redirect.
                            positiveButton(if (!isNotLoggedIn && !isOfflineMode) R.string.sign_in else R.string.log_out) {
                                // Set before logging out so the stored action can open the
                                // original link with the activity passed to it.
                                Dorderio.activityAction = {
                                    it.openUrl(url)
                                }

                                RedirectTarget.LOG_OUT.redirect(this@RedirectActivity)
                                finish()
                            }

                            negativeButton(android.R.string.cancel) {}
                        }
                    )?.let {
                        it.setOnDismissListener { finish() }
                        return
                    }
                } else if (!url.contains("/${RedirectTarget.INCENTIVE.toLowerCaseName()}/")) {
                    // These checks use contains, so the more specific patterns must come first:
                    // "/upgrade/" with a discount flow, then "/upgrade/", then "/upgrade". The
                    // credits checks follow the same order.
                    if (url.contains("/${RedirectTarget.UPGRADE.toLowerCaseName()}/") && data.getQueryParameter("flow").let { it?.contains("discount") == true }) {
                        // Premium users get nothing opened and the activity just finishes.
                        if (!isPremium) {
                            val reason = "Email discount campaign ${url.replaceBeforeLast('/', "").substring(1).replace('_', ' ')}"
                            val isProPlus = data.getQueryParameter("flow").let { it?.contains("pro_plus") == true }
                            val type = if (isDorderioFlavor) {
                                if (data.getQueryParameter("flow").let { it?.contains("scrollable") == true })
                                    "upgradeScrollable"
                                else
                                    "upgrade"
                            } else
                                "upgrade"
                            // Any flow without "monthly" falls back to annual.
                            val period = if (data.getQueryParameter("flow").let { it?.contains("monthly") == true })
                                "monthly"
                            else
                                "annual"
                            val offer = LimitedOffer(type, period, 0L)
                            when (offer.types) {
                                "upgradeScrollable" -> startActivity(intentFor<ScrollableUpgradeOfferActivity>("FROM_REDIRECT" to true, "argReason" to reason, "PRO_PLUS_FLOW".asArgPair(isProPlus), "OFFER".asArgPair(offer.toJsonString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                "upgrade" -> startActivity(intentFor<UpgradeOfferActivity>("FROM_REDIRECT" to true, "argReason" to reason, "PRO_PLUS_FLOW".asArgPair(isProPlus), "OFFER".asArgPair(offer.toJsonString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        }
                    } else if (url.contains("/${RedirectTarget.UPGRADE.toLowerCaseName()}/")) {
                        // For example, ".../upgrade/spring_sale?flow=x" gives the reason "Email
                        // campaign spring sale".
                        RedirectTarget.UPGRADE.redirect(this, "Email campaign ${url.replaceBeforeLast('/', "").substring(1).substringBefore('?').replace('_', ' ')}", data.getQueryParameter("flow"))
                    } else if (url.contains("/${RedirectTarget.UPGRADE.toLowerCaseName()}")) {
                        RedirectTarget.UPGRADE.redirect(this, data.getQueryParameter("reason") ?: "Unspecified deep link", data.getQueryParameter("flow"))
                    } else if (url.contains("/credits/") && data.getQueryParameter("flow").let { it?.contains("discount") == true }) {
                        // Users with companies get no credit offer.
                        if (!hasCompanies) {
                            val reason = "Email discount campaign ${url.replaceBeforeLast('/', "").substring(1).replace('_', ' ')}"
                            startActivity(intentFor<CreditOfferActivity>("FROM_REDIRECT" to true, "argReason" to reason, "OFFER".asArgPair(LimitedOffer("credits", "", 0L).toJsonString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    } else if (url.contains("/credits/")) {
                        if (!hasCompanies) {
                            val reason = "Email campaign ${url.replaceBeforeLast('/', "").substring(1).replace('_', ' ')}"
                            startActivity(intentFor<CreditPacksActivity>("argReason" to reason).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    } else if (url.contains("/credits")) {
                        if (!hasCompanies) {
                            val reason = data.getQueryParameter("reason") ?: "Unspecified deep link"
                            startActivity(intentFor<CreditPacksActivity>("argReason" to reason).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    } else if (url.contains("/${RedirectTarget.DOWNGRADE.toLowerCaseName()}")) {
                        RedirectTarget.DOWNGRADE.redirect(this)
                    } else if (url.contains("/${RedirectTarget.CREATE_PRINT.toLowerCaseName()}")) {
                        RedirectTarget.CREATE_PRINT.redirect(this)
                    } else if (url.contains("/${RedirectTarget.CREATE_SOCIAL.toLowerCaseName()}") ||
                        url.contains("/create_web")
                    ) {
                        RedirectTarget.CREATE_SOCIAL.redirect(this)
                    } else if (url.contains("/${RedirectTarget.TAB.toLowerCaseName()}/")) {
                        RedirectTarget.TAB.redirect(this, url.replaceBeforeLast('/', "").substring(1))
                    } else if (url.contains("/wattpad/create")) {
                        if (isWattApp) {
                            // Only a create link with a query stores its parameters. For example,
                            // ".../wattpad/create?a=1&b=2" stores "a=1&b=2".
                            if (url.contains("/create?")) {
                                Analytics.logEvent("Wattpad create")
                                prefs.edit().putString("prefsKeyWattpadParams", url.substringAfter('?')).apply()
                            }

                            RedirectTarget.TAB.redirect(this, BottomTab.CREATE.name)
                        } else
                            openAppInStore(App.WATT.packageName)
                    } else if (url.contains("/new_format") || url.contains("/${RedirectTarget.FORMAT.toLowerCaseName()}")) {
                        RedirectTarget.FORMAT.redirect(this, data.getQueryParameter("format_id"))
                    } else if (url.contains("/${RedirectTarget.ADD_VIDEO.toLowerCaseName()}")) {
                        // A missing parameter is written into the string as "null". If both are
                        // missing, the value is "null:null".
                        RedirectTarget.ADD_VIDEO.redirect(this, "${data.getQueryParameter("company")}:${data.getQueryParameter("type")}")
                    } else {
                        forceUpdateOrOpenElsewhere(url)
                        // Returning skips the finish at the end, so the activity stays open while
                        // the dialogs are shown.
                        return
                    }
                } else
                    RedirectTarget.INCENTIVE.redirect(this, Incentive.valueOf(url.replaceBeforeLast('/', "").substring(1).toUpperCaseUs()).name)
            } catch (t: Throwable) {
                // Any failure while parsing falls back to the update check and then the
                // open-elsewhere dialog.
                logThrowable(6, t)
                forceUpdateOrOpenElsewhere(url)
                return
            }
        } else {
            when {
                url.contains("/create/templates") ->
                    RedirectTarget.TAB.redirect(
                        this,
                        if (isPdfOrMicroAppFlavor || isVideoFlavor) {
                            BottomTab.MORE
                        } else {
                            BottomTab.CREATE
                        }.name
                    )
                url.contains("/create/print") -> {
                    if (isPdfOrDorderioEdition)
                        RedirectTarget.CREATE_PRINT.redirect(this)
                    else
                        openAppLink(App.DORDERIO, RedirectTarget.CREATE_PRINT.toLowerCaseName(), false)
                }
                url.contains("/create/social") || url.contains("/create/web") -> {
                    if (isPdfOrDorderioEdition)
                        RedirectTarget.CREATE_SOCIAL.redirect(this)
                    else
                        openAppLink(App.DORDERIO, RedirectTarget.CREATE_SOCIAL.toLowerCaseName(), false)
                }
                // This picks the first available tab in declaration order. It throws if no tab is
                // available, and this branch is not inside a try.
                url.contains("/create/designs") ->
                    RedirectTarget.TAB.redirect(
                        this,
                        BottomTab.values().first { it.isAvailable() }.name
                    )
                url.contains("/create/brand-assets") -> {
                    if (BottomTab.BRAND_ASSETS.isAvailable()) {
                        RedirectTarget.TAB.redirect(this, BottomTab.BRAND_ASSETS.name)
                    } else {
                        showOpenElsewhere(url)
                        return
                    }
                }
                url.contains("/create/marketplace") -> {
                    if (isCompanyFlow) {
                        showOpenElsewhere(url)
                        return
                    } else {
                        RedirectTarget.TAB.redirect(this, BottomTab.IMAGES.name)
                    }
                }
                // This must come before the "/pricing" case, which would otherwise match first.
                url.contains("/pricing/?upgrade") -> {
                    RedirectTarget.UPGRADE.redirect(this, data.getQueryParameter("reason") ?: "Unspecified deep link")
                }
                url.contains("/?post_load=login") || url.contains("/?post_load=register") || data.path == "/" -> {
                    startActivity(
                        intentFor<AppReopenActivity>()
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                url.contains("/pricing") -> {
                    showOpenElsewhere(url)
                    return
                }
                else -> {
                    val formatName = url
                        .replace(".+create/.+?format/".toRegex(), "")  // e.g. .../create/print/format/a3-letter?page=1 -> a3-letter?page=1
                        .replace("(/|/?\\?).*".toRegex(), "")          // E.g. a3-letter/ -> a3-letter
                    // An empty name, or one that still contains a slash because the URL had no
                    // format segment, cannot be used as a format.
                    if (formatName.isEmpty() || formatName.contains('/')) {
                        showOpenElsewhere(url)
                        return
                    }

                    RedirectTarget.FORMAT.redirect(this, formatName)
                }
            }
        }

        // Every branch that does not return finishes here. The branches that return leave it to a
        // dialog's dismiss listener.
        finish()
    }
}
