// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file holds its in-memory data.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

/** Rows of one kind, each a JSON object with a numeric "id" given on insertion. */
class Table(private var next: Long = 1L) {
    /** By id, so in the order of insertion; a test may read them while the server adds to them. */
    val rows = ConcurrentSkipListMap<Long, JsonObject>()

    fun add(row: JsonObject): JsonObject = row.also { it.addProperty("id", next); rows[next++] = it }

    operator fun get(id: Long?): JsonObject? = id?.let { rows[it] }

    fun remove(id: Long) = rows.remove(id)

    fun filter(predicate: (JsonObject) -> Boolean) = rows.values.filter(predicate)
}

class StoredFile(val bytes: ByteArray, val type: String, val url: String, val owner: Long?)

class Store {
    val users = Table()
    val sessions = ConcurrentHashMap<String, Long>()
    val companies = Table()
    val memberships = Table()
    val designs = Table()
    val versions = Table()
    val folders = Table()
    val templates = Table(1000L)
    val assets = Table()
    val posts = Table()
    /** Accounts on the social networks, which their APIs answer from; the codes their sign-in handed out. */
    val socialAccounts = Table()
    val socialCodes = HashMap<String, Long>()
    val addresses = Table()
    val printOrders = Table()
    val photos = Table()
    val follows = Table()
    val tickets = Table()
    val feedback = Table()
    val notifications = Table()
    val requests = Table()
    /** The publisher's other apps, which the more-apps screen lists (apps/ads_android.json). */
    val apps = Table()
    val files = ConcurrentHashMap<String, StoredFile>()
    val startedAt = System.currentTimeMillis()

    /**
     * The status page of the static host: status 200 while the service is up. A run sets another
     * status (such as 503) with its timestamp and message, and the API answers with that status.
     */
    var statusPage = obj("status" to 200, "timestamp" to startedAt / 1000)

    /** The actions each user has been granted credit for (Incentives.kt). */
    val rewardedActions = HashMap<Long, MutableSet<String>>()
    private var lastId = 0L

    /** The key that signs upload policies; the app reads its public part, s3_key, from the config. */
    val uploadSecret = token()

    init {
        companies.add(obj("name" to "Dorderio", "domain" to "dorderio", "logo" to null, "subscription_plan" to null))
        seedTemplates(this)
    }

    /** The signed-in user: token and hash from the Cookie header, or Basic credentials. */
    fun userFor(request: Request): JsonObject? {
        val cookies = request.headers["cookie"].orEmpty().split(';').associate { it.trim().substringBefore('=') to it.trim().substringAfter('=', "") }
        var token = cookies["user_token"].orEmpty()
        var hash = cookies["user_hash"].orEmpty()
        request.headers["authorization"]?.takeIf { it.startsWith("Basic ") }?.let {
            val pair = String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim()))
            token = pair.substringBefore(':')
            hash = pair.substringAfter(':', "")
        }
        val user = users[sessions[token]] ?: return null
        return user.takeIf { it.str("hash") == hash }
    }

    fun userByEmail(email: String?) = users.filter { it.str("email").equals(email, ignoreCase = true) }.firstOrNull()

    /** A company by numeric id or by its domain key, such as "dorderio" for company 1. */
    fun company(key: String): JsonObject? = key.toLongOrNull()?.let { companies[it] } ?: companies.filter { it.str("domain") == key }.firstOrNull()

    fun membership(companyId: Long, userId: Long) = memberships.filter { it.long("company") == companyId && it.long("user") == userId }.firstOrNull()

    /** The company the path names, if the user belongs to it; everyone belongs to company 1. */
    fun memberCompany(request: Request, key: String = request["c"]): JsonObject? =
        company(key)?.takeIf { it.long("id") == 1L || membership(it.long("id"), request.userId) != null }

    fun design(key: String): JsonObject? = key.toLongOrNull()?.let { designs[it] } ?: designs.filter { it.str("encoded_id") == key }.firstOrNull()

    /** Whether [userId] may change the design: its creator, a member of its workspace, or a collaborator. */
    fun canEdit(design: JsonObject, userId: Long): Boolean =
        design.long("created_by_id") == userId ||
            (design.long("company") != 1L && membership(design.long("company"), userId) != null) ||
            design.getAsJsonArray("permissions").any { it.asJsonObject.long("user") == userId }

    fun canView(design: JsonObject, userId: Long) = design.bool("is_public") || canEdit(design, userId)

    /** A fresh id for pages and other parts that live inside a row. */
    fun nextId(): Long = ++lastId
}

fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

fun JsonObject.long(key: String): Long = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toLong() ?: 0L

fun JsonObject.bool(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asString.let { it == "true" || it == "1" }

fun JsonElement?.objects(): List<JsonObject> = (this as? JsonArray)?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

fun token(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

fun md5(text: String): String = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * The form a password is kept and compared in: the app sends a hex digest of it, which is kept as
 * it is; a plain password is kept as its MD5 hex digest, the one the app sends.
 */
fun canonicalPassword(password: String): String =
    if (password.matches(Regex("[0-9a-f]{32}"))) password else md5(password)
