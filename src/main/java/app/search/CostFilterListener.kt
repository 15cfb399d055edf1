/*
 * Handles a cost or licence checkbox toggle in the search filter. It updates and stores the
 * selected costs, drops providers tied to an unchecked category, and recomputes the filter
 * selection. When a box is checked, it may show a licence disclaimer, and it then reruns the
 * search. The shared options, the mutable provider set and the two ignore flags are owned by the
 * caller. When ignoreCollectionCheckedChange is set, only the cost update and a possible search
 * happen.
 */
package app.search

import android.view.ViewGroup
import android.widget.CompoundButton
import app.display.getBoolean
import app.display.putStringSet2
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.utilities.prefs
import kotlin.jvm.internal.Ref

class CostFilterListener(private val costs: Array<String>, private val options: SearchOptions, private val allCosts: Set<String>, private val allLegacyModels: Set<String>,
                         private val ignoreCollectionCheckedChange: Ref.BooleanRef, private val selectedProviders: MutableSet<String>,
                         private val freeCheckBox: CompoundButton, private val freeProviders: Set<String>,
                         private val subscriptionCheckBox: CompoundButton, private val subscriptionProviders: Set<String>,
                         private val paidCheckBox: CompoundButton, private val paidProviders: Set<String>,
                         private val royaltyFreeCheckBox: CompoundButton, private val royaltyFreeProviders: Set<String>,
                         private val rightsManagedCheckBox: CompoundButton, private val rightsManagedProviders: Set<String>,
                         private val collections: Collection<String>, private val rightsManaged: Set<String>, private val allPaidModels: Set<String>,
                         private val allUpsellModels: Set<String>, private val ignoreProvidersCheckedChange: Ref.BooleanRef, private val supportedProviders: Map<String, *>,
                         private val llProviders: ViewGroup, private val free: Set<String>, private val subscription: Set<String>, private val paid: Set<String>,
                         private val upsell: Set<String>, private val royaltyFree: Set<String>, private val allLegacyCollections: Set<String>) : CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
    // An empty cost array means this box carries no cost values, so only the collection logic
    // applies.
    if (costs.isNotEmpty()) {
      if (isChecked)
        options.costs.addAll(costs)
      else {
        // An empty cost set stands for all costs. It is filled first so that unchecking removes
        // just this box's costs: with all costs {a,b,c} and no legacy models, unchecking [b]
        // leaves {a,c}.
        if (options.costs.isEmpty())
          options.costs.addAll(allCosts + allLegacyModels)

        options.costs.removeAll(costs)
      }

      // Stored per search id so the choice is restored for the same search.
      prefs.putStringSet2("prefsKeyLastSearchCostsFor_${options.searchId}", options.costs)
    }

    if (!ignoreCollectionCheckedChange.element) {
      // On uncheck, the toggled group's providers are removed together with those of sibling
      // groups still checked. For example, unchecking free while paid stays checked removes both
      // the free and the paid providers.
      if (!isChecked && selectedProviders.removeAll(
          when (button) {
            freeCheckBox -> freeProviders + (if (!subscriptionCheckBox.isChecked) emptySet<String>() else subscriptionProviders) + (if (!paidCheckBox.isChecked) emptySet<String>() else paidProviders)
            subscriptionCheckBox -> subscriptionProviders + (if (!freeCheckBox.isChecked) emptySet<String>() else freeProviders) + (if (!paidCheckBox.isChecked) emptySet<String>() else paidProviders)
            paidCheckBox -> paidProviders + (if (!subscriptionCheckBox.isChecked) emptySet<String>() else subscriptionProviders) + (if (!freeCheckBox.isChecked) emptySet<String>() else freeProviders)
            royaltyFreeCheckBox -> royaltyFreeProviders + (if (!rightsManagedCheckBox.isChecked) emptySet<String>() else rightsManagedProviders)
            rightsManagedCheckBox -> rightsManagedProviders + (if (!royaltyFreeCheckBox.isChecked) emptySet<String>() else royaltyFreeProviders)
            else -> emptySet()
          }
        )
      ) {
        // Runs only when the removal actually changed the selected set.
        options.applyProviders(
          selectedProviders, ignoreProvidersCheckedChange, supportedProviders, llProviders,
          freeCheckBox, subscriptionCheckBox, paidCheckBox, royaltyFreeCheckBox, rightsManagedCheckBox,
          free, subscription, paid, upsell, royaltyFree, rightsManaged, allLegacyCollections, instigatedByUser = true
        )
      }

      // The toggled box's state comes from the callback argument; the other boxes are read
      // directly.
      val isFree = if (button == freeCheckBox) isChecked else freeCheckBox.isChecked
      val isSubscription = if (button == subscriptionCheckBox) isChecked else subscriptionCheckBox.isChecked
      val isPaid = if (button == paidCheckBox) isChecked else paidCheckBox.isChecked
      val isRoyaltyFree = if (button == royaltyFreeCheckBox) isChecked else royaltyFreeCheckBox.isChecked
      val isRightsManaged = if (button == rightsManagedCheckBox) isChecked else rightsManagedCheckBox.isChecked

      applyFilterSelection(
        free, subscription, paid, upsell, royaltyFree, rightsManaged, options, allLegacyCollections,
        isFree, isSubscription, isPaid, isRoyaltyFree, isRightsManaged
      )

      // Applies when checking the box whose collections equal the rights-managed set while the
      // google provider is selected, unless the user opted out.
      if (isChecked && collections == rightsManaged && "google" in options.providers &&
        !prefs.getBoolean("prefsKeyDoNotShowImageLicenseDisclaimer")
      )
        options.createImageLicenseDialog()

      // Infix calls group left to right, so this is (paid ∪ upsell) ∩ costs. An empty cost set
      // counts as all costs and so includes paid models.
      if (isChecked && "sstk" in options.providers && (options.costs.isEmpty() || (allPaidModels union allUpsellModels intersect options.costs).isNotEmpty()) &&
        !prefs.getBoolean("prefsKeyDoNotShowPaidImageLicenseDisclaimer")
      )
        options.createPaidLicenseDialog()
    }

    // A box that carries no costs and is being ignored triggers no search.
    if (costs.isNotEmpty() || !ignoreCollectionCheckedChange.element)
      options.performSearch()
  }
}
