// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: brand-kit assets by type (colors, palettes, fonts, logos, images,
// elements, texts, videos, fields, folders), of the user ("library") or of a workspace ("assets").
// Stock licences are those bought with credits (Payments.kt).
package backend

import com.google.gson.JsonObject

/** The app names two types in two ways; each pair is one kind of asset. */
private val TYPE_ALIASES = mapOf("icons" to "elements", "contents" to "fields")

fun Router.brandKit() {
    for (scope in listOf("library", "assets")) {
        get("brand/companies/{c}/$scope/{type}") { r ->
            val owner = owner(r, scope) ?: return@get error(404, "No such workspace")
            val ids = r.query["in[]"]?.mapNotNull { it.toLongOrNull() }
            val search = r.q("q").orEmpty()
            page(r, store.assets.filter { a ->
                a.str("owner") == owner && a.str("kind") == kind(r) && (ids == null || a.long("id") in ids) &&
                    (search.isEmpty() || a.getAsJsonObject("data")?.str("name")?.contains(search, true) == true) &&
                    // The root lists what no folder holds; a search or a lookup by ids looks in every folder
                    (ids != null || search.isNotEmpty() || a.long("folder") <= 0L) &&
                    // A palette's colours are listed in their palette, not among the loose ones
                    (kind(r) != "colors" || (a.getAsJsonObject("data")?.get("palette")?.asLong ?: 0L) <= 0L)
            }.map { view(it) })
        }
        post("brand/companies/{c}/$scope/{type}") { r ->
            val owner = owner(r, scope, manage = true) ?: return@post error(403, "You can't change this brand kit")
            val asset = r.json.deepCopy()
            if (!asset.has("type")) return@post error(400, "An asset needs a type")
            folderError(asset, owner)?.let { return@post it }
            asset.addProperty("owner", owner)
            asset.addProperty("kind", kind(r))
            asset.addProperty("created_at", System.currentTimeMillis())
            store.assets.add(asset)
            // A palette's own id, which its colours name as their "palette"; a folder's, which its items name as their "folder"
            if (kind(r) == "palettes" || kind(r) == "folders") asset.getAsJsonObject("data")?.addProperty("id", asset.long("id"))
            created(view(asset))
        }
        patch("brand/companies/{c}/$scope/{type}/{id}") { r ->
            val owner = owner(r, scope, manage = true) ?: return@patch error(403, "You can't change this brand kit")
            val asset = asset(r, owner) ?: return@patch error(404, "No such asset")
            folderError(r.json, owner)?.let { return@patch it }
            r.json.entrySet().filter { it.key !in listOf("id", "owner", "kind") }.forEach { (k, v) -> asset.add(k, v) }
            ok(view(asset))
        }
        delete("brand/companies/{c}/$scope/{type}/{id}") { r ->
            val owner = owner(r, scope, manage = true) ?: return@delete error(403, "You can't change this brand kit")
            val asset = asset(r, owner) ?: return@delete error(404, "No such asset")
            if (asset.str("kind") == "folders" && store.assets.filter { it.str("owner") == owner && it.long("folder") == asset.long("id") }.isNotEmpty())
                return@delete error(400, "The folder is not empty")
            store.assets.remove(asset.long("id"))
            noContent()
        }
        get("brand/companies/{c}/$scope/folders/{id}/resources") { r ->
            val owner = owner(r, scope) ?: return@get error(404, "No such workspace")
            val folder = store.assets[r["id"].toLongOrNull()]?.takeIf { it.str("owner") == owner && it.str("kind") == "folders" } ?: return@get error(404, "No such folder")
            page(r, store.assets.filter { it.str("owner") == owner && it.long("folder") == folder.long("id") }.map { view(it) })
        }
    }

    get("business/marketplace/licences") { r -> ok(array(store.licencesOf(r.userId))) }
}

private fun kind(r: Request) = r["type"].let { TYPE_ALIASES[it] ?: it }

/** Whose brand kit the path names: the user's in a company, or the workspace's. [manage] asks for the right to change it. */
private fun Router.owner(r: Request, scope: String, manage: Boolean = false): String? {
    val company = store.memberCompany(r) ?: return null
    val id = company.long("id")
    if (scope == "library") return "library:$id:${r.userId}"
    if (manage && id != 1L && store.membership(id, r.userId)?.getAsJsonObject("permissions")?.bool("assets_manage") != true) return null
    return "assets:$id"
}

private fun Router.asset(r: Request, owner: String) =
    store.assets[r["id"].toLongOrNull()]?.takeIf { it.str("owner") == owner && it.str("kind") == kind(r) }

private fun Router.folderError(asset: JsonObject, owner: String): Reply? {
    val folder = asset.long("folder").takeIf { it > 0 } ?: return null
    return if (store.assets[folder]?.takeIf { it.str("owner") == owner && it.str("kind") == "folders" } == null) error(400, "No such folder") else null
}

private fun Router.view(asset: JsonObject): JsonObject = asset.deepCopy().apply {
    // A palette lists the colours that name it
    if (str("kind") == "palettes") getAsJsonObject("data")?.let { data ->
        data.add("colors", array(store.assets.filter { it.str("owner") == str("owner") && it.str("kind") == "colors" &&
            it.getAsJsonObject("data")?.long("palette") == data.long("id") }.map { view(it) }))
        Unit
    }
    remove("owner"); remove("kind")
}
