// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. It keeps all data in memory and answers the endpoints the app's jobs call.
package backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * The HTTP server. The app sends every request here, with the host it meant in the header
 * X-Original-Host. Requests are routed by path; the host tells where a site keeps its files, as
 * the static hosts do under "assets/".
 */
class LocalBackend private constructor(private val server: HttpServer, val store: Store) {

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    companion object {
        fun start(port: Int = 0): LocalBackend {
            val store = Store()
            val router = Router(store).apply { static(); incentives(); accounts(); designs(); brandKit(); scheduling(); orders(); files(); pdfEngine(); support(); payments(); socialNetworks(); editorAssets(); stock(); googleFonts(); placeholders() }
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.createContext("/") { exchange -> respond(exchange, router) }
            server.executor = Executors.newCachedThreadPool { Thread(it, "local-backend").apply { isDaemon = true } }
            server.start()
            return LocalBackend(server, store)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(args.firstOrNull()?.toInt() ?: 8089)
            println(backend.url)
            Thread.currentThread().join()
        }

        private fun respond(exchange: HttpExchange, router: Router) {
            val reply = try {
                val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
                val host = (headers["x-original-host"] ?: "").substringBefore(':')
                router.dispatch(Request(exchange.requestMethod, exchange.requestURI.rawPath, exchange.requestURI.rawQuery, host, headers, exchange.requestBody.readBytes()))
            } catch (t: Throwable) {
                error(500, t.toString())
            }
            exchange.responseHeaders.add("Content-Type", reply.type)
            // Each answer ends its connection, so the app never sends on a kept-alive connection
            // that the server has closed meanwhile ("unexpected end of stream").
            exchange.responseHeaders.add("Connection", "close")
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val length = if (reply.status == 204 || exchange.requestMethod == "HEAD") -1L else reply.body.size.toLong()
            exchange.sendResponseHeaders(reply.status, if (length == 0L) -1L else length)
            if (length > 0) exchange.responseBody.write(reply.body)
            exchange.close()
        }
    }
}

val gson = Gson()

/** One request: path without the leading and trailing slash, query, the meant host and the body. */
class Request(val method: String, rawPath: String, rawQuery: String?, val host: String, val headers: Map<String, String>, val body: ByteArray) {
    val path: String = decodePath(rawPath).let {
        // Static hosts serve their files under an "assets/" folder, the PDF engines under
        // "engine/<name>/".
        if (host.startsWith("static.") && it.startsWith("assets/")) it.removePrefix("assets/") else it.replace(Regex("^engine/[a-z]+/"), "")
    }.let {
        // The Facebook Graph API takes its version first ("v13.0/me").
        if (host.startsWith("graph.")) it.replace(Regex("^v[0-9.]+/"), "") else it
    }
    val query: Map<String, List<String>> = parsePairs(rawQuery)
    var vars: Map<String, String> = emptyMap()
    var user: JsonObject? = null

    val contentType get() = headers["content-type"].orEmpty()

    val json: JsonObject by lazy { (parseJson(String(body, Charsets.UTF_8)) as? JsonObject) ?: JsonObject() }

    /** Form fields, url-encoded or multipart; the files of a multipart body are in [files]. */
    val form: Map<String, String> by lazy {
        if (contentType.startsWith("multipart/")) multipart.filter { it.value.fileName == null }.mapValues { String(it.value.bytes, Charsets.UTF_8) }
        else if (contentType.startsWith("application/x-www-form-urlencoded")) parsePairs(String(body, Charsets.UTF_8)).mapValues { it.value.first() }
        else emptyMap()
    }

    val files: Map<String, Part> get() = if (contentType.startsWith("multipart/")) multipart.filter { it.value.fileName != null } else emptyMap()

    private val multipart: Map<String, Part> by lazy { parseMultipart(body, contentType.substringAfter("boundary=", "").trim('"')) }

    operator fun get(name: String) = vars.getValue(name)

    fun q(name: String): String? = query[name]?.firstOrNull()

    /** A field of a form or JSON body. */
    fun field(name: String): String? = form[name] ?: json.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    val userId: Long get() = user!!.get("id").asLong

    private fun parsePairs(text: String?): Map<String, List<String>> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }
            .groupBy({ decode(it.substringBefore('=')) }, { decode(it.substringAfter('=', "")) })
}

class Part(val fileName: String?, val type: String?, val bytes: ByteArray)

class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

fun reply(status: Int, body: JsonElement) = Reply(status, body.toString().toByteArray())

fun ok(body: JsonElement) = reply(200, body)

fun created(body: JsonElement) = reply(201, body)

fun noContent() = Reply(204)

fun error(status: Int, message: String) = reply(status, obj("message" to message))

fun text(body: String) = Reply(200, body.toByteArray(), "text/plain; charset=utf-8")

fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> add(k, gson.toJsonTree(v)) } }

fun array(items: Iterable<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

fun parseJson(text: String): JsonElement? = try { JsonParser.parseString(text) } catch (t: Throwable) { null }

fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

/** A URL path without its outer slashes, each segment decoded; "+" stays "+" in a path. */
fun decodePath(rawPath: String): String = rawPath.trim('/').split('/').joinToString("/") { decode(it.replace("+", "%2B")) }

private fun parseMultipart(body: ByteArray, boundary: String): Map<String, Part> {
    if (boundary.isEmpty()) return emptyMap()
    val text = String(body, Charsets.ISO_8859_1)
    val parts = LinkedHashMap<String, Part>()
    text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.forEach { section ->
        val head = section.substringBefore("\r\n\r\n")
        val content = section.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@forEach
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@forEach
        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val type = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
        parts[name] = Part(fileName, type, content.toByteArray(Charsets.ISO_8859_1))
    }
    return parts
}

private class Route(val method: String, val pattern: List<String>, val open: Boolean, val handler: (Request) -> Reply) {
    fun match(method: String, path: String): Map<String, String>? {
        val segments = path.split('/')
        if (method != this.method || segments.size != pattern.size) return null
        val vars = HashMap<String, String>()
        pattern.forEachIndexed { i, p ->
            if (p.startsWith('{')) vars[p.trim('{', '}')] = segments[i] else if (p != segments[i]) return null
        }
        return vars
    }
}

/**
 * Routes by method and path; "{name}" matches one segment. A route that is not open needs a valid
 * session, and answers 403 without one, as the real service does; the app then signs in again.
 */
class Router(val store: Store) {
    private val routes = ArrayList<Route>()

    fun get(pattern: String, open: Boolean = false, handler: (Request) -> Reply) = add("GET", pattern, open, handler)
    fun post(pattern: String, open: Boolean = false, handler: (Request) -> Reply) = add("POST", pattern, open, handler)
    fun put(pattern: String, open: Boolean = false, handler: (Request) -> Reply) = add("PUT", pattern, open, handler)
    fun patch(pattern: String, open: Boolean = false, handler: (Request) -> Reply) = add("PATCH", pattern, open, handler)
    fun delete(pattern: String, open: Boolean = false, handler: (Request) -> Reply) = add("DELETE", pattern, open, handler)

    private fun add(method: String, pattern: String, open: Boolean, handler: (Request) -> Reply) {
        routes += Route(method, pattern.trim('/').split('/'), open, handler)
    }

    fun dispatch(request: Request): Reply = synchronized(store) {
        request.user = store.userFor(request)
        val method = if (request.method == "HEAD") "GET" else request.method
        for (route in routes) {
            val vars = route.match(method, request.path) ?: continue
            request.vars = vars
            if (!route.open && request.user == null) return error(403, "Not signed in")
            store.statusPage.long("status").takeIf { !route.open && it >= 500 }?.let { return error(it.toInt(), "Service unavailable") }
            return route.handler(request)
        }
        return storedFileRequest(request) ?: error(404, "No such endpoint: ${request.method} ${request.path}")
    }
}
