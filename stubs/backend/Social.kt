// A local replacement of the social networks' APIs that the app calls (Pinterest, LinkedIn,
// Instagram, the Facebook Graph API), for running and testing the app here; it is not the real
// service. They answer from the accounts the store holds (store.socialAccounts: "network", the
// account's "username", "first_name", "last_name", "picture", and its Pinterest "boards", LinkedIn
// "companies", Instagram "media" or Facebook "albums" and "pages"), and each account is reached
// with its "access_token".
// Signing in to a network is a plain stand-in: its authorization page signs in as the held account
// of that network that the "login" parameter names (else the first one) and sends the browser back
// to the app with a code, which the app's backend then exchanges for the account.
package backend

import com.google.gson.JsonObject
import java.net.URLEncoder

fun Router.socialNetworks() {
    // The authorization pages of Pinterest, LinkedIn and Instagram.
    for (path in listOf("oauth", "oauth/v2/authorization", "oauth/authorize")) get(path, open = true) { r ->
        val network = r.host.split('.').dropLast(1).lastOrNull().orEmpty()
        val account = store.socialAccounts.filter { it.str("network") == network && (r.q("login") ?: it.str("login")) == it.str("login") }
            .firstOrNull() ?: return@get error(404, "No $network account to sign in with")
        val code = token().also { store.socialCodes[it] = account.long("id") }
        val back = r.q("redirect_uri").orEmpty()
        Reply(302, headers = mapOf("Location" to back + (if ('?' in back) "&" else "?") + "code=$code&state=" + URLEncoder.encode(r.q("state").orEmpty(), "UTF-8")))
    }

    // The app's backend takes the code of a network's sign-in: the account is now the user's.
    get("schedulepost/{network}") { r ->
        val account = exchange(r.q("code"), r["network"]) ?: return@get error(400, "The code is not valid")
        account.addProperty("user", r.userId)
        ok(obj("success" to true))
    }

    // The network account the user connected last, as the network describes it.
    get("schedulepost/fetchsocialdata/{network}") { r ->
        val account = store.socialAccounts.filter { it.long("user") == r.userId && it.str("network") == r["network"] }.maxByOrNull { it.long("connected_at") }
            ?: return@get error(404, "No ${r["network"]} account is connected")
        fun localized(name: String) = obj("localized" to mapOf("en_US" to name), "preferredLocale" to mapOf("language" to "en", "country" to "US"))
        ok(if (r["network"] == "linkedin") obj("access_token" to obj("token" to account.str("access_token"), "expiresAt" to account.long("expires_at") / 1000),
            "people" to obj("id" to account.str("id"), "firstName" to localized(account.str("first_name")), "lastName" to localized(account.str("last_name")),
                "pictureUrl" to account.str("picture")),
            "companies" to obj("values" to account.get("companies").objects().map { obj("id" to it.str("id"), "name" to it.str("name"), "squareLogoUrl" to it.str("logo")) }))
        else obj("access_token" to account.str("access_token"), "id" to account.str("id"), "image" to account.str("picture"), "username" to account.str("username"),
            "first_name" to account.str("first_name"), "last_name" to account.str("last_name")))
    }

    // Pinterest: the account's boards, found by name, and a new board.
    get("v1/me/boards", open = true) { r -> boards(r, "") }
    get("v1/me/search/boards", open = true) { r -> boards(r, r.q("query").orEmpty()) }
    post("v1/boards", open = true) { r ->
        val account = holder(r, "pinterest") ?: return@post error(401, "Authorization failed")
        val name = r.field("name").orEmpty().ifEmpty { return@post error(400, "A board needs a name") }
        val board = obj("id" to store.nextId().toString(), "name" to name)
        (account.getAsJsonArray("boards") ?: com.google.gson.JsonArray().also { account.add("boards", it) }).add(board)
        created(obj("data" to board))
    }

    // Instagram: the code of its sign-in for the account's token, and the account's photos.
    post("oauth/access_token", open = true) { r ->
        val account = exchange(r.field("code"), "instagram") ?: return@post reply(400, obj("error_type" to "OAuthException", "error_message" to "Invalid code"))
        ok(obj("access_token" to account.str("access_token"), "user" to obj("id" to account.str("id"), "username" to account.str("username"),
            "full_name" to listOf(account.str("first_name"), account.str("last_name")).joinToString(" ").trim(), "profile_picture" to account.str("picture"))))
    }
    get("v1/users/self/media/recent", open = true) { r ->
        val account = holder(r, "instagram") ?: return@get reply(400, obj("meta" to obj("code" to 400, "error_type" to "OAuthAccessTokenException")))
        fun image(m: JsonObject, url: String, scale: Int) = obj("url" to m.str(url), "width" to m.long("width") / scale, "height" to m.long("height") / scale)
        ok(obj("meta" to obj("code" to 200), "pagination" to JsonObject(), "data" to account.get("media").objects().map { m ->
            obj("id" to m.str("id"), "created_time" to m.long("created_time"), "images" to obj("thumbnail" to image(m, "thumb", 8), "standard_resolution" to image(m, "url", 1)))
        }))
    }

    // The Facebook Graph API: the account's albums, an album's photos, the pages it manages.
    get("me/albums", open = true) { r ->
        val account = holder(r, "facebook") ?: return@get graphError()
        ok(obj("data" to account.get("albums").objects().map { obj("id" to it.str("id"), "name" to it.str("name"), "cover_photo" to obj("picture" to it.str("cover"))) }))
    }
    get("{album}/photos", open = true) { r ->
        val album = holder(r, "facebook")?.get("albums").objects().firstOrNull { it.str("id") == r["album"] } ?: return@get graphError()
        ok(obj("data" to album.get("photos").objects().map { p ->
            obj("id" to p.str("id"), "name" to p.str("name"), "created_time" to p.str("created_time"),
                "images" to listOf(obj("source" to p.str("source"), "width" to p.long("width"), "height" to p.long("height"))))
        }))
    }
    get("me/accounts", open = true) { r ->
        val account = holder(r, "facebook") ?: return@get graphError()
        ok(obj("data" to account.get("pages").objects().map { obj("id" to it.str("id"), "name" to it.str("name"), "access_token" to it.str("access_token"),
            "picture" to obj("data" to obj("url" to it.str("picture")))) }))
    }
}

/** The held account of [network] that a sign-in's [code] was handed out for, with a new token. */
private fun Router.exchange(code: String?, network: String): JsonObject? =
    store.socialAccounts[store.socialCodes.remove(code)]?.takeIf { it.str("network") == network }?.apply {
        addProperty("access_token", token()); addProperty("connected_at", System.currentTimeMillis())
        addProperty("expires_at", System.currentTimeMillis() + 60L * 24 * 3600 * 1000)
    }

/** The account of [network] that the request's access token is for. */
private fun Router.holder(r: Request, network: String): JsonObject? = (r.q("access_token") ?: r.field("access_token"))?.let { token ->
    store.socialAccounts.filter { it.str("network") == network && it.str("access_token") == token }.firstOrNull()
}

private fun Router.boards(r: Request, query: String): Reply {
    val account = holder(r, "pinterest") ?: return error(401, "Authorization failed")
    return ok(obj("data" to account.get("boards").objects().filter { it.str("name").contains(query, true) }, "page" to JsonObject()))
}

private fun graphError() = reply(400, obj("error" to obj("message" to "Invalid OAuth access token.", "type" to "OAuthException", "code" to 190)))
