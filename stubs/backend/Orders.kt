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

    // The order's project names the design and the pages to print.
    post("business/print-order") { r ->
        val project = r.json.getAsJsonObject("project") ?: JsonObject()
        store.design(project.str("encoded_id"))?.takeIf { store.canEdit(it, r.userId) } ?: return@post error(400, "No such design")
        addressIdError(r)?.let { return@post it }
        val order = store.printOrders.add(r.json.deepCopy().apply { remove("id"); addProperty("user", r.userId) })
        order.addProperty("id", order.long("id").toString())
        created(view(order))
    }
    get("business/print-order/{id}") { r -> ownOrder(r)?.let { ok(view(it)) } ?: error(404, "No such order") }
    put("business/print-order/{id}") { r ->
        val order = ownOrder(r) ?: return@put error(404, "No such order")
        addressIdError(r)?.let { return@put it }
        r.json.entrySet().filter { it.key !in listOf("id", "user", "project") }.forEach { (k, v) -> order.add(k, v) }
        r.json.getAsJsonObject("project")?.get("pages")?.let { order.getAsJsonObject("project").add("pages", it) }
        ok(view(order))
    }
}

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
