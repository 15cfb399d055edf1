// Stand-in for the Lokalise SDK's resources (co.lokalise.android.sdk), not the SDK itself: the
// resources of a wrapped context, serving the app's bundled strings.
package co.lokalise.android.sdk

import android.content.res.Resources

@Suppress("DEPRECATION")
open class LokaliseResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration)
