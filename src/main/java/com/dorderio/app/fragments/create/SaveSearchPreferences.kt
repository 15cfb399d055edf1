/*
 * Recomputes a search's providers, cost types and selected collections and stores them in
 * preferences keyed by the search id. It returns early when the providers are usable and the
 * stored roles and stored collections and models config match the current ones. Otherwise it picks
 * providers, loads the marketplace config, derives costs, applies the matching collections to the
 * options, and then records roles and config. Any throwable is logged and shown in an error dialog
 * on the host activity.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.hasCompanies
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog

import app.display.getBoolean
import app.display.getStringSet
import app.display.putString2
import app.display.putStringSet2

import app.core.logThrowable

import org.json.JSONObject

internal class SaveSearchPreferences(private val options: SearchOptions, private val userRoles: Set<String>) : () -> Unit {

    override fun invoke() {
        val supportedProviders = options.supportedProviders
        // True whenever the role set saved for this search differs from userRoles; it blocks the
        // early return and makes the new roles get saved.
        val missingOrHandledRoles = prefs.getStringSet("prefsKeyLastSearchRolesFor_" + options.searchId) != userRoles
        val prevSearchState = JSONObject(prefs.getString("prefsKeyLastSearchConfigFor_" + options.searchId, "{}")!!)
        val currentSearchState = Dorderio.config?.optJSONObject("shutterstock")

        // Keep the stored providers and costs while providers, roles and search config are unchanged
        if (options.providers.isNotEmpty() || prefs.getBoolean("userPrefsKeyKeepEmptyProvidersFor_" + options.searchId)) {
            // Returns only if every provider is a key of supportedProviders, the roles are
            // unchanged and both sections match as JSON text. A section missing on both sides
            // compares as null against null, which counts as equal.
            if (!options.providers.any { it !in supportedProviders } && !missingOrHandledRoles &&
                prevSearchState.optJSONObject("collections")?.toString() == currentSearchState?.optJSONObject("collections")?.toString() &&
                prevSearchState.optJSONObject("models")?.toString() == currentSearchState?.optJSONObject("models")?.toString()
            ) return
        }

        // The try block yields null on success and the caught throwable otherwise, so every
        // failure ends in the single dialog below.
        val error = try {
            val preferredProviders = setOf("sstk", "photodexia")
            options.providers.clear()
            supportedProviders.keys.filterTo(options.providers) { it in preferredProviders }
            if (options.providers.isEmpty()) {
                // With no preferred key supported, the first supported key is taken; an empty map
                // makes first() throw, which ends in the error dialog.
                options.providers.add(supportedProviders.keys.first())
            }

            prefs.putStringSet2("prefsKeyLastSearchProvidersFor_" + options.searchId, options.providers)

            val config = options.loadConfig(supportedProviders, currentSearchState)

            // Example: paid models {a} and free models {b} give costs {a, b}. Without a config,
            // the set is free and pro when hasCompanies is false, and only free otherwise.
            options.costs = config?.let { (it.paidCosts + it.royaltyFreeCosts).toMutableSet() }
                ?: if (!hasCompanies) mutableSetOf("free", "pro") else mutableSetOf("free")

            prefs.putStringSet2("prefsKeyLastSearchCostsFor_" + options.searchId, options.costs)

            // Only the collections of cost types that are currently selected
            val selectedCollections = if (config != null && options.costs.isNotEmpty()) {
                (if ((config.paidCosts intersect options.costs).isEmpty()) emptyList() else config.paidCollections) +
                        (if ((config.rightsManagedCosts intersect options.costs).isEmpty()) emptyList() else config.rightsManagedCollections) +
                        (if ((config.royaltyFreeCosts intersect options.costs).isEmpty()) emptyList() else config.royaltyFreeCollections) +
                        (if ((config.subscriptionCosts intersect options.costs).isEmpty()) emptyList() else config.subscriptionCollections)
            } else null

            // Example: costs {a, b} with paidCosts {a}, royaltyFreeCosts {b} and no overlap with
            // the upsell or subscription sets select the paid plus free collections; a null config
            // or empty costs passes null.
            options.updateCollections(selectedCollections)

            // Roles and config are written only after the collections are applied, so a run that
            // throws does not record them as handled.
            if (missingOrHandledRoles)
                prefs.putStringSet2("prefsKeyLastSearchRolesFor_" + options.searchId, userRoles)

            // A null config object is not stored, so the earlier stored config remains.
            if (currentSearchState != null)
                prefs.putString2("prefsKeyLastSearchConfigFor_" + options.searchId, currentSearchState.toString())

            null
        } catch (e: Throwable) {
            logThrowable(6, e)
            e
        }

        if (error != null) {
            options.activity?.showContactErrorDialog(throwable = error)
        }
    }
}

// The options under the names this file reads them by.
private val SearchOptions.supportedProviders get() = getSupportedProviders()

private val SearchOptions.searchId get() = getSearchId()

private val SearchOptions.providers get() = getProviders()

/**
 * The assignment to costs above goes through setCosts, replacing the options' cost set.
 */
private var SearchOptions.costs
    get() = getCosts()
    set(value) = setCosts(value)

private val SearchOptions.activity get() = getHostActivity()

/** The options search the selected collections of their providers, or all of them for null. */
private fun SearchOptions.updateCollections(collections: Collection<String>?) = applyFilters(collections)

// Each cost is one group of models of the config, with the collections of that group.
private val SearchOptions.MarketplaceConfig.paidCosts get() = allPaidModels

private val SearchOptions.MarketplaceConfig.paidCollections get() = paid

private val SearchOptions.MarketplaceConfig.royaltyFreeCosts get() = allFreeModels

private val SearchOptions.MarketplaceConfig.royaltyFreeCollections get() = free

private val SearchOptions.MarketplaceConfig.subscriptionCosts get() = allSubscriptionModels

private val SearchOptions.MarketplaceConfig.subscriptionCollections get() = subscription

private val SearchOptions.MarketplaceConfig.rightsManagedCosts get() = allUpsellModels

private val SearchOptions.MarketplaceConfig.rightsManagedCollections get() = upsell
