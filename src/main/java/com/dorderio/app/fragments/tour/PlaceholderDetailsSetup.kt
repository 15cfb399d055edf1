/*
 * Base setup dialog that shows the user's details through subclass views, using cached details
 * when present and fetching them otherwise. refresh hides both content and error views, shows
 * progress, then reveals content on success or the error view after showing a request error.
 * Moving to another screen clears generated templates first.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.showRequestError
import com.dorderio.invitations.R
import app.onboarding.SetupDialogBase

abstract class PlaceholderDetailsSetup: SetupDialogBase() {

    init {
        BrandKitContext.current()
    }

    abstract fun showDetails(details: Map<String, Collection<String>>)

    abstract val contentView: View?
    abstract val errorView: View?

    override fun showScreenAt(i: Int, flow: List<DialogScreen>) {
        // Cleared before switching, so the next screen builds templates from current details.
        Cache.clearGeneratedTemplates()

        super.showScreenAt(i, flow)
    }

    fun refresh() {
        errorView?.visibility = View.GONE
        contentView?.visibility = View.GONE
        setProgress(View.VISIBLE)

        activity?.fetchUserDetails { _, details ->
            setProgress(View.GONE)

            if (details != null) {
                showDetails(details)
                contentView?.visibility = View.VISIBLE
            } else {
                showRequestError()
                errorView?.visibility = View.VISIBLE
            }
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener { refresh() }

        // Cached details are shown without a request; refresh runs only when the cache returns
        // null.
        Cache.getUserDetails()?.let { showDetails(it) } ?: refresh()
    }
}
