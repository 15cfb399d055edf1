// Stand-in for the Lokalise SDK's update callback (co.lokalise.android.sdk.core.callbacks), not
// the SDK itself.
package co.lokalise.android.sdk.core.callbacks

interface LokaliseCallback {
    fun onTranslationsUpdated(oldRevision: Long, newRevision: Long)
}
