// Stand-in for the Lokalise SDK's HTTP response (co.lokalise.android.sdk.library.api.callbacks),
// not the SDK itself.
package co.lokalise.android.sdk.library.api.callbacks

class HTTPResponse(val responseStatusCode: Int, val responseText: String?)
