/*
 * Onboarding tour page that lets the user pick a document to import, or confirm the terms and
 * font-rights checkboxes, depending on flavor and page position. On the first page of the free
 * flavor, each import button gets an ImportFileClickListener tied to one format. Otherwise the
 * checkboxes are restored from prefs and write back on change. A chosen file arrives as a
 * cmdFileSelected event tagged with this page's hashCode, and selectedFormat decides where its Uri
 * goes. pendingViewId and clickPending replay a click that was interrupted by a permission
 * request, either at once or on the next onResume.
 */
package app.onboarding

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import app.callbacks2.Analytics
import app.core.toolbarActivity
import app.display.applyWindowInsetPadding
import app.display.getBoolean
import app.editor.SwitchChangeListener
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.utilities.convertAndOpenDocument
import com.dorderio.app.utilities.importPdfFromUri
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.core.fragment.TourPage
import com.dorderio.core.util.anyGranted
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.view.Button
import com.dorderio.core.view.CheckBox
import com.dorderio.invitations.R
import org.jetbrains.anko.intentFor

class PdfTourPage : TourPage() {
    companion object {
        const val INITIAL_INDEX: Int = 0
    }

    /**
     * Animator of the last checkbox highlight, kept so that a new highlight can cancel one still
     * running.
     */
    var currentAnimator: Animator? = null
    /**
     * Read when a file arrives; null means the Uri is handled as a plain PDF rather than sent for
     * conversion.
     */
    var selectedFormat: ConvertToPdfService.Format? = null
    // Id of the view to click again once the permission request has been answered
    var pendingViewId: Int? = null
    /**
     * Set when a permission result arrives while the activity is not running; onResume replays the
     * pending click and then clears this.
     */
    var clickPending = false

    override val screen: Screen get() = Screen.TOUR_PDF
    override val title: String get() = "PDF"

    /**
     * Only formats that need sign-in get their label replaced: with DOC and isNotLoggedIn false,
     * the text becomes "." + DOC.toLowerCaseName() + "*". Every button, the null one included,
     * gets a click listener.
     */
    @SuppressLint("SetTextI18n")
    fun bindFormatButton(view: TextView, format: ConvertToPdfService.Format?) {
        if (format != null && format.requiresSignIn && !isNotLoggedIn)
            view.text = ".${format.toLowerCaseName()}*"

        view.setOnClickListener(ImportFileClickListener(format, this, view))
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        rootView.applyWindowInsetPadding()

        // Only the first page of the free flavor shows import buttons; every other case shows the
        // checkboxes.
        if (isPdfFreeFlavor && position == INITIAL_INDEX) {
            if (!isNotLoggedIn)
                requireView().findViewById<LinearLayout>(R.id.llRequiresSignIn).visibility = View.VISIBLE

            requireView().findViewById<Button>(R.id.bImport).setOnClickListener {
                toolbarActivity?.showScreen(com.dorderio.app.DialogScreen.CREATE_PICKER)
            }

            // Null format marks the plain PDF button, whose file later skips ConvertToPdfService.
            bindFormatButton(requireView().findViewById(R.id.bImportPdf), null)
            bindFormatButton(requireView().findViewById(R.id.bImportAi), ConvertToPdfService.Format.AI)
            bindFormatButton(requireView().findViewById(R.id.bImportDoc), ConvertToPdfService.Format.DOC)
            bindFormatButton(requireView().findViewById(R.id.bImportPpt), ConvertToPdfService.Format.PPT)
            bindFormatButton(requireView().findViewById(R.id.bImportPng), ConvertToPdfService.Format.PNG)
            bindFormatButton(requireView().findViewById(R.id.bImportJpg), ConvertToPdfService.Format.JPG)
            bindFormatButton(requireView().findViewById(R.id.bImportDocx), ConvertToPdfService.Format.DOCX)
            bindFormatButton(requireView().findViewById(R.id.bImportPptx), ConvertToPdfService.Format.PPTX)
        } else {
            // The checkboxes may be absent from this layout; `as?` then yields null, and every
            // later use is null-safe.
            val cbTerms = view?.findViewById<View>(R.id.cbTerms) as? CompoundButton
            val cbConfirmedAllRights =
                view?.findViewById<View>(R.id.cbConfirmedAllRights) as? CompoundButton
            // Hands the checkbox references to importPdf.checkBox so that code outside this page
            // can reach them.
            importPdf.checkBox.confirmTerms.set(cbTerms)
            importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)
            if (isOfflineMode)
                arrayOf(cbTerms, cbConfirmedAllRights).forEach { it?.visibility = View.GONE }
            // Restores stored acceptance; takeIf skips the apply block when the pref is false.
            cbTerms?.takeIf { prefs.getBoolean("prefsKeyAcceptedPdfTerms") }?.apply {
                isChecked = true
            }
            cbConfirmedAllRights?.takeIf { prefs.getBoolean("prefsKeyHasAllFuturePdfFontsRights") }
                ?.apply {
                    isChecked = true

                    // The longer label is used only when both boxes come back checked.
                    if (cbTerms?.isChecked == true) {
                        setText(R.string.i_have_the_rights_to_use_all_fonts_in_all_pdf_files_etc)
                    }
                }

            // Listeners are attached only after the checked states are restored, so setting
            // isChecked above fires neither of them.
            cbTerms?.setOnCheckedChangeListener(SwitchChangeListener.pdfTerms)
            cbConfirmedAllRights?.setOnCheckedChangeListener { _, isChecked ->
                prefs.edit().putBoolean("prefsKeyHasAllFuturePdfFontsRights", isChecked).apply()
            }
        }
    }

    /**
     * Dispatches on event.command; commands other than these two are ignored.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdHighlightPdfTermsCheckBox" -> {
                (view?.findViewById<View>(R.id.cbTerms) as CheckBox?)?.let { checkBox ->
                    currentAnimator?.cancel()
                    // Resetting the scale after cancelling makes a repeated highlight start from
                    // 1x instead of a mid-animation size.
                    checkBox.scaleX = 1f
                    checkBox.scaleY = 1f
                    val scaleUpX = PropertyValuesHolder.ofFloat("scaleX", 1.2f)
                    val scaleUpY = PropertyValuesHolder.ofFloat("scaleY", 1.2f)
                    // Grows to 1.2x over 200 ms, then the reverse repeat shrinks it back, 400 ms
                    // in all.
                    val scaleUp = ObjectAnimator.ofPropertyValuesHolder(checkBox, scaleUpX, scaleUpY).apply {
                        duration = 200L
                        repeatCount = 1                  // scale down to original scaleX/Y, each iteration
                        repeatMode = ObjectAnimator.REVERSE
                    }
                    currentAnimator = scaleUp
                    scaleUp.start()
                }
            }
            "cmdFileSelected" -> {
                // The event carries the requesting page's hashCode, so a file picked for another
                // page is ignored here.
                if (event.number.toInt() == hashCode()) {
                    val uri = event.data as Uri

                    val pdfTypeName = selectedFormat ?: "PDF"
                    Analytics.logEvent("Import $pdfTypeName", mapOf("via" to "import_screen"))

                    // Copied into a local val so that the null check smart-casts, which the
                    // mutable property would not allow.
                    val format = selectedFormat
                    if (format != null) {
                        activity?.let {
                            // The format travels as its ordinal under "index", and the file Uri
                            // travels as the intent data.
                            it.startServiceCompat(
                                it.intentFor<ConvertToPdfService>("index" to format.ordinal).setData(uri)
                            )
                        }
                    } else if (isPdfFreeFlavor)
                        convertAndOpenDocument(uri)
                    else
                        toolbarActivity?.importPdfFromUri(uri)
                }
            }
        }
    }

    /**
     * Only request code 5002 is handled; an empty grantResults array changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            5002 -> {
                if (grantResults.anyGranted()) {
                    showFragmentToast(R.string.request_cancelled)
                } else if (grantResults.isNotEmpty() && toolbarActivity?.isRunning != true) {
                    clickPending = true
                } else if (grantResults.isNotEmpty()) {
                    // Clears the id before clicking, so the click is replayed only once.
                    pendingViewId?.let { id ->
                        pendingViewId = null
                        view?.findViewById<View>(id)?.callOnClick()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared even when no view id is pending, so a stale flag cannot fire later.
        if (clickPending) pendingViewId?.let { id ->
            view?.findViewById<View>(id)?.callOnClick()
            pendingViewId = null
        }
        clickPending = false
    }

}
