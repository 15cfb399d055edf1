/*
 * Gives the screens that query the marketplace search endpoint a shared set of search filters.
 * Implementers supply the state accessors, and the default methods build a MarketplaceConfig from
 * the remote configuration, show a filter dialog, save choices to preferences and build request
 * URLs. The usual path starts in showOptions, which calls loadConfig and wires checkboxes whose
 * listeners update the provider, cost, collection and orientation sets and save them under
 * getSearchId(). search() then passes this state to sibling pager pages or resets them, and
 * buildSearchUrl and getCacheKey read the same sets. requestLicenseCheck runs provider refreshes
 * one at a time through the shared companion state, and reset() reloads saved choices.
 */
package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licensable
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.activeCompanyOrDefault
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.getActiveCompanyKey
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isProPlus
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showDoNotShowAgainDialog
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.withSearchProviders
import com.dorderio.core.base.Pager
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.capitalized
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.inflate
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.showSafely
import com.dorderio.invitations.R
import com.dorderio.core.base.ScreenType
import app.display.formattedString
import app.display.pluralString
import app.display.putBoolean
import app.display.putString
import app.display.putStringSet
import app.display.sharedPrefs
import app.display.stringResource
import app.display.stringSet
import app.core.logException
import org.json.JSONObject
import com.dorderio.core.util.ViewHierarchySequence
import java.net.URLEncoder

/**
 * Several defaults cast this to ScreenFragment: getSearchId when searchType is null, search, and
 * onEventMainThread. An implementer that is not a ScreenFragment throws ClassCastException on
 * those paths.
 */
interface SearchOptions {

    /**
     * One companion is shared by every implementer, so only one license check runs at a time
     * across the app. requestLicenseCheck reads and writes both fields only inside
     * synchronized(pending).
     */
    companion object LicenseCheckState {
        /**
         * Holds callers that asked for a check while one was running. The list is drained and
         * cleared when the running check finishes.
         */
        val pending = arrayListOf<PendingCallback>()
        /**
         * Becomes true when a caller starts a check and stays true until that caller's
         * withSearchProviders callback drains pending.
         */
        var busy = false
    }

    /**
     * A queued request: onSuccess runs only when the shared check succeeds, and onResult runs in
     * either case, in that order.
     */
    class PendingCallback(
        val onSuccess: () -> Unit,
        val onResult: (Boolean) -> Unit
    )

    /**
     * Built by loadConfig. The all* sets hold model or collection ids taken straight from the
     * remote configuration, with subscription and upsell already filtered by role. The last six
     * hold collection ids found among the supported provider entries, sorted into groups with a
     * fixed precedence: free first, then subscription, then upsell and paid.
     */
    data class MarketplaceConfig(
        val type: String,
        val userRoles: Set<String>,
        val marketplaceConfig: JSONObject,
        val allRoyaltyFreeCollections: Set<String>,
        val allLegacyCollections: Set<String>,
        val allFreeModels: Set<String>,
        val allPaidModels: Set<String>,
        val allSubscriptionModels: Set<String>,
        val allUpsellModels: Set<String>,
        val allLegacyModels: Set<String>,
        val royaltyFree: Set<String>,
        val rightsManaged: Set<String>,
        val free: Set<String>,
        val paid: Set<String>,
        val subscription: Set<String>,
        val upsell: Set<String>
    )

    /**
     * Written by loadConfig each time it succeeds and read by createPaidLicenseDialog; it is null
     * until the first success.
     */
    var marketplaceConfig: MarketplaceConfig?

    fun getHostActivity(): Activity?

    val screen: ScreenType

    /**
     * When non-null it fixes the search path that reset() restores and replaces the screen-based
     * part of getSearchId. search() passes state to sibling pages only for implementers that set
     * it.
     */
    val searchType: String?

    var waitingForProviders: Boolean

    fun getSearchPath(): String

    fun setSearchPath(path: String)

    /**
     * applyProviders, applyFilters and the dialog listeners change the sets returned by these
     * getters in place, so each getter must return the stored set rather than a copy. An empty
     * cost or orientation set means no restriction.
     */
    fun getProviders(): MutableSet<String>

    fun setProviders(new: MutableSet<String>)

    fun getCollections(): MutableSet<String>

    fun setCollections(new: MutableSet<String>)

    fun getOrientations(): MutableSet<String>

    fun setOrientations(new: MutableSet<String>)

    fun getCosts(): MutableSet<String>

    fun setCosts(new: MutableSet<String>)

    fun includesShutterstock(): Boolean

    fun setSearchUnset(set: Boolean)

    fun hasTypeSelector(): Boolean

    fun getDefaultSearchType(): String

    /**
     * By default a refresh is refused when no activity is attached, because withSearchProviders is
     * called on the activity.
     */
    fun canRefreshProviders(): Boolean = getHostActivity() != null

    /**
     * Reopens the dialog after a successful check, but only if the cache now holds providers;
     * otherwise showOptions would just start another request.
     */
    fun refreshProviders() = requestLicenseCheck { success -> if (success && Cache.searchProviders.isNotEmpty()) showOptions() }

    // Provider entries are underscore separated: the model is the second part, the collection the third and the asset type the fourth
    val String.model: String get() = split('_')[1]

    /**
     * Each of these throws IndexOutOfBoundsException when the entry has too few underscores for
     * its index. The placeholder that showOptions uses splits into exactly four parts, so all
     * three can be read.
     */
    val String.collection: String get() = split('_')[2]

    val String.assetType: String get() = split('_')[3]

    /**
     * The default labels are simply parts of the entry; implementers may override them.
     */
    fun getProviderTitle(spec: String): String = spec.model

    fun getCollectionId(spec: String): String = spec.collection

    fun getCostLabel(spec: String): String = spec.assetType

    /**
     * Builds the id that scopes every saved preference. Example: with searchType null, a screen
     * named X inside a parent screen named Y, company flow with key k1, and includesShutterstock()
     * false, the id is X_Y_company_k1_no_shutterstock. With no parent it is just X plus the
     * suffixes.
     */
    fun getSearchId(): String {
        return "${searchType ?: (this as ScreenFragment).parentScreen?.screen?.let { fragmentScreen -> "${screen.name}_${fragmentScreen.name}" } ?: screen.name}${(if (isCompanyFlow) "_company_${getActiveCompanyKey()}" else "")}${(if (!includesShutterstock()) "_no_shutterstock" else "")}"
    }

    /**
     * Returns a fresh mutable copy, so callers such as showOptions can add placeholder entries
     * without touching Cache.searchProviders.
     */
    fun getSupportedProviders(): MutableMap<String, List<String>> {
        return Cache.searchProviders.toMutableMap<String, List<String>>().apply {
            if (!includesShutterstock())
                remove("")

            // The unsplash provider is offered only on the Image search path. reset() relies on
            // this to drop it from saved selections on other paths.
            if (getSearchPath() != "business/marketplace/search/Image")
                remove("unsplash")
        }
    }

    /**
     * Returns null when the configuration object is missing, when its collections or models object
     * is missing, or when any required array is absent: royalty_free and the four non-legacy model
     * lists. The legacy lists are optional and default to empty. Only a successful result is
     * stored in marketplaceConfig.
     */
    fun loadConfig(
        supportedProviders: Map<String, List<String>> = getSupportedProviders(),
        obj: JSONObject? = Dorderio.config?.optJSONObject("shutterstock")
    ): MarketplaceConfig? {
        // The roles stored in shared preferences decide which subscription and upsell models
        // apply.
        val roles = sharedPrefs().stringSet("prefsKeyRoles")
        val company = activeCompanyOrDefault
        val collectionsObj = obj?.optJSONObject("collections") ?: return null
        val modelsObj = obj.optJSONObject("models") ?: return null

        val allRoyaltyFreeCollections = collectionsObj.optJSONArray("royalty_free")?.toString()?.fromJson<Set<String>>() ?: return null
        val allLegacyCollections: Set<String> = collectionsObj.optJSONArray("legacy")?.toString()?.fromJson<Set<String>>() ?: emptySet<String>()

        val allFreeModels = modelsObj.optJSONArray("free")?.toString()?.fromJson<Set<String>>() ?: return null
        val allPaidModels = modelsObj.optJSONArray("paid")?.toString()?.fromJson<Set<String>>() ?: return null
        val subscriptionModels = modelsObj.optJSONArray("")?.toString()?.fromJson<Set<String>>() ?: return null
        val companyModels = modelsObj.optJSONArray("company")?.toString()?.fromJson<Set<String>>() ?: return null
        val allLegacyModels: Set<String> = modelsObj.optJSONArray("legacy")?.toString()?.fromJson<Set<String>>() ?: emptySet<String>()

        // A model is kept if the company grants it through hasRole, or, outside the company flow,
        // if it is a plain subscription model. Example: subscription {s}, company {c}, and hasRole
        // true only for c. Outside the company flow the result is {s, c}; inside it, only {c}.
        val allSubscriptionModels = (subscriptionModels + companyModels).filterTo(LinkedHashSet()) { item ->
            company.hasRole(item, roles) || !isCompanyFlow && item in subscriptionModels
        }

        // Upsell models are company models that the user's roles do not unlock. They exist only
        // for branded companies.
        val allUpsellModels =
            if (company.isBranded)
                companyModels.filterTo(LinkedHashSet()) { item -> !company.hasRole(item, roles) }
            else LinkedHashSet()

        // Only entries of this asset type are split into royalty-free and rights-managed; the cost
        // groups below ignore asset type.
        val type = "image"

        // Royalty-free and rights-managed split the non-legacy image collections in two, by
        // whether each collection is in allRoyaltyFreeCollections.
        val royaltyFree = supportedProviders.asSequence().flatMap { (_, entries) ->
            entries.asSequence().filter {
                it.assetType == type && it.collection in allRoyaltyFreeCollections &&
                        it.collection !in allLegacyCollections && it.model !in allLegacyModels
            }.map { it.collection }
        }.toSet()

        val rightsManaged = supportedProviders.asSequence().flatMap { (_, entries) ->
            entries.asSequence().filter {
                it.assetType == type && it.collection !in allRoyaltyFreeCollections &&
                        it.collection !in allLegacyCollections && it.model !in allLegacyModels
            }.map { it.collection }
        }.toSet()

        // Each cost group skips collections already claimed by an earlier group, so a collection
        // reachable through both a free and a paid model lands only in free. Example: entries
        // p_f_c1_image and p_x_c1_image, with f free and x paid, put c1 in free and not in paid.
        val free = supportedProviders.asSequence().flatMap { (_, entries) ->
            entries.asSequence().filter {
                it.model in allFreeModels && it.model !in allLegacyModels && it.collection !in allLegacyCollections
            }.map { it.collection }
        }.toSet()

        val subscription = supportedProviders.asSequence().flatMap { (_, entries) ->
            entries.asSequence().filter {
                it.model in allSubscriptionModels && it.model !in allLegacyModels &&
                        it.collection !in free && it.collection !in allLegacyCollections
            }.map { it.collection }
        }.toSet()

        // Upsell skips collections in subscription but not those in free. Paid skips free and
        // subscription but not upsell, so one collection can sit in both upsell and paid.
        val upsell = supportedProviders.asSequence().flatMap { (_, entries) ->
            entries.asSequence().filter {
                it.model in allUpsellModels && it.model !in allLegacyModels &&
                        it.collection !in subscription && it.collection !in allLegacyCollections
            }.map { it.collection }
        }.toSet()

        val paid = supportedProviders.asSequence().flatMap { (_, entries) ->
            entries.asSequence().filter {
                it.model in allPaidModels && it.model !in allLegacyModels && it.collection !in free &&
                        it.collection !in subscription && it.collection !in allLegacyCollections
            }.map { it.collection }
        }.toSet()

        val config = MarketplaceConfig(
            type,
            roles,
            obj,
            allRoyaltyFreeCollections,
            allLegacyCollections,
            allFreeModels,
            allPaidModels,
            allSubscriptionModels,
            allUpsellModels,
            allLegacyModels,
            royaltyFree,
            rightsManaged,
            free,
            paid,
            subscription,
            upsell
        )

        // Stored for createPaidLicenseDialog, which reads the last stored config instead of
        // reloading it.
        marketplaceConfig = config

        return config
    }

    fun updateViews()

    /**
     * Returns null when no activity is attached; otherwise it passes its own preference key to
     * showDoNotShowAgainDialog.
     */
    fun createImageLicenseDialog(): android.app.AlertDialog? {
        val key = "prefsKeyDoNotShowImageLicenseDisclaimer"
        return getHostActivity()?.showDoNotShowAgainDialog(
            key,
            R.string.attention,
            R.string.please_note_that_you_are_responsible_for_checking_the_terms_of_use_on_images_from_google,
            null
        )
    }

    fun createPaidLicenseDialog(): android.app.AlertDialog? {
        val act = getHostActivity() ?: return null

        val key = "prefsKeyDoNotShowPaidImageLicenseDisclaimer"
        val title = stringResource(R.string.attention)
        val sbMsg = StringBuilder()

        // An empty paid model list gets a single message. A null config falls into the else
        // branch, because the check compares with true.
        if (marketplaceConfig?.allPaidModels?.isEmpty() == true) {
            // JSONObject.optInt returns 0 when the key is missing from an existing object, so the
            // fallback numbers apply only when the shutterstock object itself is missing.
            sbMsg.append(
                formattedString(
                    R.string.by_enabling_this_filter_purchase_any_of_our_d_million_images_from_business_etc,
                    Dorderio.config?.optJSONObject("shutterstock")?.optInt("million_images_included_in_business") ?: 20
                )
            )
        } else {
            sbMsg.append(
                formattedString(
                    R.string.by_enabling_this_filter_you_will_have_the_option_to_purchase_from_d_million_images,
                    Dorderio.config?.optJSONObject("shutterstock")?.optInt("million_images_included_in_paid") ?: 200
                )
            )

            // The extra sentence is added only when the stored config has upsell models.
            if (marketplaceConfig?.allUpsellModels?.isNotEmpty() == true) {
                sbMsg.append('\n').append(
                    formattedString(
                        R.string.additionally_you_may_access_an_extra_d_million_images_etc,
                        Dorderio.config?.optJSONObject("shutterstock")?.optInt("million_images_included_in_business") ?: 20
                    )
                )
            }
        }

        sbMsg.append('\n')
        sbMsg.append(stringResource(R.string.you_can_hide_the_paid_content_any_time_etc))

        return act.showDoNotShowAgainDialog(key, title, sbMsg.toString())
    }

    fun onEventMainThread(event: Event) {
        // Only the fragment currently shown reacts, so one broadcast opens a single dialog.
        if (event.command == "cmdShowSearchOptions" && (this as ScreenFragment).shown)
            showOptions()
    }

    /**
     * With extra null this is a filter change: the current filters are saved for sibling pages and
     * those pages are reset from preferences. With extra set it carries a query, which is saved
     * for siblings while their filters stay as they are.
     */
    fun search(fromClick: Boolean = true, extra: String? = null) {
        if (extra == null)
            setSearchUnset(true)

        updateViews()

        // State is passed on only for pages with a fixed searchType and only on user actions; with
        // fromClick false this call just refreshes this page.
        if (searchType != null && fromClick) {
            (this as ScreenFragment).parentScreen?.let { screenFragment ->
                val pager = screenFragment as Pager
                // Visits every page of the parent pager except this one. On the IMAGES parent,
                // pages that are not SearchOptions still get preferences written, under a key
                // worked out from their page type.
                for (index in 0 until pager.count) {
                    val options = pager.fragments[index] as? SearchOptions

                    if (screenFragment.screen == Screen.IMAGES && (options == null || options != this)) {
                        // This fallback key mirrors getSearchId for pages without options: Vector
                        // for the element picker, Image for the photo picker page and Illustration
                        // otherwise, plus the same company and shutterstock suffixes.
                        val key = options?.getSearchId()
                            ?: "${if (pager.pageItems[index] == Screen.ONLINE_ELEMENT_PICKER) "business/marketplace/search/Vector" else if (index != pager.getPageIndex(Screen.ONLINE_PHOTO_PICKER)) "business/marketplace/search/Illustration" else "business/marketplace/search/Image"}${if (isCompanyFlow) "_company_${getActiveCompanyKey()}" else ""}${if (!includesShutterstock()) "_no_shutterstock" else ""}"
                        if (extra != null)
                            prefs.putString("prefsKeyLastSearchFor_$key", extra)
                        else {
                            // The presence of this key indicates whether to set providers to empty.
                            if (getProviders().isEmpty())
                                prefs.putBoolean("userPrefsKeyKeepEmptyProvidersFor_$key", true)
                            // These writes come before options.reset() in the same iteration, so
                            // the sibling reloads this page's filters; in the other order it would
                            // reload its old values.
                            prefs.putStringSet("prefsKeyLastSearchProvidersFor_$key", getProviders())
                            prefs.putStringSet("prefsKeyLastSearchCostsFor_$key", getCosts())
                            prefs.putStringSet("prefsKeyLastSearchCollectionsFor_$key", getCollections())
                            prefs.putStringSet("prefsKeyLastSearchOrientationsFor_$key", getOrientations())
                        }
                    }

                    if (options != null && options != this) {
                        if (extra == null) {
                            // reset() reads the values just saved, and setSearchUnset(true)
                            // mirrors what this page did at the start of search().
                            options.reset()
                            options.setSearchUnset(true)
                        }
                        options.updateViews()
                    }
                }
            }
        }
    }

    fun reset() {
        // The search path is restored first because getSupportedProviders, two lines down, depends
        // on it. The !! holds because getString returns the non-null default when the key is
        // missing.
        setSearchPath(searchType ?: prefs.getString("prefsKeyLastSearchTypeFor_${getSearchId()}", getDefaultSearchType())!!)
        setProviders(prefs.stringSet("prefsKeyLastSearchProvidersFor_${getSearchId()}").toHashSet())
        // Drops saved providers that are cached but not supported on this screen, such as unsplash
        // outside the Image path; providers the cache does not know are kept.
        getProviders().removeAll(Cache.searchProviders.keys - getSupportedProviders().keys)
        setCosts(prefs.stringSet("prefsKeyLastSearchCostsFor_${getSearchId()}").toHashSet())
        setCollections(prefs.stringSet("prefsKeyLastSearchCollectionsFor_${getSearchId()}").toHashSet())
        setOrientations(prefs.stringSet("prefsKeyLastSearchOrientationsFor_${getSearchId()}").toHashSet())
    }

    /**
     * Returns Unit only when an exception was passed to contactSupport. Every other path returns
     * null, including one where the dialog was shown.
     */
    fun showOptions(): Unit? {
        try {
            // When the user is signed in but no providers are cached yet, a refresh starts
            // instead, and refreshProviders calls back into showOptions once providers arrive.
            waitingForProviders = isSignedIn && Cache.searchProviders.isEmpty()
            if (waitingForProviders) {
                if (canRefreshProviders())
                    refreshProviders()
                return null
            }

            val activity = getHostActivity() ?: return null
            val builder = AlertDialog.Builder(activity)
            var dialog: AlertDialog? = null
            val view = inflate(activity, 
                if (isProPlus) R.layout.dialog_online_image_filter_unlocked
                else R.layout.dialog_online_image_filter_pro_plus
            )

            // The tvShutterstock text is replaced only when the config gives a positive count; 0
            // keeps the layout's own text.
            val millionImages = Dorderio.config?.optJSONObject("shutterstock")?.optInt("million_images_included_in_pro_plus") ?: 0
            if (millionImages > 0)
                (view.findViewById<View>(R.id.tvShutterstock) as? TextView)?.text =
                    pluralString(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, millionImages)

            // Only one button is wired. If the layout has bUpgrade it just dismisses the dialog;
            // only when bUpgrade is absent does bApply dismiss and run search(). Both listeners
            // read dialog, which is assigned only after showSafely.
            view.findViewById<View>(R.id.bUpgrade)?.setOnClickListener {
                dialog?.dismiss()
            } ?: view.findViewById<View>(R.id.bApply).setOnClickListener {
                dialog?.dismiss()
                search()
            }

            val supportedProviders = getSupportedProviders()
            if (supportedProviders.isEmpty() && !isSignedIn) {
                // Placeholder entries so that the providers can be shown before they are loaded
                val placeholder = listOf("___")
                supportedProviders[""] = placeholder
                supportedProviders["pixabay"] = placeholder
                supportedProviders["photodexia"] = placeholder
                if (getSearchPath() == "business/marketplace/search/Image")
                    supportedProviders["unsplash"] = placeholder
                supportedProviders["google"] = placeholder
            }

            // Passing the possibly extended map means the placeholder entries take part in the
            // grouping. A missing config stops the dialog from being built.
            val config = loadConfig(supportedProviders) ?: return null

            // A provider belongs to a group when any of its non-legacy entries has a collection in
            // that group; the paid group also counts upsell collections. These sets decide which
            // providers get selected when a cost or license box changes.
            val royaltyFreeProviders = supportedProviders.asSequence().filter { (_, entries) ->
                entries.any { it.collection in config.royaltyFree && it.model !in config.allLegacyModels }
            }.map { it.key }.toSet()
            val rightsManagedProviders = supportedProviders.asSequence().filter { (_, entries) ->
                entries.any { it.collection in config.rightsManaged && it.model !in config.allLegacyModels }
            }.map { it.key }.toSet()
            val freeProviders = supportedProviders.asSequence().filter { (_, entries) ->
                entries.any { it.collection in config.free && it.model !in config.allLegacyModels }
            }.map { it.key }.toSet()
            val subscriptionProviders = supportedProviders.asSequence().filter { (_, entries) ->
                entries.any { it.collection in config.subscription && it.model !in config.allLegacyModels }
            }.map { it.key }.toSet()
            val paidProviders = supportedProviders.asSequence().filter { (_, entries) ->
                entries.any { (it.collection in config.paid || it.collection in config.upsell) && it.model !in config.allLegacyModels }
            }.map { it.key }.toSet()

            // Picking a type closes the dialog and runs search() with the new path.
            if (hasTypeSelector()) {
                val rgType = view.findViewById<RadioGroup>(R.id.rgType)
                rgType.check(
                    if (getSearchPath() == "business/marketplace/search/Illustration") R.id.rbIllustrations
                    else R.id.rbPhotos
                )
                rgType.setOnCheckedChangeListener { _, checkedId ->
                    setSearchPath(
                        if (checkedId == R.id.rbIllustrations) "business/marketplace/search/Illustration"
                        else "business/marketplace/search/Image"
                    )
                    dialog?.dismiss()
                    search()
                }
            } else {
                view.findViewById<View>(R.id.tvType).visibility = View.GONE
                view.findViewById<View>(R.id.rgType).visibility = View.GONE
            }

            // Set while applyProviders updates the checkboxes, so their listeners ignore the
            // programmatic changes and do not call applyProviders again.
            var updatingProviders = false
            val llProviders = view.findViewById<ViewGroup>(R.id.llProviders)
            val cbFree = view.findViewById<CompoundButton>(R.id.cbFree)
            val cbSubscription = view.findViewById<CompoundButton>(R.id.cbSubscription)
            val cbPaid = view.findViewById<CompoundButton>(R.id.cbPaid)
            val cbRoyaltyFree = view.findViewById<CompoundButton>(R.id.cbRoyaltyFree)
            val cbRightsManaged = view.findViewById<CompoundButton>(R.id.cbRightsManaged)
            val company = activeCompanyOrDefault

            // Sets the subscription box label. A single model uses the company's subscription
            // name. Several models are capitalised and chained pairwise with syntax_s1_and_s2:
            // basic, team, pro becomes format(format(Basic, Team), Pro).
            if (config.allSubscriptionModels.isNotEmpty()) {
                config.allSubscriptionModels.singleOrNull()?.let {
                    if (it != "")
                        cbSubscription.text = company.subscriptionName
                } ?: run {
                    val modelNames = config.allSubscriptionModels.asSequence() - ""
                    var text = modelNames.first().capitalized()
                    for (name in modelNames.drop(1))
                        text = formattedString(R.string.syntax_s1_and_s2, text, name.capitalized())
                    cbSubscription.text = text
                }
            }

            // A working copy shared by all provider listeners. The default pair applies only to
            // signed-out users with nothing saved.
            val selectedProviders = getProviders().toHashSet()
            if (selectedProviders.isEmpty() && !isSignedIn) {
                selectedProviders.add("")
                selectedProviders.add("photodexia")
            }

            // Turns the checkbox states into the collection whitelist for applyFilters. Cost boxes
            // add their groups together. License boxes narrow to one side only when exactly one of
            // them is checked. When both parts exist they are intersected. Example: free and
            // royalty-free checked gives config.free ∩ config.royaltyFree; nothing checked gives
            // null, which keeps every non-legacy collection.
            fun applyFilterSelection(
                free: Boolean, subscription: Boolean, paid: Boolean, royaltyFree: Boolean, rightsManaged: Boolean
            ) {
                val fep: Collection<String>? =
                    if (free || subscription || paid) {
                        (if (free) config.free else emptyList()) +
                                (if (subscription) config.subscription else emptyList()) +
                                (if (paid) config.paid + config.upsell else emptyList())
                    } else null

                val flr =
                    if (royaltyFree && !rightsManaged) config.royaltyFree
                    else if (!royaltyFree && rightsManaged) config.rightsManaged
                    else null

                applyFilters(
                    if (fep != null && flr != null) {
                        fep.intersect(flr).toList()
                    } else {
                        fep ?: flr
                    },
                    config.allLegacyCollections
                )
            }

            // Saves the selection even when it is empty, and the keep-empty flag marks that the
            // empty set was chosen on purpose. With updateUi it only updates the checkboxes and
            // leaves filtering to the caller; without it the collection filter is rebuilt from the
            // current boxes.
            fun applyProviders(providers: Set<String>, updateUi: Boolean) {
                getProviders().clear()
                getProviders().addAll(providers)

                if (providers.isEmpty())
                    prefs.putBoolean("userPrefsKeyKeepEmptyProvidersFor_${getSearchId()}", true)

                prefs.putStringSet("prefsKeyLastSearchProvidersFor_${getSearchId()}", providers)

                if (updateUi) {
                    updatingProviders = true
                    // findViewWithTag works because each provider button is tagged with its key
                    // below; a button must exist for every supported key.
                    supportedProviders.forEach { providerItem ->
                        llProviders.findViewWithTag<CompoundButton>(providerItem.key).isChecked = providerItem.key in providers
                    }
                    updatingProviders = false
                } else
                    applyFilterSelection(
                        cbFree.isChecked,
                        cbSubscription.isChecked,
                        cbPaid.isChecked,
                        cbRoyaltyFree.isChecked,
                        cbRightsManaged.isChecked
                    )
            }

            // The provider buttons are built before the filter buttons, whose listeners call
            // applyProviders(…, true) to update these views.
            for (key in supportedProviders.keys) {
                val providerButton = llProviders.inflate(R.layout.item_search_provider, false) as CompoundButton
                providerButton.tag = key
                providerButton.text =
                    if (key == "") "Shutterstock"
                    else if (getSearchPath() == "business/marketplace/search/Vector" && key == "photodexia") "Icondexia"
                    else key.capitalized()
                providerButton.isChecked = key in selectedProviders
                providerButton.setOnCheckedChangeListener { _, checked ->
                    if (!updatingProviders) {
                        if (checked)
                            selectedProviders.add(key)
                        else
                            selectedProviders.remove(key)
                        applyProviders(selectedProviders, false)
                    }
                }
                llProviders.addView(providerButton)
            }

            // Gathers every cost id passed to setupFilterButton. Listeners read it when clicked,
            // after all buttons are set up, so by then it holds the full list.
            val allModels = LinkedHashSet<String>()

            // Sets the initial state. In offline mode the box is always checked. License boxes (no
            // ids) are checked when any of their collections is selected. Cost boxes are checked
            // when no cost is selected or when one of their ids is.
            fun CompoundButton.setupFilterButton(supportedCollections: Collection<String>, vararg ids: String) {
                isChecked =
                    isOfflineMode
                        || if (ids.isEmpty()) supportedCollections.any { it in getCollections() }
                        else getCosts().isEmpty()
                            || ids.any { it in getCosts() }
                allModels.addAll(ids)
                setOnCheckedChangeListener { _, checked ->
                    // An empty selection of costs means that all of them are included
                    getCosts().apply {
                        // Example with allModels {f, p} and no costs selected: unchecking p
                        // expands the set to {f, p} and leaves {f}. Checking p again gives {f, p},
                        // which holds every model and is cleared back to empty.
                        if (isEmpty())
                            addAll(allModels)
                        if (checked)
                            addAll(ids)
                        else
                            removeAll(ids.toSet())
                        if (containsAll(allModels))
                            clear()
                    }
                    prefs.putStringSet("prefsKeyLastSearchCostsFor_${getSearchId()}", getCosts())

                    // Providers are rebuilt from scratch out of the checked groups, discarding any
                    // providers picked by hand. A provider stays if any checked group includes it.
                    val availableProviders = HashSet<String>()
                    if (cbFree.isChecked)
                        availableProviders += freeProviders
                    if (cbSubscription.isChecked)
                        availableProviders += subscriptionProviders
                    if (cbPaid.isChecked)
                        availableProviders += paidProviders
                    if (cbRoyaltyFree.isChecked)
                        availableProviders += royaltyFreeProviders
                    if (cbRightsManaged.isChecked)
                        availableProviders += rightsManagedProviders
                    selectedProviders.clear()
                    selectedProviders.addAll(availableProviders)
                    // Updates the provider boxes without firing their listeners; the filter is
                    // then applied once below, using the final box states.
                    applyProviders(selectedProviders, true)

                    applyFilterSelection(
                        cbFree.isChecked,
                        cbSubscription.isChecked,
                        cbPaid.isChecked,
                        cbRoyaltyFree.isChecked,
                        cbRightsManaged.isChecked
                    )
                }
            }

            // When includesShutterstock() is false the cost boxes are set directly, so no cost
            // listeners are attached, and their row is hidden. The license boxes below are still
            // set up.
            if (!includesShutterstock()) {
                cbFree.isChecked = true
                cbSubscription.isChecked = true
                cbPaid.isChecked = false
                view.findViewById<View>(R.id.llCost).visibility = View.GONE
            } else {
                if (config.allFreeModels.isNotEmpty())
                    cbFree.setupFilterButton(config.free, *config.allFreeModels.toTypedArray())
                else
                    cbFree.visibility = View.GONE

                if (config.allSubscriptionModels.isNotEmpty())
                    cbSubscription.setupFilterButton(config.subscription, *config.allSubscriptionModels.toTypedArray())
                else
                    cbSubscription.visibility = View.GONE

                // The paid box covers paid and upsell models, plus the upsell content pack in the
                // company flow when the config names one.
                val paidModels = (config.allPaidModels + config.allUpsellModels).toMutableSet()
                if (isCompanyFlow)
                    config.marketplaceConfig.optStringOrNull("upsell_content_pack")?.let { paidModels.add(it) }

                if (paidModels.isNotEmpty())
                    cbPaid.setupFilterButton((config.paid + config.upsell).toMutableSet(), *paidModels.toTypedArray())
                else
                    cbPaid.visibility = View.GONE
            }

            cbRoyaltyFree.setupFilterButton(config.royaltyFree)
            cbRightsManaged.setupFilterButton(config.rightsManaged)

            // Uses the same empty-means-all scheme as costs. Example: unchecking portrait from an
            // empty set leaves {landscape}; checking it again gives both, which clears back to
            // empty.
            fun CompoundButton.setupOrientationButton(
                allOrientations: MutableSet<String>,
                id: String
            ) {
                allOrientations += id
                isChecked = getOrientations().isEmpty() || id in getOrientations()
                setOnCheckedChangeListener { _, checked ->
                    // An empty selection of orientations means that all of them are included
                    getOrientations().apply {
                        if (isEmpty())
                            addAll(allOrientations)
                        if (checked)
                            add(id)
                        else
                            remove(id)
                        if (containsAll(allOrientations))
                            clear()
                    }
                    prefs.putStringSet("prefsKeyLastSearchOrientationsFor_${getSearchId()}", getOrientations())
                }
            }

            // Filled as each button is set up, so both orientations are known before any click.
            val allOrientations = LinkedHashSet<String>()
            view.findViewById<CompoundButton>(R.id.cbPortrait).setupOrientationButton(allOrientations, "portrait")
            view.findViewById<CompoundButton>(R.id.cbLandscape).setupOrientationButton(allOrientations, "landscape")

            // Without Pro Plus, every compound button in the scroll view is disabled except the
            // type selector and the paid box.
            if (!isProPlus) {
                for (button in ViewHierarchySequence(view.findViewById<View>(R.id.sv)).filterIsInstance<CompoundButton>()) {
                    if (button.id != R.id.tvType && button.id != R.id.rgType
                        && button.id != R.id.rbPhotos && button.id != R.id.rbIllustrations
                        && button.id != R.id.cbPaid
                    )
                        button.isEnabled = false
                }
            }

            builder.setView(view)
            // showSafely may return null; then dialog stays null and the listeners' dismiss calls
            // do nothing. The dismiss listener clears the reference.
            builder.showSafely()?.let {
                dialog = it
                it.setOnDismissListener { dialog = null }
                popup.button.ok.set(it.getButton(DialogInterface.BUTTON_POSITIVE))
            }
        } catch (t: Throwable) {
            // Any failure while building the dialog is logged and, when an activity is attached,
            // passed to contactSupport.
            logException(6, t)
            getHostActivity()?.let {
                it.contactSupport(exception = t)
                return Unit
            }
        }

        return null
    }

    /**
     * Rebuilds the collection set from the cached entries of each selected provider. It keeps ids
     * that are in collections (null means all) and drops ids in collectionsExcluded, which
     * defaults to the legacy list. Providers missing from the cache are skipped.
     */
    fun applyFilters(
        collections: Collection<String>? = null,
        collectionsExcluded: Collection<String>? = Dorderio.config?.optJSONObject("shutterstock")
            ?.optJSONObject("collections")?.optJSONArray("legacy")?.toString()?.fromJson<Set<String>>()
    ) {
        getCollections().clear()
        for (provider in getProviders()) {
            val entries = Cache.searchProviders[provider] ?: continue
            val collectionIds = getCollections()
            for (id in entries)
                id.collection.takeUnless {
                    (collections != null && it !in collections) ||
                            (collectionsExcluded != null && it in collectionsExcluded)
                }?.let { collectionIds.add(it) }
        }
        // An empty set is never saved. An empty result under a whitelist falls back to one
        // unrestricted call with the default exclusions, and recursion stops there because that
        // call has collections null. Example: whitelist {c9}, with no selected provider offering
        // c9, retries and keeps every non-legacy collection.
        if (getCollections().isNotEmpty())
            prefs.putStringSet("prefsKeyLastSearchCollectionsFor_${getSearchId()}", getCollections())
        else if (collections != null && Cache.searchProviders.isNotEmpty())
            applyFilters()
    }

    /**
     * Replaces each licensable with the cached media that share its license id, keeping only
     * instances of assetClass, without duplicates and in first-seen order. Items with no cached
     * media are kept as they are; items whose media match no assetClass add nothing. Each kept
     * asset is cast to Media, so assetClass must be a Media type.
     */
    fun Collection<Licensable>.withLicenses(assetClass: Class<*>): List<Any> {
        val result = mutableListOf<Any>()

        forEach {
            val licenseId = it.licenseId
            val matchingAssets = Cache.allMediaByLicenseId()[licenseId]

            if (matchingAssets != null) {
                for (asset in matchingAssets.asSequence().filterIsInstance(assetClass).map { landable -> landable as Media }) {
                    if (asset !in result)
                        result.add(asset)
                }
            } else
                result += it
        }

        return result
    }

    /**
     * Example: query "red car", page 2, size 30, providers {pixabay}, no costs, collections {c1,
     * c2} and no orientation give
     * path?search=red+car&page=2&size=30&provider=pixabay&collection[]=c1&collection[]=c2, with
     * the collections in set order. Only the query is URL-encoded.
     */
    fun buildSearchUrl(
        searchQuery: String,
        resultsPerPageAndSmallPreviewDp: Int,
        page: Int
    ): String {
        val url = StringBuilder("${getSearchPath()}?search=${URLEncoder.encode(searchQuery, "utf-8")}&page=$page&size=$resultsPerPageAndSmallPreviewDp")

        // One value uses the plain parameter, several use the array form, and none adds nothing.
        getProviders().singleOrNull()?.let { provider ->
            url.append("&provider=$provider")
        } ?: run {
            for (provider in getProviders()) {
                url.append("&provider[]=$provider")
            }
        }

        getCosts().singleOrNull()?.let { cost ->
            url.append("&model=$cost")
        } ?: run {
            for (cost in getCosts()) {
                url.append("&model[]=$cost")
            }
        }

        getCollections().singleOrNull()?.let { collection ->
            url.append("&collection=$collection")
        } ?: run {
            for (collection in getCollections()) {
                url.append("&collection[]=$collection")
            }
        }

        // Only the first orientation is sent; an empty set stands for all orientations and adds no
        // parameter.
        getOrientations().firstOrNull()?.let { orientation ->
            url.append("&orientation=$orientation")
        }

        return url.toString()
    }

    /**
     * Joins the path and the four sets in their iteration order. Example: path P with providers
     * {pixabay} and the other sets empty gives P_pixabay___.
     */
    fun getCacheKey(): String {
        return "${getSearchPath()}_${getProviders().joinToString("-")}_${getCollections().joinToString("-")}_${getCosts().joinToString("-")}_${getOrientations().joinToString("-")}"
    }

    /**
     * Allows only one provider check at a time across all implementers. The first caller marks
     * busy and calls withSearchProviders; later callers are queued. When the check ends, the
     * starter's callbacks run first, then the queued ones, and all get the same success flag.
     */
    fun requestLicenseCheck(onResult: (Boolean) -> Unit) {
        var performCheck = true
        val allRoles = sharedPrefs().stringSet("prefsKeyRoles")

        // Captures the roles seen when the request was made. After a successful check the config
        // is reloaded only if the roles have changed since then, and SaveSearchPreferences is then
        // built and invoked with the current roles.
        val onRolesLoaded: () -> Unit = {
            if (sharedPrefs().stringSet("prefsKeyRoles") != allRoles)
                loadConfig()
            SaveSearchPreferences(this, sharedPrefs().stringSet("prefsKeyRoles"))()
        }

        synchronized(pending) {
            if (busy) {
                pending.add(PendingCallback(onRolesLoaded, onResult))
                performCheck = false
            } else {
                busy = true
            }
        }

        if (performCheck)
            getHostActivity()?.withSearchProviders { success: Boolean ->
                if (success)
                    onRolesLoaded()
                onResult(success)

                // pending is copied and cleared, and busy reset, in one locked step. A request
                // that arrives at this point therefore starts a new check instead of joining a
                // list that will not be drained. The callbacks then run outside the lock.
                val waiting = synchronized(pending) {
                    pending.toList().also {
                        pending.clear()
                        busy = false
                    }
                }

                for (callback in waiting) {
                    if (success)
                        callback.onSuccess()
                    callback.onResult(success)
                }
            }
    }

}
