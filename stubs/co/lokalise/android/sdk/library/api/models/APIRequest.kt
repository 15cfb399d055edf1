// Stand-in for the Lokalise SDK's request model (co.lokalise.android.sdk.library.api.models), not
// the SDK itself.
package co.lokalise.android.sdk.library.api.models

class APIRequest
