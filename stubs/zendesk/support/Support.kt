// Stand-in for the Zendesk Support SDK (zendesk.support), not the SDK itself: there is nothing to
// set up beyond what Zendesk keeps.
package zendesk.support

import zendesk.core.Zendesk

enum class Support {
    INSTANCE;

    fun init(zendesk: Zendesk) {}
}
