/*
 * Routes clicks from several unrelated screens through one View.OnClickListener, picking a branch
 * by the integer kind passed at construction. Each branch casts host and payload to the types that
 * kind expects, so a mismatched pair throws ClassCastException only when the view is clicked.
 * Kinds 0 to 9 each have their own branch, and any other value falls to the shipping-method
 * branch. Every branch works on state owned by its host, such as a product selection, privacy
 * flags, a search query or an adapter index.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.listeners

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.core.FragmentUtils
import app.display.getString
import app.display.hideViewKeyboard
import app.display.removePreference
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.ProjectSettingsActivity
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.fragments.editor.ElementPicker
import com.dorderio.app.fragments.editor.VideoParts
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders
import com.dorderio.app.fragments.tour.PlaceholderAssetSetup
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.upgradeTo
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.view.Button
import com.dorderio.invitations.R
import com.stripe.android.stripe3ds2.transaction.ChallengeAction
import com.stripe.android.stripe3ds2.views.ChallengeActivity
import com.stripe.android.stripe3ds2.views.ThreeDS2Button
import com.stripe.android.view.ShippingMethodAdapter
import kotlin.jvm.internal.Ref

/**
 * The kind value chosen at construction fixes which types host and payload must be for the
 * lifetime of the listener.
 */
class DispatchingClickListener(val host: Any, val payload: Any, val kind: Int) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (kind) {
            0 -> with(host as CreditPacksActivity) { // class CreditPacksActivity
                val sku = payload as String

                // This must be set before the button text is built, because the price lookup below
                // reads selectedProduct rather than the local sku.
                selectedProduct = sku

                // Update the text on the buy button
                (findViewByIdCached(R.id.bBuyCredit) as Button?)?.apply {
                    text = R.string.buy_for_s.getString(getPriceText(selectedProduct, skuDetailsById[selectedProduct], paymentMethod))
                }

                animateProductSelection()
            }
            1 -> with(host as UpgradeActivity) {
                val sku = payload as String

                payForProduct(sku)
            }
            2 -> with(host as UpgradeActivity) {
                val other = payload as View

                // While the annual plan is already selected, a click starts the subscription.
                // Otherwise the first click only moves the selection back to v, clears the other
                // plan view and refreshes prices.
                if (!alternativeSelected) {
                    subscribeAnnual()
                } else {
                    alternativeSelected = false
                    setPlanSelected(v, true)
                    setPlanSelected(other, false)
                    updatePrices()
                }
            }
            3 -> with(host as AlertDialog) {
                val settings = payload as ProjectSettingsActivity
                dismissSafely()
                // The dialog is dismissed before the flags change. A bPublic click gives
                // public=true, team=false; bTeam gives public=false, team=true; any other id
                // clears both.
                settings.isPublic = v.id == R.id.bPublic
                settings.isTeamShared = v.id == R.id.bTeam
                settings.updatePrivacyButtons()
            }
            4 -> with(host as Ref.ObjectRef<DialogInterface>) {
                val options = payload as SearchOptions

                // The dialog reference may still be null if the click arrives before it was
                // stored, so the dismissal is skipped in that case.
                element?.dismissSafely()

                options.getHostActivity()?.upgradeTo("Use paid images or filters", false, true)
            }
            5 -> { // class ElementPicker
                host as ElementPicker
                val holder = payload as ElementPicker.CategorySpinnerAndSearchViewHolder

                with(holder) {
                    // The query, field text, keyboard and focus are cleared before the stored
                    // search is removed and the list is reloaded by retryOrUpdate.
                    host.searchQuery = ""
                    searchField?.text = null
                    searchField?.hideViewKeyboard()
                    searchField?.clearFocus()

                    FragmentUtils.getToolbarActivity(host)?.applySystemUiVisibility(false, false)
                    // The key combines the screen name with the parent screen name, and a missing
                    // parent is written as the text "null" by the string template; screen!! throws
                    // if no screen is set.
                    getPrefs().removePreference("prefsKeyLastSearchFor_${host.screen!!.name}_${host.parentScreen?.screen?.name}")
                    host.retryOrUpdate()
                }
            }
            6 -> with(host as VideoParts) {
                // addPosition is reset before the part is added, so addPartAndSelect sees -1
                // rather than a position left over from an earlier add.
                addPosition = -1; addPartAndSelect(payload as VideoPart.Type)
            }
            7 -> (host as BrandKitElementsWithPlaceholders<*>.FieldsViewHolder).onFieldClick(v)
            8 -> PlaceholderAssetSetup.onPlaceholderClick(host as PlaceholderAssetSetup<*>, payload as String, v)
            // The button stops taking clicks before the cancel action is submitted, so a second
            // tap cannot submit it again.
            9 -> { (host as ThreeDS2Button).setClickable(false); (payload as ChallengeActivity).viewModel.submit(ChallengeAction.Cancel) }
            else -> (host as ShippingMethodAdapter).selectedIndex =
                (payload as ShippingMethodAdapter.ShippingMethodViewHolder).bindingAdapterPosition
        }
    }
}
