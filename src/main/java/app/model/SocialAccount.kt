package app.model

import com.dorderio.app.utilities.App
import com.dorderio.core.util.toJsonString

/**
 * An account or page on a social network that posts are scheduled to, with what publishing needs:
 * the access token, its expiry (milliseconds, 0 when it does not expire) and the network's other
 * secret. isPage marks a Facebook page or a LinkedIn company page. toString gives "NETWORK id",
 * which is how scheduled posts name their target.
 */
data class SocialAccount(
    val app: App,
    val id: String,
    val name: String,
    val photoUrl: String? = null,
    val accessToken: String? = null,
    val expiresAt: Long = 0L,
    val secret: String? = null,
    val isPage: Boolean = false,
    val userId: String? = null
) {
    /** The form that names the app the network and the photo the picture. */
    constructor(network: App, id: String, name: String, picture: String?) : this(app = network, id = id, name = name, photoUrl = picture)

    /** The form the sign-in flows build: the network's name of the account, its photo and page flag. */
    constructor(id: String, name: String, imageUrl: String?, accessToken: String?, socialNetwork: App, additionalData: String? = null, tokenExpiry: Long = 0L, isCompany: Boolean = false) :
        this(app = socialNetwork, id = id, name = name, photoUrl = imageUrl, accessToken = accessToken, expiresAt = tokenExpiry, secret = additionalData, isPage = isCompany)

    val network get() = app

    val token get() = accessToken

    val networkLabel get() = app.title

    fun toJson() = toJsonString()

    override fun toString() = "${app.name} $id"

    companion object {
        /**
         * The longest text each network takes in a post.
         */
        @JvmField
        val characterLimits = listOf(
            App.TWITTER to 280,
            App.LINKEDIN to 3000,
            App.FACEBOOK to 63206,
            App.INSTAGRAM to 2200,
            App.PINTEREST to 500
        )
    }
}
