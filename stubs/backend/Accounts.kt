// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: sign-in, registration, the user, workspaces and their members, batch.
// Google and Facebook sign-in (taken as given), e-mail delivery and payment profiles are not rebuilt.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URI

fun Router.accounts() {
    post("business/users/login", open = true) { r ->
        val body = r.json
        // Google and Facebook sign-in is a plain stand-in: the provider's account id is taken as given.
        val provider = (body.str("provider") + body.str("auth_type")).takeIf { it.isNotEmpty() && it != "email" }
        val user = if (provider == null) store.userByEmail(body.str("email"))
            else store.users.filter { body.str("id").isNotEmpty() && it.str("${provider}_id") == body.str("id") }.firstOrNull()
        when {
            user == null -> error(404, "No account with this ${provider ?: "email"}")
            provider == null && user.str("password") != canonicalPassword(body.str("password")) -> error(401, "Wrong email or password")
            user.bool("deactivated") && r.q("reactivate_account") != "true" -> error(423, "This account is deactivated")
            user.bool("deactivated") -> reply(202, store.session(user.apply { addProperty("deactivated", false) }))
            else -> ok(store.session(user))
        }
    }

    post("business/users", open = true) { r ->
        val body = r.json
        val email = body.str("email").trim()
        val provider = body.str("provider").takeIf { it.isNotEmpty() && it != "email" }
        when {
            email.isEmpty() || !email.contains('@') || body.str(if (provider == null) "password" else "id").isEmpty() -> error(400, "Email and password are required")
            store.userByEmail(email) != null -> error(409, "An account with this email exists")
            else -> {
                val user = store.users.add(obj("email" to email, "first_name" to body.str("first_name"), "last_name" to body.str("last_name"),
                    "password" to canonicalPassword(body.str("password")), "hash" to token(), "validated" to false, "roles" to listOf("ROLE_USER"),
                    "credit" to 0, "created_at" to System.currentTimeMillis(), "details" to JsonArray()))
                provider?.let { user.addProperty("${it}_id", body.str("id")); user.addProperty("validated", true) }
                setDetails(user, mapOf("first_name" to user.str("first_name"), "last_name" to user.str("last_name"), "email" to email,
                    "language_code" to body.str("language"), "country_code" to body.str("country")).filterValues { it.isNotEmpty() })
                store.memberships.add(membershipOf(1, user, "member"))
                // Invitations sent to this address before it was registered now belong to the user.
                store.memberships.filter { it.str("email").equals(email, true) && !it.has("user") }.forEach {
                    it.addProperty("user", user.long("id")); it.addProperty("status", 1)
                }
                created(store.session(user).apply { addProperty("new", true) })
            }
        }
    }

    post("resetpassword", open = true) { r ->
        val user = store.userByEmail(r.field("emailAddress"))
        if (user == null) ok(obj("type" to "error", "message" to "No account with this email"))
        else {
            store.requests.add(obj("kind" to "password_reset", "user" to user.long("id"), "token" to token(), "created_at" to System.currentTimeMillis()))
            ok(obj("type" to "success"))
        }
    }

    get("business/users/me") { r -> ok(userJson(r.user!!)) }

    patch("business/users/me") { r ->
        val user = r.user!!
        val body = r.json
        val email = body.str("email")
        when {
            body.has("password") && user.str("password") != canonicalPassword(body.str("current_password")) -> error(401, "The current password is wrong")
            email.isNotEmpty() && store.userByEmail(email)?.let { it !== user } == true -> error(409, "An account with this email exists")
            else -> {
                if (body.has("password")) user.addProperty("password", canonicalPassword(body.str("password")))
                if (email.isNotEmpty() && !email.equals(user.str("email"), true)) { user.addProperty("email", email); user.addProperty("validated", false) }
                if (body.has("full_name")) body.str("full_name").trim().let {
                    user.addProperty("first_name", it.substringBefore(' ')); user.addProperty("last_name", it.substringAfter(' ', ""))
                }
                if (body.has("profile_picture")) user.addProperty("profile_picture", body.str("profile_picture"))
                setDetails(user, body.get("details").objects().associate { it.str("type") to it.str("content") })
                store.rewardActions(user)
                ok(userJson(user))
            }
        }
    }

    get("business/users/me/credit") { r -> ok(obj("credit" to r.user!!.long("credit"))) }

    // Sending the validation e-mail needs a mail service; the request is kept.
    post("business/users/me/validation") { r ->
        store.requests.add(obj("kind" to "validation", "user" to r.userId, "email" to (r.json.str("email").ifEmpty { r.user!!.str("email") })))
        ok(obj("success" to true))
    }

    // The user's workspaces; the user's own account (company 1) is none of them.
    get("brand/companies") { r ->
        ok(array(store.companies.filter { it.long("id") != 1L && store.membership(it.long("id"), r.userId) != null }))
    }

    post("brand/companies") { r ->
        val user = r.user!!
        val company = store.companies.add(obj("name" to r.json.str("name").ifEmpty { "${user.str("first_name")} workspace".trim() },
            "logo" to null, "subscription_plan" to null, "parent_companies" to r.json.get("parent_companies")))
        company.addProperty("domain", "workspace-${company.long("id")}")
        store.memberships.add(membershipOf(company.long("id"), user, "admin"))
        created(company)
    }

    get("brand/companies/{c}") { r -> store.memberCompany(r)?.let { ok(it) } ?: error(404, "No such workspace") }

    get("brand/companies/{c}/memberships") { r ->
        val company = store.memberCompany(r) ?: return@get error(404, "No such workspace")
        ok(array(store.memberships.filter { it.long("company") == company.long("id") }.map { memberJson(it) }))
    }

    get("brand/companies/{c}/memberships/me") { r ->
        val company = store.memberCompany(r) ?: return@get error(404, "No such workspace")
        ok(memberJson(store.membership(company.long("id"), r.userId)!!))
    }

    get("brand/companies/{c}/memberpermissions/me") { r ->
        val company = store.memberCompany(r) ?: return@get error(404, "No such workspace")
        val member = store.membership(company.long("id"), r.userId)!!
        ok(obj("permissions" to member.get("permissions"), "contact_settings" to mapOf("token" to ""), "user" to userJson(r.user!!)))
    }

    // Adds a registered user by email at once; an unregistered address stays an invitation
    // until that address registers.
    post("brand/companies/{c}/memberships") { r ->
        val company = store.memberCompany(r) ?: return@post error(404, "No such workspace")
        val companyId = company.long("id")
        if (!store.membership(companyId, r.userId)!!.getAsJsonObject("permissions").bool("members_manage")) return@post error(403, "Only admins add members")
        val email = r.json.str("email").trim()
        if (store.memberships.filter { it.long("company") == companyId }.any { it.str("email").equals(email, true) }) return@post error(409, "Already a member")
        val invited = store.userByEmail(email)
        val member = store.memberships.add(if (invited != null) membershipOf(companyId, invited, r.json.str("role").ifEmpty { "member" })
            else obj("company" to companyId, "email" to email, "status" to 0, "role" to "member", "paper_measure_unit" to "auto", "permissions" to permissionsOf("member")))
        member.addProperty("invite_link", "https://editor.example/invite/${token()}")
        created(memberJson(member))
    }

    put("brand/companies/{c}/memberships/{m}") { r ->
        val company = store.memberCompany(r) ?: return@put error(404, "No such workspace")
        val member = store.memberships[r["m"].toLongOrNull()]?.takeIf { it.long("company") == company.long("id") } ?: return@put error(404, "No such member")
        val mine = store.membership(company.long("id"), r.userId)!!
        if (member !== mine && !mine.getAsJsonObject("permissions").bool("members_manage")) return@put error(403, "Only admins change members")
        r.json.str("paper_measure_unit").takeIf { it.isNotEmpty() }?.let { member.addProperty("paper_measure_unit", it) }
        if (mine.getAsJsonObject("permissions").bool("members_manage") && r.json.has("role")) {
            member.addProperty("role", r.json.str("role")); member.add("permissions", permissionsOf(r.json.str("role")))
        }
        ok(memberJson(member))
    }

    delete("brand/companies/{c}/memberships/{m}") { r ->
        val company = store.memberCompany(r) ?: return@delete error(404, "No such workspace")
        val member = store.memberships[r["m"].toLongOrNull()]?.takeIf { it.long("company") == company.long("id") } ?: return@delete error(404, "No such member")
        val mine = store.membership(company.long("id"), r.userId)!!
        if (member !== mine && !mine.getAsJsonObject("permissions").bool("members_manage")) return@delete error(403, "Only admins remove members")
        store.memberships.remove(member.long("id"))
        noContent()
    }

    // Each part runs as its own request, with the headers it carries; the answer lists every
    // part's status and body, in order.
    post("business/batch", open = true) { r ->
        val results = (parseJson(String(r.body, Charsets.UTF_8)) as? JsonArray).objects().map { part ->
            val url = URI(part.str("url"))
            val headers = part.getAsJsonObject("headers")?.entrySet()?.associate { (k, v) -> k.lowercase() to v.asString }.orEmpty() +
                ("x-original-host" to (url.host ?: r.host))
            val answer = dispatch(Request(part.str("method").uppercase(), url.rawPath ?: "", url.rawQuery, url.host ?: r.host, headers,
                part.str("body").toByteArray()))
            obj("id" to part.get("id"), "status" to answer.status, "body" to String(answer.body, Charsets.UTF_8))
        }
        reply(207, array(results))
    }

    // A plan held here (bought elsewhere) is cancelled: the plans end, and the cancellation is kept.
    delete("payment/profiles/me") { r ->
        val user = r.user!!
        if (user.getAsJsonObject("plans_expiration")?.size() ?: 0 == 0) error(404, "No payment profile")
        else {
            store.requests.add(obj("kind" to "cancellation", "user" to r.userId, "plans" to user.remove("plans_expiration"), "created_at" to System.currentTimeMillis()))
            noContent()
        }
    }
}

/** A new session for [user]: the user as the login answer gives it, with token and hash. */
fun Store.session(user: JsonObject): JsonObject {
    val token = token()
    sessions[token] = user.long("id")
    return userJson(user).apply { addProperty("token", token); addProperty("hash", user.str("hash")) }
}

fun userJson(user: JsonObject): JsonObject = user.deepCopy().apply {
    remove("password"); remove("hash"); remove("credit")
    if (!has("details")) add("details", JsonArray())
    if (!has("validated")) addProperty("validated", false)
    addProperty("user_id", user.long("id"))
    addProperty("nickname", listOf(user.str("first_name"), user.str("last_name")).filter { it.isNotEmpty() }.joinToString(" "))
    add("plans_expiration", user.get("plans_expiration") ?: JsonObject())
    add("flavours", JsonArray())
    addProperty("email_token", "")
}

/** Replaces the user's details of each type given; an empty content removes that type. */
fun setDetails(user: JsonObject, values: Map<String, String>) {
    val kept = user.get("details").objects().filter { it.str("type") !in values }
    user.add("details", array(kept + values.filterValues { it.isNotEmpty() }.map { (type, content) -> obj("type" to type, "content" to content) }))
    values["first_name"]?.let { user.addProperty("first_name", it) }
    values["last_name"]?.let { user.addProperty("last_name", it) }
}

fun permissionsOf(role: String) = obj("assets_manage" to (role == "admin"), "members_manage" to (role == "admin"), "designs_edit" to true, "function_print_file" to true)

fun membershipOf(companyId: Long, user: JsonObject, role: String) = obj("company" to companyId, "user" to user.long("id"), "email" to user.str("email"),
    "status" to 1, "role" to role, "paper_measure_unit" to "auto", "permissions" to permissionsOf(role))

/** A membership as the app reads it: the registered user under "user", the address among "details". */
fun Router.memberJson(member: JsonObject): JsonObject = member.deepCopy().apply {
    remove("user"); remove("email")
    store.users[member.long("user").takeIf { it != 0L }]?.let {
        add("user", obj("id" to it.long("id"), "nickname" to userJson(it).str("nickname"), "profile_picture" to it.str("profile_picture").ifEmpty { null }))
    }
    add("details", array(listOf(obj("type" to "email", "content" to member.str("email")))))
}
