// A local replacement of the Google fonts list the app reads from its static host
// (config/fonts.json); it is not the real service. Each family is a group of the fonts the app
// ships (DejaVu copies in src/main/res/font), and the backend serves their files.
package backend

import java.io.File

private val FONT_DIR = File("src/main/res/font")

/** Family, its variants by the files that hold them, and the languages the family covers. */
private val GOOGLE_FONTS = listOf(
    Triple("DejaVu Sans", mapOf("regular" to "DejaVuSans.ttf", "700" to "DejaVuSans-Bold.ttf", "italic" to "DejaVuSans-Oblique.ttf"), listOf("latin", "greek", "cyrillic")),
    Triple("DejaVu Serif", mapOf("regular" to "DejaVuSerif.ttf", "700" to "DejaVuSerif-Bold.ttf"), listOf("latin", "cyrillic")),
    Triple("DejaVu Sans Mono", mapOf("regular" to "DejaVuSansMono.ttf"), listOf("latin"))
)

fun Router.googleFonts() {
    get("config/fonts.json", open = true) {
        ok(array(GOOGLE_FONTS.map { (family, files, languages) ->
            obj("family" to family, "variants" to files.keys, "languages" to languages,
                "files" to obj(*files.map { (variant, file) -> variant to "https://static.example/assets/fonts/$file" }.toTypedArray()))
        }))
    }

    get("fonts/{file}", open = true) { r ->
        val file = GOOGLE_FONTS.flatMap { it.second.values }.firstOrNull { it == r["file"] }?.let { File(FONT_DIR, it) }
        if (file == null || !file.exists()) error(404, "No such font") else Reply(200, file.readBytes(), "font/ttf")
    }
}
