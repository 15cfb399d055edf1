// Stand-in for the Lokalise SDK (co.lokalise.android.sdk), a remote translation service that
// cannot be reached here; not the SDK itself. The app's bundled strings are used as they are:
// no translations are fetched, so no callback ever reports an update.
package co.lokalise.android.sdk

import android.content.Context
import co.lokalise.android.sdk.core.callbacks.LokaliseCallback

object LokaliseSDK {
    fun init(apiToken: String, projectId: String, context: Context) {}

    fun setPreRelease(preRelease: Boolean) {}

    fun setLocale(language: String, country: String) {}

    /** Vector-compat mode is never switched on here. */
    fun getVectorCompatMode(): Boolean = false

    /** No update ever comes, so the callback is never called. */
    fun addCallback(callback: LokaliseCallback) {}

    /** There is no translation service to ask, so the bundled strings stay. */
    fun updateTranslations() {}
}
