// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: designs, their pages, versions, sharing and folders, templates, photo
// grids and the community feeds.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

private const val FEED_PAGE = 20

private val SHAPES = mapOf(
    "basic" to listOf("M0 0H100V100H0Z", "M50 0A50 50 0 1 1 50 100A50 50 0 1 1 50 0Z", "M50 0L100 100H0Z"),
    "arrow" to listOf("M0 35H60V10L100 50L60 90V65H0Z"),
)

fun Router.designs() {
    get("brand/companies/{c}/designs") { r ->
        val company = store.memberCompany(r) ?: return@get error(404, "No such workspace")
        val exact = r.q("q[name.keyword]")
        val search = r.q("q").orEmpty()
        page(r, visibleDesigns(r, company).filter { d ->
            (exact == null || d.str("name") == exact) && d.str("name").contains(search, true) && (r.q("pdf") != "true" || d.bool("is_pdf"))
        })
    }
    post("brand/companies/{c}/designs") { r -> createDesign(r) }
    post("api/brand/companies/{c}/designs") { r -> createDesign(r) }
    get("brand/companies/{c}/designs/{id}") { r -> viewDesign(r) }
    get("brand/designs/{id}") { r -> printableDesign(r) }

    patch("brand/companies/{c}/designs/{id}") { r ->
        val design = editableDesign(r) ?: return@patch error(404, "No such design")
        for ((key, value) in r.json.entrySet()) when (key) {
            "id", "encoded_id", "company", "created_by_id", "created_at", "permissions", "viewer_url" -> {}
            "pages" -> value.objects().forEach { changed -> updatePage(design, changed) }
            "folder" -> if (value.isJsonNull || value.asLong == 0L) design.add("folder", JsonNull.INSTANCE)
                else if (store.folders[value.asLong] == null) return@patch error(400, "No such folder") else design.add("folder", value)
            else -> design.add(key, value)
        }
        design.addProperty("updated_at", System.currentTimeMillis())
        ok(design)
    }

    delete("brand/companies/{c}/designs/{id}") { r ->
        val design = editableDesign(r) ?: return@delete error(404, "No such design")
        store.designs.remove(design.long("id"))
        noContent()
    }

    get("brand/companies/{c}/designs/{id}/permissions") { r ->
        (editableDesign(r) ?: return@get error(404, "No such design")).get("permissions").let { ok(it) }
    }
    post("brand/companies/{c}/designs/{id}/permissions") { r ->
        val design = editableDesign(r) ?: return@post error(404, "No such design")
        if (store.users[r.json.long("user")] == null) return@post error(400, "No such user")
        val permission = obj("id" to store.nextId(), "user" to r.json.long("user"), "type" to r.json.str("type").ifEmpty { "shared" })
        design.getAsJsonArray("permissions").add(permission)
        design.addProperty("otherAdmins", true)
        created(permission)
    }
    delete("brand/companies/{c}/designs/{id}/permissions/{p}") { r ->
        val design = editableDesign(r) ?: return@delete error(404, "No such design")
        val permissions = design.getAsJsonArray("permissions")
        val permission = permissions.objects().firstOrNull { it.str("id") == r["p"] } ?: return@delete error(404, "No such permission")
        permissions.remove(permission)
        design.addProperty("otherAdmins", permissions.size() > 0)
        noContent()
    }

    get("brand/companies/{c}/designs-folders") { r ->
        val company = store.memberCompany(r) ?: return@get error(404, "No such workspace")
        ok(array(foldersOf(r, company)))
    }
    post("brand/companies/{c}/designs-folders") { r ->
        val company = store.memberCompany(r) ?: return@post error(404, "No such workspace")
        val name = r.json.str("name").ifEmpty { return@post error(400, "A name is required") }
        val parent = r.json.long("folder").takeIf { it != 0L }
        if (parent != null && foldersOf(r, company).none { it.long("id") == parent }) return@post error(400, "No such folder")
        created(store.folders.add(obj("name" to name, "folder" to parent, "company" to company.long("id"), "created_by_id" to r.userId)))
    }
    patch("brand/companies/{c}/designs-folders/{f}") { r ->
        val folder = ownFolder(r) ?: return@patch error(404, "No such folder")
        r.json.str("name").takeIf { it.isNotEmpty() }?.let { folder.addProperty("name", it) }
        ok(folder)
    }
    delete("brand/companies/{c}/designs-folders/{f}") { r ->
        val folder = ownFolder(r) ?: return@delete error(404, "No such folder")
        val id = folder.long("id")
        if (store.designs.filter { it.long("folder") == id }.isNotEmpty() || store.folders.filter { it.long("folder") == id }.isNotEmpty())
            return@delete error(400, "The folder is not empty")
        store.folders.remove(id)
        noContent()
    }
    get("brand/companies/{c}/designs-folders/{f}/resources") { r ->
        val company = store.memberCompany(r) ?: return@get error(404, "No such workspace")
        val folderId = if (r["f"] == "root") 0L else r["f"].toLongOrNull() ?: return@get error(404, "No such folder")
        page(r, visibleDesigns(r, company).filter { it.long("folder") == folderId })
    }

    get("brand/companies/{c}/templates", open = true) { r ->
        val format = r.q("format")?.toLongOrNull()
        page(r, store.templates.rows.values.filter { t ->
            // A template the generator filled for a user (Placeholders.kt) is not listed
            !t.has("generated_for") && (format == null || t.long("format") == format) && t.str("name").contains(r.q("q").orEmpty(), true) &&
                (r.q("category") == null || categoryAlias(t.str("category")) == r.q("category"))
        })
    }
    get("brand/companies/{c}/templates/{t}", open = true) { r -> store.templates[r["t"].toLongOrNull()]?.let { ok(it) } ?: error(404, "No such template") }
    get("brand/companies/{c}/templates/{t}/templatepermissions/me") { r ->
        store.templates[r["t"].toLongOrNull()]?.let { ok(it.get("restrictions")) } ?: error(404, "No such template")
    }

    patch("business/projects/{id}") { r ->
        val design = editableDesign(r) ?: return@patch error(404, "No such design")
        val pages = design.get("pages").objects()
        val order = r.json.get("pages").objects().map { it.long("id") }
        if (order.sorted() != pages.map { it.long("id") }.sorted()) return@patch error(400, "The order must name every page once")
        design.add("pages", array(order.map { id -> pages.first { it.long("id") == id } }))
        ok(design)
    }
    post("business/projects/{id}/pages") { r ->
        val design = editableDesign(r) ?: return@post error(404, "No such design")
        val pages = design.getAsJsonArray("pages")
        // A template's pages take the place of the page "replace_page", or follow the others.
        store.templates[r.json.long("template").takeIf { it != 0L }]?.let { template ->
            val added = template.get("pages").objects().map { copyPage(it, design) }
            val list = pages.objects().toMutableList()
            val replace = r.json.get("replace_page")?.asInt?.takeIf { it in list.indices }
            if (replace != null) list.removeAt(replace)
            list.addAll(replace ?: list.size, added)
            design.add("pages", array(list))
            return@post created(obj("id" to added.first().long("id"), "design_id" to added.first().long("id")))
        }
        val source = pages.objects().firstOrNull { it.long("id") == r.json.long("based_on") } ?: pages.objects().lastOrNull()
            ?: return@post error(400, "The design has no page to copy")
        val page = copyPage(source, design)
        pages.objects().toMutableList().apply { add(indexOf(source) + 1, page) }.let { design.add("pages", array(it)) }
        created(obj("id" to page.long("id"), "design_id" to page.long("id")))
    }
    patch("business/projects/{id}/pages/{p}") { r ->
        val design = editableDesign(r) ?: return@patch error(404, "No such design")
        val page = design.get("pages").objects().firstOrNull { it.str("id") == r["p"] } ?: return@patch error(404, "No such page")
        updatePage(design, r.json.deepCopy().apply { addProperty("id", page.long("id")) })
        ok(page)
    }
    delete("business/projects/{id}/pages/{p}") { r ->
        val design = editableDesign(r) ?: return@delete error(404, "No such design")
        val pages = design.get("pages").objects()
        val page = pages.firstOrNull { it.str("id") == r["p"] } ?: return@delete error(404, "No such page")
        if (pages.size == 1) return@delete error(400, "A design keeps at least one page")
        design.add("pages", array(pages - page))
        ok(obj("status" to "success"))
    }

    get("api/page/versions") { r ->
        val design = store.design(r.q("scrapbook_id").orEmpty())?.takeIf { store.canEdit(it, r.userId) } ?: return@get error(404, "No such design")
        val pageId = r.q("design")?.toLongOrNull()
        if (design.get("pages").objects().none { it.long("id") == pageId }) return@get error(404, "No such page")
        val now = System.currentTimeMillis()
        ok(array(store.versions.filter { it.long("page") == pageId }.reversed().map {
            obj("versionId" to it.str("id"), "creationTime" to it.long("created_at"), "secondsAgo" to (now - it.long("created_at")) / 1000,
                "previewName" to it.str("thumbnail"))
        }))
    }

    // A private link to the viewer: a key only this design's link carries.
    post("generatelink") { r ->
        val design = store.design(r.field("id").orEmpty())?.takeIf { store.canEdit(it, r.userId) } ?: return@post error(404, "No such design")
        design.addProperty("viewer_url", "https://viewer.editor.example/${design.str("encoded_id")}?key=${token()}")
        text(design.str("viewer_url"))
    }

    // Leaving a shared design: "start" hands out a token, which the second call must carry.
    post("inkive/delete/{id}") { r ->
        val design = store.design(r["id"])?.takeIf { store.canEdit(it, r.userId) } ?: return@post error(404, "No such design")
        if (r.field("action") != "start") return@post error(400, "Unknown action")
        val deleteToken = token()
        store.requests.add(obj("kind" to "leave_design", "user" to r.userId, "design" to design.long("id"), "token" to deleteToken))
        ok(obj("delete_token" to deleteToken))
    }
    post("friends/unsetinkedself") { r ->
        val design = store.design(r.field("inkive_id").orEmpty()) ?: return@post ok(obj("success" to false))
        val pending = store.requests.filter { it.str("kind") == "leave_design" && it.long("user") == r.userId && it.long("design") == design.long("id") && r.form[it.str("token")] == "1" }
        if (pending.isEmpty()) return@post ok(obj("success" to false))
        pending.forEach { store.requests.remove(it.long("id")) }
        val permissions = design.getAsJsonArray("permissions")
        permissions.objects().filter { it.long("user") == r.userId }.forEach { permissions.remove(it) }
        // A creator who leaves hands the design to the first co-creator.
        if (design.long("created_by_id") == r.userId) permissions.objects().firstOrNull()?.let {
            design.addProperty("created_by_id", it.long("user")); permissions.remove(it)
        }
        design.addProperty("otherAdmins", permissions.size() > 0)
        ok(obj("success" to true))
    }

    post("explore/loadmore/modified") { r ->
        val items = feedPage(r, store.designs.filter { it.bool("is_public") })
        ok(obj("morepages" to if (items.size() > 0) 1 else 0, "content" to obj("lstscbook" to items)))
    }
    post("following/loadmore") { r ->
        val followed = store.follows.filter { it.long("follower") == r.userId }.map { it.long("followee") }.toSet()
        val items = feedPage(r, store.designs.filter { it.bool("is_public") && it.long("created_by_id") in followed })
        ok(obj("morepages" to if (items.size() > 0) 1 else 0, "content" to obj("notify_objects" to obj("scrapbook_ids" to items, "notification" to JsonObject()))))
    }
    post("friends/add") { r ->
        val followee = store.users[r.field("id")?.toLongOrNull()]
        when {
            followee == null -> ok(obj("success" to false, "unable" to true, "message" to "No such user"))
            followee.long("id") == r.userId -> ok(obj("success" to false, "unable" to true, "message" to "You can't follow yourself"))
            else -> {
                if (store.follows.filter { it.long("follower") == r.userId && it.long("followee") == followee.long("id") }.isEmpty())
                    store.follows.add(obj("follower" to r.userId, "followee" to followee.long("id")))
                ok(obj("success" to true, "status" to true))
            }
        }
    }
    post("friends/remove") { r ->
        store.follows.filter { it.long("follower") == r.userId && it.str("followee") == r.field("id") }.forEach { store.follows.remove(it.long("id")) }
        ok(obj("success" to true))
    }
    // A user's profile page: their details, whether the caller follows them, and their public projects, a page at a time.
    post("profile/loadmore") { r ->
        val user = store.users[r.field("id")?.toLongOrNull()] ?: return@post error(404, "No such user")
        val details = user.get("details").objects().associate { it.str("type") to it.str("content") }
        fun count(follows: List<JsonObject>) = follows.size.toString()
        val profile = obj("username" to userJson(user).str("nickname"), "about" to details["bio"].orEmpty(), "country_id" to details["country_code"].orEmpty(),
            "profile_picture" to user.str("profile_picture"), "followers" to count(store.follows.filter { it.long("followee") == user.long("id") }),
            "following" to count(store.follows.filter { it.long("follower") == user.long("id") }))
        val follows = store.follows.filter { it.long("follower") == r.userId && it.long("followee") == user.long("id") }.isNotEmpty()
        val public = store.designs.filter { it.bool("is_public") && it.long("created_by_id") == user.long("id") }.sortedByDescending { it.long("updated_at") }
        val page = maxOf(r.field("nextpage")?.toIntOrNull() ?: 1, 1)
        ok(obj("morepages" to if (public.size > page * FEED_PAGE) 1 else 0, "content" to obj("profile" to profile, "lstscbook" to array(public.drop((page - 1) * FEED_PAGE).take(FEED_PAGE)))
            .apply { if (follows) addProperty("follow", "1") }))
    }

    // The editor's shape library, one file per category: outlines drawn in a square of "size".
    get("assets/js/editor/modules/shapelib/{file}", open = true) { r ->
        SHAPES[r["file"].removeSuffix(".json")]?.let { paths -> ok(obj("size" to 100, "data" to array(paths.map { obj("path" to it) }))) } ?: error(404, "No such shape library")
    }

    post("grid/fetch", open = true) { r ->
        val width = r.field("width")?.toDoubleOrNull() ?: 300.0
        val height = r.field("height")?.toDoubleOrNull() ?: 300.0
        val counts = (r.field("min_photos")?.toIntOrNull() ?: 1)..minOf(r.field("max_photos")?.toIntOrNull() ?: 3, 9)
        ok(obj("STATUS" to "SUCCESS", "MESSAGE" to array(counts.flatMap { n -> gridLayouts(n).map { gridJson(it, width, height) } })))
    }
}

private fun Router.createDesign(r: Request): Reply {
    val company = store.memberCompany(r) ?: return error(404, "No such workspace")
    val body = r.json
    val now = System.currentTimeMillis()
    val design = obj("company" to company.long("id"), "created_by_id" to r.userId, "created_at" to now, "updated_at" to now, "description" to "",
        "is_public" to false, "is_team_shared" to false, "is_sharable" to true, "is_pdf" to r.query.containsKey("pdf"), "permissions" to JsonArray(),
        "template" to -1, "master_bucket" to MASTER_BUCKET, "viewer_url" to "", "folder" to body.long("folder").takeIf { it != 0L })
    design.addProperty("encoded_id", token().take(12))
    val pages: List<JsonObject>
    var name = "Untitled design"
    when {
        body.has("based_on") -> {
            val source = store.design(body.str("based_on"))?.takeIf { store.canView(it, r.userId) } ?: return error(404, "No such design")
            pages = source.get("pages").objects()
            name = source.str("name")
            listOf("format", "template", "is_pdf").forEach { design.add(it, source.get(it)) }
        }
        body.has("template") -> {
            val template = store.templates[body.long("template")] ?: return error(404, "No such template")
            val user = r.user!!
            // A premium template costs credits; with too few the answer is 402, as the app expects.
            if (template.bool("is_premium")) {
                if (user.long("credit") < template.long("credits")) return error(402, "Not enough credits")
                user.addProperty("credit", user.long("credit") - template.long("credits"))
            }
            // A custom size given with the template (a format of the user's own) is its pages' size
            val size = body.getAsJsonObject("custom_format")
            pages = template.get("pages").objects().map { page -> size?.let { page.deepCopy().apply { listOf("width", "height", "unit").forEach { add(it, size.get(it)) }; remove("format_id") } } ?: page }
            name = template.str("name")
            design.addProperty("template", template.long("id"))
            if (size == null) design.add("format", template.get("format"))
        }
        body.has("format") -> {
            val format = formatById(body.long("format")) ?: return error(400, "No such format")
            pages = listOf(obj("width" to format["width"], "height" to format["height"], "unit" to format["unit"], "format_id" to format["id"].toString()))
            design.addProperty("format", body.long("format"))
        }
        body.has("custom_format") -> {
            val size = body.getAsJsonObject("custom_format")
            if (size.long("width") <= 0 || size.long("height") <= 0) return error(400, "A size needs a width and a height")
            pages = listOf(obj("width" to size.get("width"), "height" to size.get("height"), "unit" to size.str("unit").ifEmpty { "px" }))
        }
        else -> return error(400, "A template, format, custom format or design to copy is required")
    }
    design.addProperty("name", body.str("name").ifEmpty { name })
    design.add("pages", array(if (r.query.containsKey("empty")) emptyList() else pages.map { copyPage(it, design) }))
    return created(store.designs.add(design))
}

/** The bucket of the designs' page images, whose first part names the region and last part the domain. */
const val MASTER_BUCKET = "virginia.assets.example"

private fun Router.copyPage(page: JsonObject, design: JsonObject): JsonObject = page.deepCopy().apply {
    addProperty("id", store.nextId())
    addProperty("project_id", design.str("encoded_id"))
    addProperty("last_mod", System.currentTimeMillis())
}

/** Changes a page; its earlier content is kept as a version the history can list. */
private fun Router.updatePage(design: JsonObject, changed: JsonObject) {
    val page = design.get("pages").objects().firstOrNull { it.long("id") == changed.long("id") }
    if (page == null) {
        design.getAsJsonArray("pages").add(copyPage(changed, design))
        return
    }
    if (changed.has("content") && changed.get("content") != page.get("content") && page.has("content"))
        store.versions.add(obj("page" to page.long("id"), "content" to page.get("content"), "thumbnail" to page.str("thumbnail"), "created_at" to page.long("last_mod")))
    changed.entrySet().filter { it.key != "id" }.forEach { (k, v) -> page.add(k, v) }
    page.addProperty("last_mod", System.currentTimeMillis())
}

private fun Router.viewDesign(r: Request): Reply =
    store.design(r["id"])?.takeIf { store.canView(it, r.userId) }?.let { ok(it) } ?: error(404, "No such design")

/** A design as the print check asks for it: with whether the print service takes it. */
private fun Router.printableDesign(r: Request): Reply =
    store.design(r["id"])?.takeIf { store.canView(it, r.userId) }?.let { ok(it.deepCopy().apply { addProperty("is_printable", isPrintable(it)) }) } ?: error(404, "No such design")

/** The print service takes designs whose pages all have a print size (in, cm or mm), not screen pixels. */
private fun isPrintable(design: JsonObject) = design.get("pages").objects().let { pages -> pages.isNotEmpty() && pages.all { it.str("unit") in listOf("in", "cm", "mm") } }

private fun Router.editableDesign(r: Request): JsonObject? = store.design(r["id"])?.takeIf { store.canEdit(it, r.userId) }

/** The designs of a workspace the user sees: in company 1, the user's own and those shared with the user. */
private fun Router.visibleDesigns(r: Request, company: JsonObject): List<JsonObject> =
    store.designs.filter { it.long("company") == company.long("id") && store.canEdit(it, r.userId) }.sortedByDescending { it.long("updated_at") }

private fun Router.foldersOf(r: Request, company: JsonObject) = store.folders.filter {
    it.long("company") == company.long("id") && (company.long("id") != 1L || it.long("created_by_id") == r.userId)
}

private fun Router.ownFolder(r: Request): JsonObject? =
    store.memberCompany(r)?.let { company -> foldersOf(r, company).firstOrNull { it.str("id") == r["f"] } }

/** One page of [items] by the query's limit and first. */
fun page(r: Request, items: List<JsonObject>): Reply {
    val first = r.q("first")?.toIntOrNull() ?: 0
    val limit = r.q("limit")?.toIntOrNull() ?: items.size
    return ok(array(items.drop(first).take(limit)))
}

private fun feedPage(r: Request, items: List<JsonObject>): JsonArray {
    val page = maxOf(r.field("page")?.toIntOrNull() ?: 1, 1)
    return array(items.sortedByDescending { it.long("updated_at") }.drop((page - 1) * FEED_PAGE).take(FEED_PAGE))
}

/** The collage layouts for [n] photos, as cells in fractions of the page: x, y, width, height. */
private fun gridLayouts(n: Int): List<List<DoubleArray>> {
    val columns = List(n) { doubleArrayOf(it.toDouble() / n, 0.0, 1.0 / n, 1.0) }
    val rows = List(n) { doubleArrayOf(0.0, it.toDouble() / n, 1.0, 1.0 / n) }
    val layouts = mutableListOf(columns)
    if (n > 1) layouts += rows
    if (n > 2) layouts += listOf(doubleArrayOf(0.0, 0.0, 0.5, 1.0)) + List(n - 1) { doubleArrayOf(0.5, it.toDouble() / (n - 1), 0.5, 1.0 / (n - 1)) }
    val side = Math.sqrt(n.toDouble()).toInt()
    if (n > 3 && side * side == n) layouts += List(n) { doubleArrayOf((it % side).toDouble() / side, (it / side).toDouble() / side, 1.0 / side, 1.0 / side) }
    return layouts
}

private fun gridJson(cells: List<DoubleArray>, width: Double, height: Double): JsonObject {
    val arrangement = JsonObject()
    val defs = StringBuilder()
    val svg = StringBuilder()
    cells.forEachIndexed { i, (x, y, w, h) ->
        arrangement.add("${i + 1}", obj("x" to x * width, "y" to y * height, "width" to w * width, "height" to h * height))
        defs.append("<rect id=\"cell${i + 1}\" x=\"${x * width}\" y=\"${y * height}\" width=\"${w * width}\" height=\"${h * height}\"/>")
        svg.append("<use xlink:href=\"#cell${i + 1}\"/>")
    }
    return obj("arrangement" to arrangement, "defs" to defs.toString(), "svg" to svg.toString())
}
