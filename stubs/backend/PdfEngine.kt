// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: the PDF engine, its work done by Apache PDFBox: the font check and the
// parser that fills an imported design's pages, splitting, merging, shrinking, and PDF pages to
// images. Converting Word, PowerPoint or Illustrator files needs engines that no small library has:
// those endpoints, and PDF to Word, are plain stand-ins (a PDF naming the file, the PDF's text in an
// RTF document). Results that the app waits for go out as "<op>-<id>.json" ({source, target}) with
// an "addon" notification; an imported design is told with a "doc" one.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.apache.pdfbox.Loader
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Page images of an imported design are drawn at this resolution. */
private const val PAGE_DPI = 36f

fun Router.pdfEngine() {
    post("checkfonts", open = true) { r ->
        val pdf = engineUser(r)?.let { openPdf(r.field("pdf_file")) } ?: return@post error(415, "Not a PDF")
        val fonts = pdf.use { fontsOf(it) }
        val missing = fonts.filterValues { !it }.keys
        ok(obj("present_fonts" to fonts.filterValues { it }.keys, "not_embedded_in_pdf" to missing, "missing_fonts" to missing,
            "open_source_equivalents" to JsonObject(), "linked_fonts" to false))
    }

    // The PDF's embedded fonts join the fonts of the brand kit that "library_api" names.
    post("addserverfonts", open = true) { r ->
        val user = engineUser(r) ?: return@post error(403, "Not signed in")
        val pdf = openPdf(r.field("pdf_file")) ?: return@post error(415, "Not a PDF")
        val wanted = parseJson(r.field("fonts").orEmpty())?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        val (company, scope) = Regex("companies/([^/]+)/(library|assets)/").find(r.field("library_api").orEmpty())?.destructured?.let { (c, s) -> c to s } ?: ("1" to "library")
        val owner = if (scope == "library") "library:${store.company(company)?.long("id") ?: 1}:${user.long("id")}" else "assets:${store.company(company)?.long("id")}"
        pdf.use { document ->
            fontsOf(document).filter { (name, embedded) -> embedded && name in wanted }.keys.forEach { name ->
                if (store.assets.filter { it.str("owner") == owner && it.str("kind") == "fonts" && it.getAsJsonObject("data")?.str("name") == name }.isEmpty())
                    store.assets.add(obj("owner" to owner, "kind" to "fonts", "type" to "font", "created_at" to System.currentTimeMillis(),
                        "data" to obj("name" to name, "family" to name.substringBefore('-'), "sources" to listOf(obj("source" to r.field("pdf_file"), "type" to "ttf")))))
            }
        }
        ok(obj("success" to true))
    }

    // The parser: each page of the PDF becomes a page of the design, of the PDF page's size, that
    // shows the page's image.
    post("receive", open = true) { r ->
        val user = engineUser(r) ?: return@post error(403, "Not signed in")
        val design = store.design(r.field("project_id").orEmpty())?.takeIf { store.canEdit(it, user.long("id")) } ?: return@post error(404, "No such design")
        val pdf = openPdf(r.field("pdf_file")) ?: return@post error(415, "Not a PDF")
        val pages = pdf.use { document ->
            val renderer = PDFRenderer(document)
            document.pages.mapIndexed { i, page ->
                val image = store.generated("page-${i + 1}.jpg", imageBytes(renderer.renderImageWithDPI(i, PAGE_DPI), "jpg"), "image/jpeg")
                val (width, height) = page.mediaBox.width to page.mediaBox.height
                obj("id" to store.nextId(), "width" to width, "height" to height, "unit" to "pt", "project_id" to design.str("encoded_id"),
                    "thumbnail" to image, "last_mod" to System.currentTimeMillis(),
                    "content" to "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"$width\" height=\"$height\">" +
                        "<image width=\"$width\" height=\"$height\" xlink:href=\"$image\"/></svg>")
            }
        }
        design.add("pages", array(pages))
        design.addProperty("updated_at", System.currentTimeMillis())
        store.notify(user.long("id"), "doc", "parsed", design.str("encoded_id"))
        ok(obj("queue_size" to 0))
    }

    // One PDF for each page.
    post("splitpdfs", open = true) { r ->
        val pdf = openPdf(r.field("pdf_file")) ?: return@post error(415, "Not a PDF")
        val targets = pdf.use { document ->
            (0 until document.numberOfPages).map { i ->
                PDDocument().use { single -> single.importPage(document.getPage(i)); store.generated("page-${i + 1}.pdf", pdfBytes(single), "application/pdf") }
            }
        }
        result(r, "splitpdfs", targets)
    }

    post("pdftoimage", open = true) { r ->
        val format = r.field("image_type").takeIf { it == "png" } ?: "jpg"
        val pdf = openPdf(r.field("pdf_file")) ?: return@post error(415, "Not a PDF")
        val images = pdf.use { document -> PDFRenderer(document).let { renderer -> (0 until document.numberOfPages).map { imageBytes(renderer.renderImageWithDPI(it, 72f), format) } } }
        val targets = if (r.field("should_zip") == "y")
            listOf(store.generated("pages.zip", ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { zip -> images.forEachIndexed { i, bytes -> zip.putNextEntry(ZipEntry("page-${i + 1}.$format")); zip.write(bytes) } }
            }.toByteArray(), "application/zip"))
        else images.mapIndexed { i, bytes -> store.generated("page-${i + 1}.$format", bytes, "image/$format") }
        result(r, "pdfto$format", targets)
    }

    // A stand-in: the PDF's text in a document that Word opens.
    post("pdftoword", open = true) { r ->
        val pdf = openPdf(r.field("pdf_file")) ?: return@post error(415, "Not a PDF")
        val text = pdf.use { PDFTextStripper().getText(it) }
        val rtf = "{\\rtf1\\ansi " + text.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("\n", "\\par\n") + "}"
        result(r, "pdftoword", listOf(store.generated("document.doc", rtf.toByteArray(), "application/msword")))
    }

    // Images are stored again as JPEG at half their size, when that is smaller; the answer is the
    // smaller file itself.
    post("makepdfsmaller", open = true) { r ->
        val pdf = openPdf(r.field("pdf_file")) ?: return@post error(415, "Not a PDF")
        val bytes = pdf.use { document ->
            for (page in document.pages) {
                val resources = page.resources ?: continue
                for (name in resources.xObjectNames) {
                    val image = try { resources.getXObject(name) as? PDImageXObject } catch (t: Throwable) { null } ?: continue
                    val scaled = java.awt.image.BufferedImage(maxOf(1, image.width / 2), maxOf(1, image.height / 2), java.awt.image.BufferedImage.TYPE_INT_RGB)
                    scaled.createGraphics().apply { drawImage(image.image, 0, 0, scaled.width, scaled.height, null); dispose() }
                    val smaller = JPEGFactory.createFromImage(document, scaled, 0.6f)
                    if (smaller.cosObject.length < image.cosObject.length) resources.put(name, smaller)
                }
            }
            pdfBytes(document)
        }
        ok(obj("url" to store.generated("smaller.pdf", bytes, "application/pdf")))
    }

    post("mergepdfs", open = true) { r ->
        val sources = String(r.body, Charsets.UTF_8).split('&').filter { decode(it.substringBefore('=')) == "pdf_list[]" }.map { decode(it.substringAfter('=')) }
        if (sources.size < 2) return@post error(400, "Merging needs two PDFs or more")
        val documents = sources.map { openPdf(it) }
        val merged = try {
            if (documents.any { it == null }) return@post error(415, "Not a PDF")
            PDDocument().use { target -> documents.forEach { PDFMergerUtility().appendDocument(target, it) }; pdfBytes(target) }
        } finally {
            documents.forEach { it?.close() }
        }
        result(r, "mergepdfs", listOf(store.generated("merged.pdf", merged, "application/pdf")), sources.last())
    }

    // Stand-ins for the engines that turn Word, PowerPoint and Illustrator files into PDF: a page
    // that names the file.
    for ((endpoint, field) in listOf("wordtopdf" to "doc_file", "pptxtopdf" to "pptx_file", "aitopdf" to "ai_file"))
        post(endpoint, open = true) { r ->
            val source = r.field(field).orEmpty()
            val file = store.fileAt(source) ?: return@post error(415, "No such file")
            val pdf = PDDocument().use { document ->
                val page = PDPage().also { document.addPage(it) }
                PDPageContentStream(document, page).use {
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f); it.newLineAtOffset(72f, 720f)
                    it.showText("${source.substringAfterLast('/')} (${file.bytes.size} bytes)"); it.endText()
                }
                pdfBytes(document)
            }
            result(r, endpoint, listOf(store.generated("converted.pdf", pdf, "application/pdf")), source)
        }
}

/** The user a PDF engine's request is for: by session, or by the token or id with the hash in its form. */
private fun Router.engineUser(r: Request): JsonObject? = r.user
    ?: store.users[store.sessions[r.field("token").orEmpty()] ?: r.field("user_id")?.toLongOrNull()]?.takeIf { it.str("hash") == r.field("hash") }

private fun Router.openPdf(url: String?): PDDocument? = try {
    store.fileAt(url.orEmpty())?.let { Loader.loadPDF(it.bytes) }
} catch (t: Throwable) {
    null
}

/** The fonts of the PDF's pages, by name without a subset tag, each with whether the PDF embeds it. */
private fun fontsOf(document: PDDocument): Map<String, Boolean> {
    val fonts = LinkedHashMap<String, Boolean>()
    for (page in document.pages) {
        val resources = page.resources ?: continue
        for (name in resources.fontNames) resources.getFont(name)?.let { fonts[it.name.substringAfter('+')] = it.isEmbedded }
    }
    return fonts
}

private fun pdfBytes(document: PDDocument): ByteArray = ByteArrayOutputStream().also { document.save(it) }.toByteArray()

/**
 * Keeps the result of [operation] as "<operation>-<id>.json" and tells the user, as the engine's
 * push does ("addon" with the data's address), when the request names one.
 */
private fun Router.result(r: Request, operation: String, targets: List<String>, source: String = r.field("pdf_file").orEmpty()): Reply {
    val data = store.generated("$operation-${store.nextId()}.json", obj("source" to source, "target" to JsonArray().apply { targets.forEach { add(it) } }).toString().toByteArray(), "application/json")
    engineUser(r)?.let { store.notify(it.long("id"), "addon", "converted", data) }
    return ok(obj("queue_size" to 0))
}
