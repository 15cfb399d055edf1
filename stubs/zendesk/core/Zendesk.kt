// Stand-in for the Zendesk SDK (zendesk.core), a help desk service; not the SDK itself. It keeps
// the help center address it is given, which the help center stand-in opens in a browser.
package zendesk.core

import android.content.Context

enum class Zendesk {
    INSTANCE;

    var url: String? = null
        private set

    fun init(context: Context, zendeskUrl: String, applicationId: String, oauthClientId: String) {
        url = zendeskUrl
    }

    /** No user details are sent anywhere, so the identity is not kept. */
    fun setIdentity(identity: AnonymousIdentity) {}
}
