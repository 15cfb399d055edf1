// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file holds the static files and the reference data it serves: config,
// languages, update rules, status, formats, print sizes, regions and the starting templates.
package backend

import com.google.gson.JsonObject

fun Router.static() {
    get("config/config_android.json", open = true) {
        ok(obj("s3_key" to UPLOAD_KEY_ID, "languages" to LANGUAGES.keys, "ping" to mapOf("internal_ping" to "https://api.editor.example/status"),
            "scheduler" to mapOf("pinterest" to true), "shutterstock" to mapOf("collections" to mapOf("pay_with_credits" to CREDIT_COLLECTIONS) + STOCK_COLLECTIONS, "models" to STOCK_MODELS), "animation" to ANIMATION,
            "editor" to mapOf("page.resize" to true),
            "print" to mapOf("options" to PRINT_OPTIONS, "limits" to PRINT_COPIES + ("default" to listOf(10, 1000)))))
    }
    get("config/languages.json", open = true) { ok(gson.toJsonTree(LANGUAGES)) }
    get("config/updates_android.json", open = true) {
        ok(obj("global" to mapOf("min_sdk" to 21), "dorderioInvt" to mapOf("min_sdk" to 21, "force_before" to 0, "recommend_before" to 0)))
    }
    get("apps/status/statuspage.json", open = true) { ok(store.statusPage) }
    put("apps/status/statuspage.json", open = true) { r -> store.statusPage = r.json; ok(r.json) }
    get("apps/ads_android.json", open = true) { ok(array(store.apps.rows.values.toList())) }
    get("status", open = true) { ok(obj("status" to "ok")) }
    get("brand/companies/{c}/formats", open = true) { ok(gson.toJsonTree(FORMATS)) }
    get("business/print/sizes", open = true) { ok(obj("sizes" to PRINT_SIZES, "groups" to SIZE_GROUPS, "units" to SIZE_UNITS)) }
    get("business/address/states/{country}", open = true) { r ->
        REGIONS[r["country"].uppercase()]?.let { ok(gson.toJsonTree(it)) } ?: error(404, "No regions for ${r["country"]}")
    }
    get("business/categories", open = true) {
        ok(array(store.templates.rows.values.map { it.str("category") }.distinct().map { obj("alias" to categoryAlias(it), "title" to it) }))
    }
}

/** The editor's animations, by the names its page knows, and their default times. */
val ANIMATION = mapOf("animations" to listOf("none", "fade", "slide", "zoom", "rise"), "default_page_duration_ms" to 3000, "default_in_out_duration_ms" to 1000)

fun categoryAlias(title: String) = title.lowercase().replace(' ', '_')

/** The public key id of upload policies; the signing secret stays in the store. */
const val UPLOAD_KEY_ID = "local-uploads"

val LANGUAGES = linkedMapOf(
    "en_us" to mapOf("name" to "English", "nativeName" to "English"),
    "de_de" to mapOf("name" to "German", "nativeName" to "Deutsch"),
    "es_es" to mapOf("name" to "Spanish", "nativeName" to "Español"),
    "fr_fr" to mapOf("name" to "French", "nativeName" to "Français")
)

private fun format(id: Long, name: String, width: Number, height: Number, unit: String) =
    mapOf("id" to id, "name" to name, "width" to width, "height" to height, "unit" to unit, "campaign" to id)

val FORMATS = listOf(
    mapOf("id" to 1, "string_id" to "social", "name" to "Social media", "formats" to listOf(
        format(11, "Instagram post", 1080, 1080, "px"), format(12, "Facebook post", 1200, 630, "px"), format(13, "Story", 1080, 1920, "px"))),
    mapOf("id" to 2, "string_id" to "print", "name" to "Print", "formats" to listOf(
        format(22, "Flyer A5", 148, 210, "mm"), format(23, "Poster A3", 297, 420, "mm"))),
    // The section of this edition of the app (flavour "invt"), which shows only its own formats.
    mapOf("id" to 3, "string_id" to "invitations", "name" to "Invitations", "formats" to listOf(format(21, "Invitation", 5, 7, "in"),
        // A size with no templates of its own: the app offers photo collages (grids) for it
        format(24, "Photo card", 6, 4, "in") + ("campaign" to null)))
)

fun formatById(id: Long) = FORMATS.flatMap { @Suppress("UNCHECKED_CAST") (it["formats"] as List<Map<String, Any>>) }.firstOrNull { it["id"] == id }

val PRINT_SIZES = listOf(
    mapOf("name" to "A5", "width" to 148, "height" to 210, "unit" to "mm"),
    mapOf("name" to "A4", "width" to 210, "height" to 297, "unit" to "mm"),
    mapOf("name" to "Letter", "width" to 8.5, "height" to 11, "unit" to "in")
)

private fun standardSize(format: String, name: String, width: Number, height: Number, unit: String, inCustom: Boolean = true) =
    mapOf("format" to format, "name" to name, "width" to width, "height" to height, "unit" to unit, "in_custom" to inCustom)

/** The standard sizes by group; those "in_custom" are offered when a custom size is made. */
val SIZE_GROUPS = listOf(
    mapOf("name" to "print", "formats" to listOf(standardSize("a4", "A4", 210, 297, "mm"), standardSize("a5", "A5", 148, 210, "mm"),
        standardSize("letter", "Letter", 8.5, 11, "in"), standardSize("postcard", "Postcard", 10, 15, "cm", inCustom = false))),
    mapOf("name" to "social", "formats" to listOf(standardSize("full_hd", "Full HD", 1920, 1080, "px"), standardSize("square", "Square", 1080, 1080, "px")))
)

/** The units a custom size may take, in the order the app offers them, with the least and most width and height. */
val SIZE_UNITS = listOf("px" to listOf(100, 8000), "mm" to listOf(10, 1500), "cm" to listOf(1, 150), "in" to listOf(0.5, 60)).map { (unit, range) ->
    mapOf("unit" to unit, "min_width" to range[0], "max_width" to range[1], "min_height" to range[0], "max_height" to range[1])
}

val REGIONS = mapOf(
    "US" to listOf("AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD",
        "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN",
        "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY").associateWith { it },
    "CA" to mapOf("AB" to "Alberta", "BC" to "British Columbia", "MB" to "Manitoba", "NB" to "New Brunswick", "NL" to "Newfoundland and Labrador",
        "NS" to "Nova Scotia", "NT" to "Northwest Territories", "NU" to "Nunavut", "ON" to "Ontario", "PE" to "Prince Edward Island",
        "QC" to "Quebec", "SK" to "Saskatchewan", "YT" to "Yukon")
)

/** The templates the service starts with, in company 1: one text page each. */
fun seedTemplates(store: Store) {
    listOf(Triple("Birthday party", 21L, "Invitations"), Triple("Summer sale", 11L, "Social media"), Triple("Open day", 22L, "Flyers")).forEach { (name, formatId, category) ->
        val f = formatById(formatId)!!
        val page = obj("id" to store.nextId(), "width" to f["width"], "height" to f["height"], "unit" to f["unit"], "format_id" to formatId.toString(),
            "last_mod" to store.startedAt, "content" to "<svg xmlns=\"http://www.w3.org/2000/svg\"><text x=\"10%\" y=\"50%\">$name</text></svg>")
        store.templates.add(obj("name" to name, "format" to formatId, "category" to category, "company" to 1, "is_premium" to false, "credits" to 0,
            "is_draft" to false, "restrictions" to JsonObject(), "pages" to listOf(page))).also { it.addProperty("encoded_id", "t" + it.long("id")) }
    }
}
