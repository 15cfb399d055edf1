/*
 * Tour page that promotes an app described by the "item" argument, or shows a plain variant when
 * isWattApp is true or the ad has neither an id nor a package name. The same condition chooses
 * both the layout and the way onCreateView binds views and listeners, so the two must stay in
 * step. When the page becomes visible, it logs an analytics event keyed by the ad's id, or by its
 * package name if there is no id.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.ClickDispatcher
import com.dorderio.app.fragments.ViewClickDispatcher
import com.dorderio.app.utilities.isWattApp
import com.dorderio.core.fragment.TourPage
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.into
import com.dorderio.core.util.loadAsap
import com.dorderio.core.view.Button
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.model.AppInfo
import app.onboarding.MoreAppsClickListener
import app.callbacks2.Analytics

class MoreAppsTour: TourPage() {
    override val screen: Screen = Screen.TOUR_MORE_APPS
    override val title: String = "More Apps"

    override val layoutResId: Int
        get() = if (isWattApp || ad.id == null && ad.packageName == null)
            R.layout.fragment_tour_more_apps
        else
            R.layout.fragment_tour_more_apps_ad

    override val fallbackLayoutId: Int
        get() = R.layout.fragment_fallback

    /**
     * Assigned in onCreate, with a default AppInfo when the argument is missing; layoutResId reads
     * it, so onCreate must come first.
     */
    lateinit var ad: AppInfo

    companion object {
        const val NO_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ad = arguments?.getJsonExtraFromBundle("item", object : TypeToken<AppInfo>() {}) ?: AppInfo()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (visible)
            (ad.id ?: ad.packageName)?.let { id -> Analytics.logEvent("App ad view", mapOf("id" to id)) }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // This is exactly the negation of the layout condition in layoutResId.
        if (!isWattApp && (ad.id != null || ad.packageName != null)) {
            view!!.findViewById<TextView>(R.id.tvTitle).text = ad.title
            view!!.findViewById<TextView>(R.id.tvDescription).text = ad.description
            view!!.findViewById<TextView>(R.id.tvAppName).text = ad.name
            view!!.findViewById<TextView>(R.id.tvCaption).text = ad.subtitle
            // A null cta keeps the button text from the layout.
            ad.cta?.let { view!!.findViewById<Button>(R.id.bDownload).text = it }
            loadAsap(ad.header).fit().centerCrop().into(view!!.findViewById<ImageView>(R.id.ivImage))
            loadAsap(ad.logoAndroid).fit().centerInside()
                    .into(view!!.findViewById<ImageView>(R.id.ivIcon), this) {
                // Only when the icon load reports success is the logo loaded again into ivAppLogo;
                // view? skips this if the view is gone.
                if (it)
                    view?.findViewById<ImageView>(R.id.ivAppLogo)?.let { img ->
                        loadAsap(ad.logoAndroid).into(img)
                    }
            }

            view!!.findViewById<ImageView>(R.id.bShare).setOnClickListener(
                ClickDispatcher(this, 23)
            )

            view!!.findViewById<Button>(R.id.bDownload).setOnClickListener(
                MoreAppsClickListener(this@MoreAppsTour, 1)
            )
        }
        else {
            // In the plain layout, the roles are swapped compared with the ad layout: share gets
            // MoreAppsClickListener and download gets ViewClickDispatcher.
            view!!.findViewById<ImageView>(R.id.bShare).setOnClickListener(
                MoreAppsClickListener(this@MoreAppsTour, 0)
            )

            view!!.findViewById<Button>(R.id.bDownload).setOnClickListener(
                ViewClickDispatcher(this, 24)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
