/*
 * A single View.OnClickListener serves clicks for many screens: the integer action fixed at
 * construction picks one branch, and that branch casts target to the type it expects before acting
 * on it. Branches post events, finish or dismiss the target, switch views, or hand off to a static
 * handler on the target's class. Action and target must be paired correctly when the listener is
 * built, because a mismatched target throws ClassCastException on click. Any action outside 0 to
 * 28, negatives included, falls to the PDF export branch.
 */
package app.listeners

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.callbacks2.ExportRawPdfDialog
import app.core.isActive
import app.display.getAccentColor
import app.display.getPrimaryIconColor
import app.display.hideKeyboard
import app.display.putBoolean2
import com.dorderio.app.utilities.ViewUtils
import app.onboarding.SetupDialog
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.activity.main.OrderPrintDeliveryActivity
import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment
import com.dorderio.app.fragments.ProjectFolders
import com.dorderio.app.fragments.Schedule
import com.dorderio.app.fragments.StripePayment
import com.dorderio.app.fragments.create.ViewerOverview
import com.dorderio.app.fragments.editor.FontPicker
import com.dorderio.app.fragments.editor.OnlineSearchBox
import com.dorderio.app.fragments.editor.PullOutAnimations
import com.dorderio.app.fragments.editor.PullOutPrintBleed
import com.dorderio.app.fragments.editor.PullOutPrintImages
import com.dorderio.app.fragments.editor.PullOutPrintProof
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders
import com.dorderio.app.fragments.library.BrandKitFolders
import com.dorderio.app.fragments.tour.PlaceholderDetailsSetup
import com.dorderio.app.fragments.tour.RateExperience
import com.dorderio.app.fragments.tour.SetupEmailValidationDialog
import com.dorderio.app.fragments.tour.SetupFormats
import com.dorderio.app.fragments.tour.SetupLead
import com.dorderio.app.fragments.tour.SetupScreenBusiness
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.buyCredits
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.showAccountRequiredPrompt
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.core.base.popBackStackSafely
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.core.view.Button
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.theartofdev.edmodo.cropper.CropImageView
import kotlin.jvm.internal.Ref

/**
 * Holds no state of its own between clicks; target and action are read-only, so only the target's
 * own fields change.
 */
class ClickListener(val target: Any, val action: Int) : View.OnClickListener {
    /**
     * Some casts name generic types, such as Ref.ObjectRef<DialogInterface?> and the brand kit
     * view holders, and their type arguments cannot be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (action) {
            // The event carries the activity's hash code rather than the activity itself.
            0 -> Event("cmdSubmit", (target as AccountSetupActivity).hashCode()).post(0L)
            1 -> (target as AvailableCreditActivity).run {
                // With requiredCredit at 0 the click does nothing.
                if (requiredCredit != 0) {
                    // Reason passed along with the credit purchase
                    val reason = when {
                        // The checks run in order, so a licenseable item wins over a template and
                        // a template wins over a project; the content type is lowercased and
                        // becomes "image" when missing, giving for example "Use paid image".
                        licenseable != null -> "Use paid ${licenseable?.contentType?.toLowerCaseUs() ?: "image"}"
                        template != null -> "Pick premium template"
                        // A project whose isPdf is not true asks for "More credit", and a PDF
                        // project reaches the "Download PDF" case below.
                        project?.isPdf != true -> "More credit"
                        project != null -> "Download PDF"
                        else -> "Import PDF"
                    }
                    buyCredits(reason)
                }
            }
            2 -> (target as CreditOfferActivity).run {
                // The flag is set before finish so it is already recorded when the activity
                // closes.
                reacted = true
                finish()
            }
            3 -> (target as SetupBrandKitActivity).run {
                // Stores the brand kit as set up before returning -1, the value of
                // Activity.RESULT_OK, to the caller.
                putBoolean2(getPrefs(), "prefsKeyIsBrandKitSetup", true)
                setResult(-1)
                finish()
            }
            4 -> (target as UpgradeOfferActivity).run {
                hasReacted = true
                finish()
            }
            // Passes null to the account prompt.
            5 -> (target as PaginatedRecyclerScreenFragment<*>).showAccountRequiredPrompt(null)
            6 -> (target as ProjectFolders).goBack()
            7 -> (target as Schedule).run {
                // The calendar view may be absent, in which case the click does nothing.
                val calendar = findCachedViewById(R.id.calendar) as MaterialCalendarView?
                if (calendar != null) {
                    // Toggle between week and month display
                    val builder = calendar.state().edit()
                    val mode = CalendarMode.WEEKS
                    // Week mode switches to month; any other mode switches to week.
                    builder.setCalendarDisplayMode(if (calendar.calendarMode == mode) CalendarMode.MONTHS else mode)
                    // The edited state only takes effect once it is committed.
                    builder.commit()
                }
            }
            8 -> StripePayment.showFreeTrialDisclaimer(target as StripePayment, v)
            // The dialog is read from the holder at click time, so it can be assigned after the
            // listener is built; while the holder is still empty nothing is dismissed.
            9 -> (target as Ref.ObjectRef<DialogInterface?>).element?.dismissSafely()
            10 -> (target as ViewerOverview).run {
                if (isActive) {
                    // Pops the back stack only while the fragment is active.
                    parentFragmentManager.popBackStackSafely()
                }
            }
            11 -> FontPicker.onSearchIconClick(target as FontPicker, v)
            12 -> (target as OnlineSearchBox).run {
                searchBox?.setText(null)
                // Hides the clicked clear button and posts an empty search string so results
                // reset.
                v.visibility = View.GONE
                Event("cmdNewSearchString", "", hashCode()).post(0L)
                // On the online photo picker the keyboard and focus are left as they are.
                if (searchScreen != Screen.ONLINE_PHOTO_PICKER) {
                    // Uses the host activity when present, otherwise falls back to the search
                    // box's own hideKeyboard.
                    hostActivity?.hideKeyboard(searchBox) ?: searchBox?.hideKeyboard()
                    searchBox?.clearFocus()
                }
            }
            13 -> (target as PullOutAnimations).run {
                // Runs only when the fragment is active and the animation list is not already
                // shown, so repeated clicks do no work.
                if (isActive && recyclerView.visibility != View.VISIBLE) {
                    (findCachedViewById(R.id.etPageDuration) as TextInputEditText).clearFocus()
                    (findCachedViewById(R.id.etInOutDuration) as TextInputEditText).clearFocus()
                    val bAnimations = findCachedViewById(R.id.bAnimations) as Button
                    val bDuration = findCachedViewById(R.id.bDuration) as Button
                    // The animations tab takes the accent color and the duration tab the plain
                    // icon color, marking which tab is selected.
                    val selected = getAccentColor(bAnimations.context)
                    val unselected = getPrimaryIconColor(bDuration.context)
                    bAnimations.run {
                        setTextColor(selected)
                        iconTint = ColorStateList.valueOf(selected)
                    }
                    bDuration.run {
                        setTextColor(unselected)
                        iconTint = ColorStateList.valueOf(unselected)
                    }
                    (findCachedViewById(R.id.clDuration) as ConstraintLayout).visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    val cbApplyToAll = findCachedViewById(R.id.cbApplyToAll) as CheckBox
                    // Label and checked state both depend on whether applicableElements has items:
                    // with elements the box shows the current page's animateElementsTogether,
                    // otherwise the project's apply-to-all-pages setting.
                    cbApplyToAll.setText(if (!applicableElements.isNullOrEmpty()) R.string.animate_elements_together else R.string.apply_same_animation_to_all_pages)
                    cbApplyToAll.isChecked = if (!applicableElements.isNullOrEmpty()) currentPage?.animateElementsTogether == true else project.isApplyAnimationAllPages
                    // Runs after the visibility changes so the panel height follows the swapped
                    // content.
                    updateHeight()
                }
            }
            14 -> PullOutPrintBleed.onHidePickerClick(target as PullOutPrintBleed, v)
            // Reuses the skip button's own click so skipping runs through one path; does nothing
            // if the button is absent.
            15 -> ((target as PullOutPrintImages).findCachedViewById(R.id.bSkip) as Button?)?.callOnClick()
            16 -> (target as PullOutPrintProof).run {
                // Highlight every requirement that is not met yet
                var blocked: Boolean
                // Every unmet requirement is pulsed, not only the first: an unreviewed proof
                // pulses the action button, and each unchecked box pulses as well.
                if (!reviewed) {
                    (findCachedViewById(R.id.bAction) as Button?)?.let { animatePulse(it) }
                    blocked = true
                } else {
                    blocked = false
                }
                val satisfiedId = R.id.cbSatisfied
                if ((findCachedViewById(satisfiedId) as CheckBox?)?.isChecked != true) {
                    (findCachedViewById(satisfiedId) as CheckBox?)?.let { animatePulse(it) }
                    blocked = true
                }
                val termsId = R.id.cbTerms
                if ((findCachedViewById(termsId) as CheckBox?)?.isChecked != true) {
                    // Only the terms box also shows a toast.
                    showFragmentToast(R.string.terms_must_be_accepted_to_proceed)
                    (findCachedViewById(termsId) as CheckBox?)?.let { animatePulse(it) }
                    blocked = true
                }
                // Proceeds only when the proof is reviewed, both boxes are checked and a URL
                // exists.
                if (!blocked) {
                    val url = urlString
                    if (url != null) {
                        order.updateProofUrl(url)
                        // The order is serialized after updateProofUrl, so the JSON already
                        // carries the proof URL.
                        val params = arrayOf("argPrintOrder" to order.toJsonString(), "argUrlString" to urlString!!)
                        startActivityForResult(activity?.let {
                            ViewUtils.createIntent(it, OrderPrintDeliveryActivity::class.java, params)
                        }, 9002)
                    }
                }
            }
            17 -> (target as SimpleEditor).run {
                // Needs a search term, a selected index of at least 0 and a loaded element list.
                if (searchText.isNotEmpty() && selectedLayerIndex > -1 && layerElements != null) {
                    val etReplace = R.id.etReplace
                    val replacement = (findCachedViewById(etReplace) as TextInputEditText?)?.getTrimmedText()
                    // An empty or missing replacement instead brings up the keyboard on the
                    // replace field.
                    if (replacement != null && replacement.isNotEmpty()) {
                        val element = layerElements!![selectedLayerIndex]
                        // Replaces every match regardless of case; for example "Hello hello" with
                        // search "hello" and replacement "Hi" becomes "Hi Hi".
                        val newText = element.text?.replace(searchText, replacement, true)
                        // For an email-only text element whose result is not a valid email, the
                        // text stays unchanged and the search moves on silently in the current
                        // direction.
                        if (element.type == ElementType.text && element.isEmailOnly && !(newText != null && newText.isValidEmail())) {
                            showFragmentToast(R.string.please_enter_a_valid_email_address)
                            if (isBackwardSearch) {
                                searchBackward(silent = true)
                            } else {
                                searchForward(silent = true)
                            }
                        } else {
                            element.text = newText
                            // The event carries the new text and the changed element.
                            Event("cmdTextChanged", element.text.orEmpty(), 0, null, element).post(0L)
                            // Move on once the current element no longer matches
                            if (element.text?.contains(searchText, true) != true) {
                                if (isBackwardSearch) {
                                    searchBackward(silent = true)
                                } else {
                                    searchForward(silent = true)
                                }
                            }
                        }
                    } else {
                        activity?.showKeyboard(findCachedViewById(etReplace) as TextInputEditText)
                    }
                }
            }
            // Expands the fields holder.
            18 -> (target as BrandKitElementsWithPlaceholders<*>.FieldsViewHolder).setExpanded(true)
            // Expands the placeholders holder.
            19 -> (target as BrandKitElementsWithPlaceholders<*>.PlaceholdersViewHolder<*>).setExpanded(true)
            // Goes back through the activity; nothing happens when the fragment is detached.
            20 -> (target as BrandKitFolders).activity?.onBackPressed()
            21 -> (target as SetupDialog).dismiss()
            22 -> (target as PlaceholderDetailsSetup).refresh()
            23 -> (target as RateExperience).dismiss()
            24 -> SetupEmailValidationDialog.onResendClick(target as SetupEmailValidationDialog, v)
            25 -> (target as SetupFormats).goToNextPage()
            // Opens the formats setup dialog.
            26 -> (target as SetupLead).showDialog(DialogScreen.SETUP_FORMATS)
            27 -> (target as SetupScreenBusiness).handleBack()
            28 -> (target as CropImageActivity).run {
                // Hides the clicked view and frees the crop box from its fixed aspect ratio.
                v.visibility = View.GONE
                (findCachedViewById(R.id.cropImageView) as CropImageView).setFixedAspectRatio(false)
            }
            else -> (target as ExportRawPdfDialog).exportPdf(ExportFlow.SHARE)
        }
    }
}
