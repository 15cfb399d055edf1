// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: payments. Google Play and Stripe can't be asked here whether anything
// was paid, so nothing ever is: every store receipt is refused and every card declined. Credits the
// user holds pay for stock licences, and are taken from the user for them; a free stock item's
// licence costs nothing and is granted.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The discount codes on offer, by code: what the app shows of them and the token it pays with. */
val DISCOUNT_CODES = mapOf("FRIENDS" to obj("token" to "disc_friends", "name" to "Friends of Dorderio", "description" to "Your first month is free", "free_months" to 1))

/** The stock collections whose licences cost one credit each, as the config tells the app. */
val CREDIT_COLLECTIONS = listOf("standard")

fun Router.payments() {
    // The receipt is kept, and refused: no payment stands behind it.
    post("payment/gateway/google/process") { r ->
        store.requests.add(obj("kind" to "google_receipt", "user" to r.userId, "product_id" to r.json.str("product_id"),
            "order_id" to r.json.str("order_id"), "status" to "refused"))
        error(402, "Google Play has no payment for this receipt")
    }

    // Cards are never kept, since none was ever charged.
    get("payment/gateway/stripe/{kind}/customer/info") { ok(obj("cards" to JsonArray(), "default_source" to null)) }

    get("api/affiliation/fundingsource/subscriptiondiscounttokens/{code}") { r ->
        DISCOUNT_CODES[r["code"].uppercase()]?.let { ok(it) } ?: error(404, "No such discount code")
    }

    post("payment/gateway/stripe/process") { r ->
        val body = r.json
        val user = r.user!!
        val items = body.get("items").objects()
        val code = body.str("discount_code")
        // The licence of one item, with its resource: what the app is given for the licences it obtains.
        // Its data's type is the media's kind: 1 an image, 2 a vector.
        fun licence(id: String, type: String, source: String, media: Int = 1): JsonObject {
            val licence = store.requests.add(obj("kind" to "licence", "user" to r.userId, "licence_id" to id, "resources" to listOf(obj("id" to store.nextId(),
                "type" to type, "data" to obj("name" to id, "type" to media, "source" to source)))))
            return licence.getAsJsonArray("resources")[0].asJsonObject.deepCopy().apply { add("licence", licenceJson(licence)) }
        }
        // A free stock item, sent as itself (its one-off id), has nothing to pay for.
        val free = STOCK.firstOrNull { "${it.provider}-${it.id}" == body.str("one_off") && it.model == "free" }
        when {
            free != null -> ok(obj("info" to array(listOf(if (free.type == "vector") licence(body.str("one_off"), "icon", "https://static.assets.example/stock/${free.id}.svg", 2)
                else licence(body.str("one_off"), "image", "https://static.assets.example/stock/${free.id}.png")))))
            code.isNotEmpty() && DISCOUNT_CODES.none { (key, offer) -> code.equals(key, true) || code == offer.str("token") } -> error(400, "Invalid discount code")
            body.has("source") -> {
                store.requests.add(obj("kind" to "card_payment", "user" to r.userId, "plan" to body.str("plan"), "product" to body.str("product"),
                    "discount_code" to code, "licences" to items.size, "order" to body.str("order"), "status" to "declined"))
                error(400, "Your card was declined.")
            }
            !body.bool("use_credits") || items.isEmpty() -> error(400, "Nothing to pay for")
            items.any { it.has("price_code") || it.str("collection") !in CREDIT_COLLECTIONS } -> error(400, "These licences are not sold for credits")
            user.long("credit") < items.size -> error(400, "Not enough credits")
            else -> {
                user.addProperty("credit", user.long("credit") - items.size)
                ok(obj("info" to array(items.map { item ->
                    val id = item.str("one_off").ifEmpty { item.str("media_id") }
                    licence(id, "image", item.str("url").ifEmpty { "https://static.assets.example/stock/$id.jpg" })
                })))
            }
        }
    }
}

/** The stock licences [userId] holds, each with its resources. */
fun Store.licencesOf(userId: Long): List<JsonObject> =
    requests.filter { it.str("kind") == "licence" && it.long("user") == userId }.map { licenceJson(it).apply { add("resources", it.get("resources").deepCopy()) } }

private fun licenceJson(licence: JsonObject) = obj("licence_id" to licence.str("licence_id"), "licence_type" to "standard")
