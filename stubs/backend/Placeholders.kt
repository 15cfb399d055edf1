// A local replacement of the placeholder generator (placeholder/fillskeleton/microapps on the
// placeholder host), for running and testing the app here; it is not the real service. It fills
// the templates the backend holds with a brand kit's fields and puts the result, one SVG a
// template, in a zip on the placeholders file host (placeholders/<unique_string>.zip).
package backend

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun Router.placeholders() {
    post("placeholder/fillskeleton/microapps", open = true) { r ->
        val user = r.user ?: store.users[store.sessions[r.field("token").orEmpty()]]?.takeIf { it.str("hash") == r.field("hash") }
            ?: return@post error(403, "Not signed in")
        val unique = r.field("unique_string")?.takeIf { it.matches(Regex("[A-Za-z0-9-]+")) } ?: return@post error(400, "A unique string is required")
        val owner = libraryOwner(r.field("library_url").orEmpty(), user) ?: return@post error(404, "No such brand kit")
        val values = brandValues(owner)
        val format = r.field("format")?.toLongOrNull()
        val templates = store.templates.rows.values.filter { !it.has("generated_for") && !it.bool("is_draft") && (format == null || it.long("format") == format) }
            .drop(r.field("offset")?.toIntOrNull() ?: 0).take(r.field("limit")?.toIntOrNull() ?: 10)

        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for (template in templates) {
                // The filled template is kept as the user's own, so that a design can be made from it.
                val filled = template.deepCopy().apply {
                    remove("id")
                    addProperty("generated_for", user.long("id"))
                    add("pages", array(template.get("pages").objects().map { page ->
                        page.deepCopy().apply { addProperty("id", store.nextId()); addProperty("content", fill(page.str("content"), values)) }
                    }))
                }
                store.templates.add(filled).also { it.addProperty("encoded_id", "t" + it.long("id")) }
                // The app reads the id after the last "_" of the file name, whose first character it drops.
                out.putNextEntry(ZipEntry("templates/_${template.str("name").replace(Regex("[^A-Za-z0-9]+"), "-")}_${filled.long("id")}.svg"))
                out.write(filled.get("pages").objects().first().str("content").toByteArray())
                out.closeEntry()
            }
        }
        store.putFile("placeholders/$unique.zip", zip.toByteArray(), "application/zip", "files.example", user.long("id"))
        ok(obj("STATUS" to true))
    }
}

/** The owner of the brand kit a library URL names (…/brand/companies/{c}/library or …/assets), if the user may read it. */
private fun Router.libraryOwner(url: String, user: JsonObject): String? {
    val path = try { URI(url).path.trim('/').split('/') } catch (t: Throwable) { return null }
    val i = path.indexOf("companies").takeIf { it >= 0 && path.size > it + 2 } ?: return null
    val company = store.company(path[i + 1]) ?: return null
    if (store.membership(company.long("id"), user.long("id")) == null) return null
    return when (path[i + 2]) {
        "library" -> "library:${company.long("id")}:${user.long("id")}"
        "assets" -> "assets:${company.long("id")}"
        else -> null
    }
}

/** The brand kit's fields by their placeholder key: a text's content, or the family of the font it names. */
private fun Router.brandValues(owner: String): Map<String, String> =
    store.assets.filter { it.str("owner") == owner && it.str("kind") == "fields" }.mapNotNull { it.getAsJsonObject("data") }.mapNotNull { data ->
        val resource = data.get("library_resource")?.let { if (it.isJsonObject) it.asJsonObject.long("id") else it.asLong }
        val value = store.assets[resource]?.getAsJsonObject("data")?.str("family")?.takeIf { it.isNotEmpty() } ?: data.str("content")
        data.str("type").takeIf { it.isNotEmpty() && value.isNotEmpty() }?.let { it to value }
    }.toMap()

/** [svg] with each "{{key}}" replaced by the brand kit's value, as XML text; a key it has no value for stays. */
private fun fill(svg: String, values: Map<String, String>): String = Regex("\\{\\{([a-z_]+)}}").replace(svg) { m ->
    values[m.groupValues[1]]?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace("'", "&apos;")?.replace("\"", "&quot;") ?: m.value
}
