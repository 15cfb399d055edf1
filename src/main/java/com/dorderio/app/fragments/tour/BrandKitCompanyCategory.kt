/*
 * Onboarding step where the user picks a country and a business category. Both are prefilled from
 * the device country code and the cached user details. Selections arrive either from those loads
 * or as picker events, and are kept in two fields. runAction later sends those fields to the
 * server. The progress indicator marks work in flight and also blocks runAction while it is
 * visible.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import app.display.resourceString
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.getCountryCode
import com.dorderio.app.utilities.loadBusinessCategories
import com.dorderio.app.utilities.postParams
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.invitations.R
import kotlinx.android.synthetic.main.fragment_brand_kit_category.*
import app.model.Category
import app.onboarding.BrandKitHost
import org.jetbrains.anko.uiThread
import com.dorderio.app.utilities.paramsOf

class BrandKitCompanyCategory : ScreenFragment(), BrandKitHost {
    companion object {
        const val NONE = 0
    }

    /**
     * Set only by showCountry and read by runAction; while null, an empty country code is sent.
     */
    private var country: Country? = null
    private var category: Category? = null

    override val screen = Screen.BRAND_KIT_CATEGORY
    override val layoutId = R.layout.fragment_brand_kit_category

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        getCountryCode()?.let { code ->
            activity?.fetchCountry(code) { showCountry(it) }
        }

        // Only the first stored industry value is used; with none, no category loading or progress
        // is started.
        Cache.userDetails?.get("company_industry")?.firstOrNull()?.let { industry ->
            setProgressVisibility(View.VISIBLE)

            // Categories are loaded off the main thread to find the one saved for the user
            doAsyncLogged {
                weakRef.get()?.activity?.loadBusinessCategories()
                // The saved value is matched against each entry's alias, so a saved "retail"
                // selects the entry whose alias is "retail"; no match leaves the spinner empty.
                val category = Cache.filteredEntries.find { it.alias == industry }

                // Anko runs this block only while the fragment is still referenced, and passes it
                // in as it.
                uiThread {
                    it.setProgressVisibility(View.GONE)

                    if (category != null)
                        it.showIndustry(category)
                }
            }
        }

        // Consuming every touch keeps the spinner from opening its own dropdown. Only the finger
        // lift opens the country picker.
        sCountry.setOnTouchListener(app.editor.ViewTouchListener(this, 1))
        // Same handling as the country spinner, opening the business category picker.
        sIndustry.setOnTouchListener(app.listeners.ActivityTouchListener(this, 6))
    }

    /**
     * The payload is cast without a check, so each command must carry a Country or a Category
     * respectively.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdCountrySelected" -> { showCountry(event.data as Country) }
            "cmdCategorySelected" -> { showIndustry(event.data as Category) }
        }
    }

    override fun runAction(andDo: () -> Unit) {
        // Visible progress means a save or the category load is still running, so taps during
        // either are ignored.
        if (progressMain?.visibility == View.VISIBLE)
            return

        setProgressVisibility(View.VISIBLE)

        // Empty when no category has been chosen yet.
        val industry = category?.alias.orEmpty()

        // Progress is hidden only in onSuccess. Analytics logs the industry only when one was
        // chosen, and then andDo continues the flow.
        activity?.postParams(
            "country_code" to country?.code.orEmpty(),
            "company_industry" to industry,
            onSuccess = { setProgressVisibility(View.GONE); true },
            onDone = {
                if (industry.isNotEmpty())
                    Analytics.logEvent("company_industry", paramsOf("value", industry))

                andDo()
            }
        )
    }

    fun showCountry(country: Country) {
        this.country = country
        sCountry?.let {
            // Without an activity the method returns before touching the spinner, but the chosen
            // country is already stored and will still be sent.
            it.adapter = ArrayAdapter(activity ?: return, R.layout.item_spinner, arrayOf(country.name)).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        }
    }

    fun showIndustry(category: Category) {
        category.clearSubcategories()
        this.category = category
        sIndustry?.let {
            // A category without a title shows the generic error text instead of an empty entry.
            it.adapter = ArrayAdapter(activity ?: return, R.layout.item_spinner, arrayOf(category.title ?: resourceString(R.string.error))).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        }
    }
}
