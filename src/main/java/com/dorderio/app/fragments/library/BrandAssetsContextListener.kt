/*
 * Applies a chosen brand kit context: it stores the context on the fragment, updates the
 * company-assets setting and the context label when that view exists, then reloads the pages.
 */
package com.dorderio.app.fragments.library

import android.widget.TextView
import com.dorderio.app.utilities.setShowCompanyAssets
import com.dorderio.invitations.R

internal class BrandAssetsContextListener(private val fragment: BrandAssets) : Function1<BrandKitContext, Unit> {

    override fun invoke(context: BrandKitContext) {
        fragment.brandKitContext = context
        setShowCompanyAssets(context.isCompany)
        (fragment.view?.findViewById(R.id.bContext) as? TextView)?.setText(if (context.isCompany) R.string.workspace_assets else R.string.my_assets)
        fragment.reloadPages(true, false)
    }
}
