// Stand-in for the Lokalise SDK's context wrapper (co.lokalise.android.sdk.core), not the SDK
// itself. mResources is read by name through reflection by the app, which clears it to have the
// resources made again on the next access.
package co.lokalise.android.sdk.core

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import co.lokalise.android.sdk.LokaliseResources

class LokaliseContextWrapper(base: Context) : ContextWrapper(base) {
    private var mResources: Resources? = null

    override fun getResources(): Resources =
        mResources ?: LokaliseResources(baseContext.resources).also { mResources = it }

    companion object {
        fun wrap(context: Context): Context = LokaliseContextWrapper(context)
    }
}
