// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: the actions that earn credits (setting up the account, validating the
// e-mail address) and the credit each grants, once, when the user has done it.
package backend

import com.google.gson.JsonObject

/** An action that earns [credits] once, done when [done] holds for the user. */
private class Action(val key: String, val credits: Int, val done: (JsonObject) -> Boolean)

private fun JsonObject.hasDetail(vararg types: String) = get("details").objects().any { it.str("type") in types }

private val ACTIONS = listOf(
    Action("welcome", 5) { it.hasDetail("dorderio_general_use") },
    Action("some_user_details", 5) { it.hasDetail("dorderio_general_use") },
    Action("all_user_details", 10) { it.hasDetail("dorderio_specific_use", "company_size") },
    Action("email_validation", 5) { it.bool("validated") })

/** Adds to [user]'s credit what each action done and not yet rewarded earns. */
fun Store.rewardActions(user: JsonObject) {
    val rewarded = rewardedActions.getOrPut(user.long("id")) { HashSet() }
    ACTIONS.filter { it.key !in rewarded && it.done(user) }.forEach {
        rewarded += it.key
        user.addProperty("credit", user.long("credit") + it.credits)
    }
}

fun Router.incentives() {
    // Each action with its credits, and the count of rewards still open for it (1 or 0).
    get("business/users/me/actions") { r ->
        store.rewardActions(r.user!!)
        val rewarded = store.rewardedActions[r.userId].orEmpty()
        ok(array(ACTIONS.map { obj("key" to it.key, "credits" to it.credits, "count" to if (it.key in rewarded) 0 else 1, "completed" to if (it.key in rewarded) 1 else 0) }))
    }
}
