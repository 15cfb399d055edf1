// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: postal addresses and print orders. Printing, shipping quotes and the
// Stripe payment of an order are not rebuilt.
package backend

import com.google.gson.JsonObject

fun Router.orders() {
    get("business/address") { r -> ok(array(store.addresses.filter { it.long("user") == r.userId }.map { view(it) })) }
    post("business/address") { r ->
        addressError(r.json)?.let { return@post it }
        created(view(store.addresses.add(r.json.deepCopy().apply { remove("id"); addProperty("user", r.userId) })))
    }
    put("business/address/{id}") { r ->
        val address = ownAddress(r) ?: return@put error(404, "No such address")
        addressError(r.json)?.let { return@put it }
        r.json.entrySet().filter { it.key !in listOf("id", "user") }.forEach { (k, v) -> address.add(k, v) }
        ok(view(address))
    }
    delete("business/address/{id}") { r ->
        store.addresses.remove((ownAddress(r) ?: return@delete error(404, "No such address")).long("id"))
        noContent()
    }

    // The address suggestions of the HERE geocoder (its autocomplete 6.2), which the app asks while an address is typed.
    get("6.2/suggest.json", open = true) { r ->
        val words = r.q("query").orEmpty().lowercase().split(' ', ',').filter { it.isNotBlank() }
        ok(obj("suggestions" to KNOWN_ADDRESSES.filter { address -> r.q("country").let { it == null || it == address["country"] } && words.all { addressLabel(address).lowercase().contains(it) } }
            .map { obj("locationId" to "here-" + KNOWN_ADDRESSES.indexOf(it), "label" to addressLabel(it), "address" to it) }))
    }

    // The order's project names the design and the pages to print.
    post("business/print-order") { r ->
        val project = r.json.getAsJsonObject("project") ?: JsonObject()
        store.design(project.str("encoded_id"))?.takeIf { store.canEdit(it, r.userId) } ?: return@post error(400, "No such design")
        addressIdError(r)?.let { return@post it }
        val order = store.printOrders.add(r.json.deepCopy().apply { remove("id"); addProperty("user", r.userId) })
        order.addProperty("id", order.long("id").toString())
        created(view(priced(order)))
    }
    get("business/print-order/{id}") { r -> ownOrder(r)?.let { ok(view(it)) } ?: error(404, "No such order") }
    put("business/print-order/{id}") { r ->
        val order = ownOrder(r) ?: return@put error(404, "No such order")
        addressIdError(r)?.let { return@put it }
        r.json.entrySet().filter { it.key !in listOf("id", "user", "project") }.forEach { (k, v) -> order.add(k, v) }
        r.json.getAsJsonObject("project")?.get("pages")?.let { order.getAsJsonObject("project").add("pages", it) }
        ok(view(priced(order)))
    }
}

/** The print options the app offers (config print.options), the copy counts per paper size (print.limits) and the prices. */
val PRINT_OPTIONS = mapOf("paper_size" to listOf("a4", "a5", "a6"), "paper_type" to listOf("standard", "recycled"),
    "coating_type" to listOf("matt", "gloss"), "side_type" to listOf("single_sided", "double_sided"))
val PRINT_COPIES = mapOf("a4" to listOf(10, 25, 50, 100, 250), "a5" to listOf(10, 25, 50, 100, 250, 500), "a6" to listOf(25, 50, 100, 250, 500, 1000))
private val COPY_PRICES = mapOf("a4" to 0.60, "a5" to 0.40, "a6" to 0.25)
private val SHIPPING = listOf(obj("id" to 1, "uid" to "standard", "name" to "Standard", "price" to 4.5, "min_days" to 3, "max_days" to 5, "service_type" to "STANDARD"),
    obj("id" to 2, "uid" to "express", "name" to "Express", "price" to 12.0, "min_days" to 1, "max_days" to 2, "service_type" to "EXPRESS"))

/**
 * Gives [order] its options (the copy counts of its paper size, and the shipping methods once it
 * has a recipient address) and, when every choice is made and the copies are allowed, its quote:
 * a price a copy by paper size (double sided and gloss cost more) and the cheapest shipping.
 */
private fun priced(order: JsonObject): JsonObject {
    val copies = PRINT_COPIES[order.str("size")]
    val shipping = if (order.long("recipient_address") != 0L) SHIPPING else emptyList()
    order.add("options", obj("copies" to copies, "shipping" to shipping))
    order.remove("quote")
    val count = order.long("copies").toInt()
    if (copies == null || count !in copies.first()..copies.last() || listOf("country", "paper_type", "coating_type", "side_type").any { order.str(it).isBlank() })
        return order
    val each = COPY_PRICES.getValue(order.str("size")) * (if (order.str("side_type") == "double_sided") 1.5 else 1.0) * (if (order.str("coating_type") == "gloss") 1.2 else 1.0)
    order.add("quote", obj("promise_uid" to "quote-${order.str("id")}-$count", "currency" to "eur", "product_price" to Math.round(each * count * 100) / 100.0,
        "shipping_price" to (shipping.minOfOrNull { it.get("price").asDouble } ?: SHIPPING.first().get("price").asDouble)))
    return order
}

/** The postal addresses the geocoder stand-in knows, in its fields (country as ISO 3166 alpha-3). */
private val KNOWN_ADDRESSES = listOf(
    mapOf("street" to "Hauptstr. 5", "postalCode" to "10115", "city" to "Berlin", "country" to "DEU"),
    mapOf("street" to "Hauptstr. 12", "postalCode" to "80331", "city" to "München", "country" to "DEU"),
    mapOf("street" to "Marienplatz 1", "postalCode" to "80331", "city" to "München", "country" to "DEU"),
    mapOf("street" to "10 Downing St", "postalCode" to "SW1A 2AA", "city" to "London", "country" to "GBR"),
    mapOf("street" to "350 5th Ave", "postalCode" to "10118", "city" to "New York", "state" to "NY", "country" to "USA"))

private fun addressLabel(address: Map<String, String>) = listOfNotNull(address["street"], "${address["postalCode"]} ${address["city"]}", address["state"], address["country"]).joinToString(", ")

/** An address needs a name, a street, a city and a country. */
private fun addressError(address: JsonObject): Reply? {
    val missing = listOf("first_name", "address_line1", "city", "country").filter { address.str(it).isBlank() }
    return if (missing.isEmpty()) null else error(400, "Missing: ${missing.joinToString()}")
}

/** An order's addresses must be the user's own. */
private fun Router.addressIdError(r: Request): Reply? =
    listOf("recipient_address", "billing_address").map { r.json.long(it) }.firstOrNull { it != 0L && store.addresses[it]?.long("user") != r.userId }
        ?.let { error(400, "No such address") }

private fun Router.ownAddress(r: Request) = store.addresses[r["id"].toLongOrNull()]?.takeIf { it.long("user") == r.userId }

private fun Router.ownOrder(r: Request) = store.printOrders[r["id"].toLongOrNull()]?.takeIf { it.long("user") == r.userId }

private fun view(row: JsonObject) = row.deepCopy().apply { remove("user") }
