// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file holds the editor's library: stickers (text banners among them) and page
// backgrounds, with their categories, searched as the editor's pickers ask.
package backend

import com.google.gson.JsonObject
import java.util.Base64

/** A sticker of the library: an SVG drawing, [text] for a text banner. */
private class Sticker(val id: Long, val name: String, val category: String, val text: Boolean, val svg: String) {
    fun json() = obj("id" to id, "name" to name, "category" to category, "isText" to text, "active" to true, "width" to 200, "height" to 100,
        "url" to "${LIBRARY}stickers/$id.svg")
}

/** Where the library's files are, on the API host. */
private const val LIBRARY = "https://api.editor.example/assets/library/"

private fun drawing(body: String) = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\" viewBox=\"0 0 200 100\">$body</svg>"

private val STICKERS = listOf(
    Sticker(1, "Sun", "Nature", false, drawing("<circle cx=\"100\" cy=\"50\" r=\"40\" fill=\"#FFC107\"/>")),
    Sticker(2, "Leaf", "Nature", false, drawing("<ellipse cx=\"100\" cy=\"50\" rx=\"60\" ry=\"25\" fill=\"#4CAF50\"/>")),
    Sticker(3, "Balloon", "Party", false, drawing("<ellipse cx=\"100\" cy=\"40\" rx=\"25\" ry=\"32\" fill=\"#E91E63\"/><path d=\"M100 72 L100 98\" stroke=\"#555\"/>")),
    Sticker(4, "Save the date", "Party", true, drawing("<rect width=\"200\" height=\"100\" rx=\"12\" fill=\"#3F51B5\"/><text x=\"100\" y=\"58\" font-size=\"22\" text-anchor=\"middle\" fill=\"#FFF\">Save the date</text>")),
    Sticker(5, "You are invited", "Party", true, drawing("<rect width=\"200\" height=\"100\" fill=\"#FFF3E0\" stroke=\"#FF9800\" stroke-width=\"4\"/><text x=\"100\" y=\"58\" font-size=\"20\" text-anchor=\"middle\" fill=\"#E65100\">You are invited</text>"))
)

/** A page background of the library: a plain colour, drawn as the page's size of SVG. */
private class Background(val id: Long, val category: String, val color: String) {
    fun json() = obj("id" to id, "category" to category, "url" to "${LIBRARY}backgrounds/$id-web.svg")
}

private val BACKGROUNDS = listOf(Background(1, "Light", "#FAFAFA"), Background(2, "Light", "#FFF8E1"), Background(3, "Dark", "#263238"))

/** The page of [items] that the pickers ask for: from, limit and the where[...] filters. */
private fun libraryPage(r: Request, items: List<JsonObject>): Reply {
    val filtered = items.filter { item -> r.query.keys.filter { it.startsWith("where[") }.all { key -> item.get(key.removePrefix("where[").removeSuffix("]"))?.asString?.let {
        it == r.q(key) || it == "true" && r.q(key) == "1" || it == "false" && r.q(key) == "0" } ?: false } }
    val from = r.q("from")?.toIntOrNull() ?: 0
    return ok(obj("data" to array(filtered.drop(from).take(r.q("limit")?.toIntOrNull() ?: filtered.size)), "total" to filtered.size))
}

fun Router.editorAssets() {
    get("api/search/category") { r ->
        val names = when (r.q("type")) {
            "sticker" -> STICKERS.filter { !it.text }.map { it.category }
            "background" -> BACKGROUNDS.map { it.category }
            else -> return@get error(400, "No such category type")
        }
        ok(array(names.distinct().mapIndexed { i, name -> obj("id" to i + 1, "name" to name) }))
    }
    get("api/search/stickers") { r -> libraryPage(r, STICKERS.map { it.json() }) }
    get("api/search/sticker") { r ->
        val sticker = STICKERS.firstOrNull { it.id.toString() == r.q("id") } ?: return@get error(404, "No such sticker")
        ok(sticker.json().apply { addProperty("content", Base64.getEncoder().encodeToString(sticker.svg.toByteArray())) })
    }
    get("api/search/backgrounds") { r -> libraryPage(r, BACKGROUNDS.map { it.json() }) }
    get("assets/library/stickers/{file}", open = true) { r ->
        STICKERS.firstOrNull { "${it.id}.svg" == r["file"] }?.let { Reply(200, it.svg.toByteArray(), "image/svg+xml") } ?: error(404, "No such sticker")
    }
    get("assets/library/backgrounds/{file}", open = true) { r ->
        BACKGROUNDS.firstOrNull { r["file"].startsWith("${it.id}-") }?.let {
            Reply(200, drawing("<rect width=\"200\" height=\"100\" fill=\"${it.color}\"/>").toByteArray(), "image/svg+xml")
        } ?: error(404, "No such background")
    }
}
