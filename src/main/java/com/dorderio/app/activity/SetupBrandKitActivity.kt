package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import app.listeners.ClickListener
import app.onboarding.BrandKitHost
import com.dorderio.app.Screen
import com.dorderio.app.utilities.withUserDetails
import com.dorderio.core.activity.TourActivity
import com.dorderio.invitations.R

/**
 * Sets up the business brand kit after a Pro purchase: welcome, company category, company details
 * and the brand kit library, one page each. Each page saves its answers before the next is shown;
 * done on the last page marks the brand kit as set up and returns RESULT_OK.
 */
class SetupBrandKitActivity : TourActivity() {

    companion object {
        /** The pages, by position. */
        @JvmField
        val screens: Map<Int, Screen> = mapOf(
            0 to Screen.BRAND_KIT_WELCOME,
            1 to Screen.BRAND_KIT_CATEGORY,
            2 to Screen.BRAND_KIT_DETAILS,
            3 to Screen.BRAND_KIT_LIBRARY
        )
    }

    override val layoutId: Int
        get() = R.layout.activity_setup_brand_kit

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        next?.setOnClickListener { view ->
            val page = fragments[currentPage] as? BrandKitHost
            // The last page's done ends the setup; any other page is saved, then the next one is shown
            if (currentPage == count - 1)
                ClickListener(this, 3).onClick(view)
            else if (page != null)
                page.runAction { goToNextPage() }
            else
                goToNextPage()
        }

        // The pages show the user's name and company, so the details are loaded first
        setProgressVisibility(View.VISIBLE)
        withUserDetails(this, onUserDetails())
    }

    override fun loadPages() {
        screens.toSortedMap().values.forEach { addPage(it) }
    }

    override fun isSkipHidden() = true

    /** Shows the pages once the user's details are loaded. */
    fun onUserDetails(): (Map<String, Collection<String>>) -> Unit = {
        setProgressVisibility(View.GONE)
        reloadPages(true)
    }
}
