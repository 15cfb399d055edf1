// Stand-in for the Lokalise SDK's request callback (co.lokalise.android.sdk.library.api.callbacks),
// not the SDK itself.
package co.lokalise.android.sdk.library.api.callbacks

import co.lokalise.android.sdk.library.api.models.APIRequest

abstract class APICallback<T> {
    abstract fun onFail(call: APIRequest?, errorResponse: HTTPResponse?, responseCode: Int)
}
