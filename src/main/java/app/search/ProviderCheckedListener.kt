/*
 * Reacts to a provider checkbox toggle in the search filter by updating the shared set of selected
 * providers, ticking matching collection checkboxes, passing the state to
 * SearchOptions.applyProviders, possibly showing a licence disclaimer and then searching again.
 * Two shared boolean refs let code that sets checkboxes itself mute this listener and the
 * collection listeners, so toggles don't cascade.
 */
package app.search

import android.view.ViewGroup
import android.widget.CompoundButton
import kotlin.collections.union
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.utilities.getPrefs
import app.display.getBoolean
import kotlin.jvm.internal.Ref

class ProviderCheckedListener(
    val ignoreProvidersCheckedChange: Ref.BooleanRef,
    val selectedProviders: MutableSet<String>,
    private val provider: String,
    val ignoreCollectionCheckedChange: Ref.BooleanRef,
    private val specification: List<String>,
    private val cbRoyaltyFree: CompoundButton,
    private val cbRightsManaged: CompoundButton,
    private val cbFree: CompoundButton,
    private val cbSubscription: CompoundButton,
    private val options: SearchOptions,
    private val allPaidModels: Set<String>,
    private val allUpsellModels: Set<String>,
    private val royaltyFree: Set<String>,
    private val rightsManaged: Set<String>,
    private val free: Set<String>,
    private val subscription: Set<String>,
    private val supportedProviders: Map<String, Any?>,
    private val llProviders: ViewGroup,
    private val cbPaid: CompoundButton,
    private val paid: Set<String>,
    private val upsell: Set<String>,
    private val allLegacyCollections: Set<String>
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // While this flag is set, the toggle changes neither the selection nor starts a search.
        if (!ignoreProvidersCheckedChange.element) {
            if (isChecked) {
                // Set semantics make repeats harmless: adding a present provider or removing an
                // absent one leaves the set as it was.
                selectedProviders += provider
            } else {
                selectedProviders -= provider
            }

            if (isChecked) {
                // Tick the collections this provider offers without reacting to those changes
                ignoreCollectionCheckedChange.element = true

                // Boxes are only ever ticked here, never cleared; one specification entry whose
                // collection id is in royaltyFree is enough to check cbRoyaltyFree.
                if (specification.any { royaltyFree.contains(options.getCollectionId(it)) })
                    cbRoyaltyFree.isChecked = true

                if (specification.any { rightsManaged.contains(options.getCollectionId(it)) })
                    cbRightsManaged.isChecked = true

                if (specification.any { free.contains(options.getCollectionId(it)) })
                    cbFree.isChecked = true

                if (specification.any { subscription.contains(options.getCollectionId(it)) })
                    cbSubscription.isChecked = true

                // Must be reset after the four assignments or later user clicks on collection
                // boxes would be ignored.
                ignoreCollectionCheckedChange.element = false
            }

            options.applyProviders(selectedProviders, ignoreProvidersCheckedChange, supportedProviders,
                llProviders, cbFree, cbSubscription, cbPaid, cbRoyaltyFree, cbRightsManaged,
                free, subscription, paid, upsell, royaltyFree, rightsManaged,
                allLegacyCollections, false)

            // At most one disclaimer shows per check: Google's when a rights-managed collection is
            // selected, otherwise the paid one for sstk when no cost is set or a cost is paid or
            // upsell; each is skipped once its preference is true.
            if (isChecked && provider == "google" && options.getCollections().any { rightsManaged.contains(it) } && !getPrefs().getBoolean("prefsKeyDoNotShowImageLicenseDisclaimer"))
                options.createImageLicenseDialog()
            else if (isChecked && provider == "sstk" &&
                (options.getCosts().isEmpty() || options.getCosts().intersect(allPaidModels.union(allUpsellModels)).isNotEmpty()) &&
                    !getPrefs().getBoolean("prefsKeyDoNotShowPaidImageLicenseDisclaimer"))
                options.createPaidLicenseDialog()

            // Runs on every handled toggle, whether the provider was added or removed.
            options.performSearch()
        }
    }
}
