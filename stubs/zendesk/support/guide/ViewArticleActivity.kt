// Stand-in for the Zendesk Support SDK's article screen (zendesk.support.guide), not the SDK
// itself: articles open in the browser with the help center, so its settings are not used.
package zendesk.support.guide

class ViewArticleActivity {
    class Config

    class Builder {
        fun withContactUsButtonVisible(visible: Boolean) = this

        fun config() = Config()
    }

    companion object {
        fun builder() = Builder()
    }
}
