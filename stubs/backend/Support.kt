// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: support tickets and their notes, bug reports and feature requests, and
// the user's notifications. The help desk (Zendesk) and push delivery are not rebuilt.
package backend

import com.google.gson.JsonArray

fun Router.support() {
    // Tickets can be sent without an account, as the app does when signed out.
    post("inkive/createticket", open = true) { r ->
        val body = r.json
        if (body.str("comment").isBlank() && body.str("subject").isBlank()) return@post error(400, "A ticket needs a subject or a comment")
        val ticket = store.tickets.add(body.deepCopy().apply { addProperty("user", r.user?.long("id")); add("notes", JsonArray()); addProperty("created_at", System.currentTimeMillis()) })
        created(obj("ticket_id" to ticket.str("id")))
    }
    post("inkive/addticketnote", open = true) { r ->
        val ticket = store.tickets[r.json.str("ticket_id").toLongOrNull()]?.takeIf { it.long("user") == (r.user?.long("id") ?: 0L) }
            ?: return@post error(404, "No such ticket")
        ticket.getAsJsonArray("notes").add(r.json.str("note"))
        ok(obj("success" to true))
    }
    post("newadmin/bugtracker", open = true) { r ->
        if (r.form["debug_log"].isNullOrBlank()) return@post error(400, "A report needs its debug log")
        store.feedback.add(obj("user" to r.user?.long("id"), "type" to r.form["type"], "subject" to r.form["subject"],
            "debug_log" to r.form["debug_log"], "created_at" to System.currentTimeMillis()))
        ok(obj("success" to true))
    }

    get("notifications") { r ->
        ok(obj("notifications" to array(store.notifications.filter { it.long("user") == r.userId }.reversed().map { n -> n.deepCopy().apply { remove("user") } })))
    }
}

/** Tells the user that work the service did for them is done, as a notification they can list. */
fun Store.notify(userId: Long, type: String, status: String, url: String) {
    notifications.add(obj("user" to userId, "type" to type, "status" to status, "url" to url, "created_at" to System.currentTimeMillis()))
}
