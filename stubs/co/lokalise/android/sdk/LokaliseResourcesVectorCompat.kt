// Stand-in for the Lokalise SDK's vector-compat resources (co.lokalise.android.sdk), not the SDK
// itself: what a wrapped context would get in vector-compat mode, which is never on here.
package co.lokalise.android.sdk

import android.content.res.Resources

class LokaliseResourcesVectorCompat(base: Resources) : LokaliseResources(base)
