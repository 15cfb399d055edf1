/*
 * Request customizer that forces OkHttp to go to the network, skipping any cached response.
 */
package com.dorderio.app.utilities

import okhttp3.CacheControl
import okhttp3.Request

object FetchApiVersionsNoCache : (Request.Builder) -> Unit {
    override fun invoke(request: Request.Builder) {
        request.cacheControl(CacheControl.FORCE_NETWORK)
    }
}
