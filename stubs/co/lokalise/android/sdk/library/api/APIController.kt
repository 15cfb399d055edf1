// Stand-in for the Lokalise SDK's API controller (co.lokalise.android.sdk.library.api), not the
// SDK itself: no request is made here, so the callback for failed requests is never called.
package co.lokalise.android.sdk.library.api

import co.lokalise.android.sdk.library.api.callbacks.APICallback

class APIController {
    fun setGlobalCallback(callback: APICallback<*>) {}

    companion object {
        val instance = APIController()
    }
}
