// A local replacement of the stock media providers the app searches through its backend; it is not
// the real service. It holds a small catalogue of stock photos, illustrations and vectors, answers
// the searches, the providers with their collections and the prices of priced items, and serves
// each item's images (plain shapes in one colour, in the size of each version).
package backend

import java.awt.Color
import java.awt.image.BufferedImage

/** One stock item: [type] is image, illustration or vector; [keywords] are what a search matches besides the description. */
class StockItem(val id: String, val provider: String, val model: String, val collection: String, val type: String, val description: String,
    val keywords: String, val width: Int, val height: Int, val priceCode: String? = null)

val STOCK = listOf(
    StockItem("1001", "sstk", "paid", "standard", "image", "Beach at dawn", "beach sea summer", 1200, 800),
    StockItem("1002", "sstk", "paid", "premium", "image", "Mountain lake", "mountains lake nature", 1200, 800, "sstk_single"),
    StockItem("2001", "pixabay", "free", "pixabay", "image", "Beach umbrellas", "beach summer", 1200, 800),
    StockItem("2002", "pixabay", "free", "pixabay", "image", "Sunflowers", "flowers summer nature", 800, 1200),
    StockItem("2003", "pixabay", "free", "pixabay", "image", "Mountain trail", "mountains nature", 800, 1200),
    StockItem("3001", "photodexia", "free", "photodexia", "image", "Flowers in a vase", "flowers", 1000, 1000),
    StockItem("1101", "sstk", "paid", "standard", "illustration", "Summer beach drawing", "beach summer", 1200, 800),
    StockItem("2101", "pixabay", "free", "pixabay", "illustration", "Flower pattern", "flowers nature", 1000, 1000),
    StockItem("2201", "pixabay", "free", "pixabay", "vector", "Leaf logo", "nature leaf logo icon", 600, 600),
    StockItem("3101", "photodexia", "free", "photodexia", "vector", "Star icon", "star icon logo", 600, 600),
    StockItem("3102", "photodexia", "free", "photodexia", "vector", "Sun icon", "sun summer icon", 600, 600)
)

/** How the config sorts the collections: all are royalty-free, none is kept only for old licences. */
val STOCK_COLLECTIONS = mapOf("royalty_free" to STOCK.map { it.collection }.distinct(), "legacy" to emptyList<String>())

/** How the config sorts the models: free, paid, those of a subscription ("") and of a workspace's plan. */
val STOCK_MODELS = mapOf("free" to listOf("free"), "paid" to listOf("paid"), "" to listOf("subscription"), "company" to emptyList<String>())

/** The search paths name the type in capitals. */
private val STOCK_TYPES = mapOf("Image" to "image", "Illustration" to "illustration", "Vector" to "vector")

/** The versions of every item, by key, as fractions of its full size. */
private val VERSIONS = linkedMapOf("mobile" to 0.25, "tab" to 0.5, "web" to 1.0)

fun Router.stock() {
    get("business/marketplace/pricing", open = true) { ok(obj(*STOCK.mapNotNull { it.priceCode }.distinct().map { it to 9.99 }.toTypedArray())) }

    // Each provider with its entries: provider, model, collection and type joined by "_".
    get("business/marketplace/providers") {
        ok(obj(*STOCK.groupBy { it.provider }.map { (provider, items) -> provider to items.map { "${provider}_${it.model}_${it.collection}_${it.type}" }.distinct() }.toTypedArray()))
    }

    get("business/marketplace/search/{type}") { r ->
        val type = STOCK_TYPES[r["type"]] ?: return@get error(404, "No such type")
        fun values(name: String) = (r.query[name].orEmpty() + r.query["$name[]"].orEmpty()).toSet()
        val words = r.q("search").orEmpty().lowercase().split(' ').filter { it.isNotEmpty() }
        val size = r.q("size")?.toIntOrNull() ?: 30
        val page = maxOf(r.q("page")?.toIntOrNull() ?: 1, 1)
        val found = STOCK.filter { item ->
            val text = "${item.description} ${item.keywords}".lowercase()
            item.type == type && words.all { it in text } && filter(values("provider"), item.provider) && filter(values("model"), item.model) &&
                filter(values("collection"), item.collection) && filter(values("orientation"), if (item.width >= item.height) "landscape" else "portrait")
        }
        ok(array(found.drop((page - 1) * size).take(size).map { item ->
            obj("id" to item.id, "provider" to item.provider, "model" to item.model, "collection" to item.collection, "type" to item.type,
                "description" to item.description, "marketplace" to obj("one_off" to "${item.provider}-${item.id}", "price_code" to item.priceCode),
                "data" to obj(*VERSIONS.map { (key, scale) ->
                    val w = (item.width * scale).toInt()
                    val h = (item.height * scale).toInt()
                    key to obj("url" to "https://static.assets.example/stock/${item.id}_${w}x$h.${if (type == "vector") "svg" else "png"}", "width" to w, "height" to h)
                }.toTypedArray()))
        }))
    }

    // An item's image: "<id>_<width>x<height>.png", or .svg for vectors; a bare "<id>.<ext>" is its full size.
    get("stock/{file}", open = true) { r ->
        val name = r["file"].substringBeforeLast('.')
        val item = STOCK.firstOrNull { it.id == name.substringBefore('_') || "${it.provider}-${it.id}" == name } ?: return@get error(404, "No such image")
        val (w, h) = Regex("_(\\d+)x(\\d+)$").find(name)?.destructured?.let { (w, h) -> w.toInt() to h.toInt() } ?: (item.width to item.height)
        val color = Color.getHSBColor((item.id.toInt() % 12) / 12f, 0.6f, 0.8f)
        if (r["file"].endsWith(".svg"))
            Reply(200, ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$w\" height=\"$h\"><circle cx=\"${w / 2}\" cy=\"${h / 2}\" r=\"${minOf(w, h) / 2}\" " +
                "fill=\"#%06x\"/></svg>").format(color.rgb and 0xffffff).toByteArray(), "image/svg+xml")
        else
            Reply(200, imageBytes(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { this.color = color; fillRect(0, 0, w, h); dispose() } }, "png"), "image/png")
    }
}

/** An empty selection is no filter. */
private fun filter(selected: Set<String>, value: String) = selected.isEmpty() || value in selected
