/*
 * Onboarding step for the company name, website and phone number. Each field is prefilled from
 * cached user details. For the website and phone, an older key is used when the company-specific
 * one is missing. runAction saves all three fields in one postParams call, then logs an analytics
 * event for each non-empty field before continuing.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.postParams
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.trimmedText
import com.dorderio.invitations.R
import kotlinx.android.synthetic.main.fragment_brand_kit_details.*
import app.onboarding.BrandKitHost

class BrandKitCompanyDetails : ScreenFragment(), BrandKitHost {
    override val screen = Screen.BRAND_KIT_DETAILS
    override val layoutId = R.layout.fragment_brand_kit_details

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Keeps the number in international format: a leading "+" with no leading zero or "1" after it
        etPhoneNumber.addAfterTextChangedListener {
            when {
                // Examples: typing 44 becomes +44, +0 becomes +, and +105 becomes +15.
                !it.startsWith('+') -> it.insert(0, "+")
                it.startsWith("+0") -> it.delete(1, 2)
                it.startsWith("+10") || it.startsWith("+11") -> it.delete(2, 3)
            }
        }

        Cache.userDetails?.let {
            it["company_name"]?.firstOrNull().let { companyName -> etCompanyName.setText(companyName ?: "") }
            (it["company_website"]?.firstOrNull() ?: it["website"]?.firstOrNull()).let { url -> etWebsiteUrl.setText(url ?: "") }
            (it["company_phone_number"]?.firstOrNull() ?: it["phone"]?.firstOrNull()).let { companyPhoneNumber -> etPhoneNumber.setText(companyPhoneNumber ?: "") }
        }
    }

    override fun runAction(andDo: () -> Unit) {
        // Ignores repeated taps while a save is still in progress.
        if (progressMain?.visibility == View.VISIBLE)
            return

        setProgressVisibility(View.VISIBLE)

        val name = etCompanyName.trimmedText
        val website = etWebsiteUrl.trimmedText
        val phone = etPhoneNumber.trimmedText
            .let { if (it == "+") "" else it }

        // Progress is hidden in onSuccess. The analytics events fire per filled-in field before
        // andDo moves on.
        activity?.postParams(
            "company_name" to name,
            "company_website" to website,
            "company_phone_number" to phone,
            onSuccess = { setProgressVisibility(View.GONE); true },
            onDone = {
                if (name.isNotEmpty())
                    Analytics.logEvent("company_name")

                if (website.isNotEmpty())
                    Analytics.logEvent("company_website")

                if (phone.isNotEmpty())
                    Analytics.logEvent("company_phone_number")

                andDo()
            }
        )
    }
}
