// Stand-in for the Zendesk Support SDK's help center screen (zendesk.support.guide), not the SDK
// itself: it opens the help center address given to Zendesk.init in a browser. The contact and
// conversation buttons belong to the SDK's own screen, which is not rebuilt.
package zendesk.support.guide

import android.content.Context
import android.content.Intent
import android.net.Uri
import zendesk.core.Zendesk

class HelpCenterActivity {
    class Builder {
        fun withContactUsButtonVisible(visible: Boolean) = this

        fun withShowConversationsMenuButton(show: Boolean) = this

        fun show(context: Context, vararg configs: ViewArticleActivity.Config) {
            val url = Zendesk.INSTANCE.url ?: return
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    companion object {
        fun builder() = Builder()
    }
}
