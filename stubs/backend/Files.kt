// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: signed uploads and the file storage (the S3 bucket's part), uploaded
// photos, downloads of designs, and images to PDF; the PDF engine's other endpoints are in
// PdfEngine.kt.
package backend

import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/** Where files the service makes are kept: the app's S3 bucket. */
private const val GENERATED = "https://s3.amazonaws.com/virginia.assets.example/generated/"

private const val PHOTO_PAGE = 30

fun Router.files() {
    // Signs an upload policy; the bucket accepts a form upload only with this signature.
    post("upload", open = true) { r ->
        val policy = r.json
        if (policy.getAsJsonArray("conditions").objects().none { it.has("key") }) return@post error(400, "The policy names no key")
        val encoded = Base64.getEncoder().encodeToString(policy.toString().toByteArray())
        ok(obj("policy" to encoded, "signature" to sign(encoded)))
    }

    post("upload/success") { r ->
        val file = store.uploaded(r.field("key").orEmpty())
        ok(obj("success" to (file != null), "url" to file?.url))
    }

    post("upload/successasync") { r ->
        val file = store.uploaded(r.field("key").orEmpty()) ?: return@post ok(obj("success" to false))
        val image = try { ImageIO.read(file.bytes.inputStream()) } catch (t: Throwable) { null }
        val photo = store.photos.add(obj("user" to r.userId, "url" to file.url, "width" to (image?.width ?: 0), "height" to (image?.height ?: 0),
            "design" to r.field("scrapbookId"), "create_date" to System.currentTimeMillis() / 1000))
        ok(obj("success" to true, "photoId" to photo.str("id"), "tempLink" to file.url))
    }

    // The user's uploaded photos, newest first, in pages keyed by the last photo's id.
    get("load/photos/inkive") { r ->
        val after = r.q("exclusive_start_key")?.let { parseJson(it) as? JsonObject }?.long("id")
        val photos = store.photos.filter { it.long("user") == r.userId }.reversed().filter { after == null || it.long("id") < after }
        val page = photos.take(PHOTO_PAGE)
        ok(obj("data" to array(page.map { photoJson(it) }), "last_evaluated_key" to if (photos.size > PHOTO_PAGE) mapOf("id" to page.last().str("id")) else null))
    }

    // A download is made from the pages' own images, the renders the editor uploaded; a page
    // without one would have to be rendered by the engine, which is not rebuilt: it gives a
    // blank page of its size (pageImage).
    post("submitorder/downloadfromeditor") { r ->
        val design = store.design(r.field("book_id").orEmpty())?.takeIf { store.canView(it, r.userId) } ?: return@post error(404, "No such design")
        val pages = design.get("pages").objects()
        val ids = r.field("design_ids")?.let { parseJson(it) }?.asJsonArray?.map { it.asLong }.orEmpty()
        val selected = when {
            ids.isNotEmpty() -> pages.filter { it.long("id") in ids }
            r.field("start_page") != null -> pages.subList((r.field("start_page")!!.toInt() - 1).coerceIn(0, pages.size), r.field("end_page")!!.toInt().coerceIn(0, pages.size))
            else -> r.field("pages")?.let { parseJson(it) }?.asJsonArray?.mapNotNull { pages.getOrNull(it.asInt - 1) } ?: pages
        }
        val images = selected.map { store.pageImage(it) }
        if (images.isEmpty()) return@post error(400, "No pages selected")
        val name = design.str("name").ifEmpty { "design" }.replace(Regex("[^A-Za-z0-9_-]+"), "-")
        val format = r.field("format").orEmpty().lowercase()
        val url = when {
            format == "pdf" -> store.generated("$name.pdf", pdfOf(images, if (r.field("bleed") == "y") AUTO_BLEED else 0), "application/pdf")
            format != "jpeg" && format != "png" -> return@post error(501, "Making $format files needs the design engine")
            images.size == 1 && r.field("is_zip") != "y" -> store.generated("$name.$format", imageBytes(images[0], format), "image/$format")
            else -> store.generated("$name.zip", ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { zip ->
                    images.forEachIndexed { i, image -> zip.putNextEntry(ZipEntry("$name-${i + 1}.$format")); zip.write(imageBytes(image, format)) }
                }
            }.toByteArray(), "application/zip")
        }
        ok(array(listOf(gson.toJsonTree(url))))
    }

    post("imagetopdf", open = true) { r ->
        val source = r.field("image_file").orEmpty()
        val image = store.fileAt(source)?.let { readImage(it.bytes) } ?: return@post error(415, "Not an image")
        val target = store.generated("converted.pdf", pdfOf(listOf(image)), "application/pdf")
        val data = store.generated("imagetopdf-${store.nextId()}.json", obj("source" to source, "target" to target).toString().toByteArray(), "application/json")
        (r.user ?: store.users[r.field("user_id")?.toLongOrNull()]?.takeIf { it.str("hash") == r.field("hash") })?.let { store.notify(it.long("id"), "addon", "converted", data) }
        ok(obj("queue_size" to 0))
    }

    get("design/generatejpegonthefly/{id}/{page}") { error(501, "Rendering pages needs the design engine") }
}

/**
 * Uploads into the bucket and files served from it, for requests no route takes: a signed form
 * POST with "key" and "file", a PUT of the body, or a GET of a stored file.
 */
fun Router.storedFileRequest(r: Request): Reply? {
    val file = r.files["file"]
    return when {
        r.method == "POST" && file != null && r.form["key"] != null -> {
            val policy = String(Base64.getDecoder().decode(r.form["policy"].orEmpty()))
            val conditions = (parseJson(policy) as? JsonObject)?.getAsJsonArray("conditions").objects()
            if (r.form["AWSAccessKeyId"] != UPLOAD_KEY_ID || sign(r.form["policy"].orEmpty()) != r.form["signature"] ||
                conditions.none { it.str("key") == r.form["key"] }) return error(403, "The upload is not signed")
            store.putFile(listOf(r.path, r.form["key"]!!.trim('/')).filter { it.isNotEmpty() }.joinToString("/"), file.bytes,
                r.form["Content-Type"] ?: file.type ?: "application/octet-stream", r.host, r.user?.long("id"))
            Reply(r.form["success_action_status"]?.toIntOrNull() ?: 204)
        }
        r.method == "PUT" -> {
            store.putFile(r.path, r.body, r.contentType.ifEmpty { "application/octet-stream" }, r.host, r.user?.long("id"))
            Reply(200)
        }
        r.method == "GET" || r.method == "HEAD" -> store.files[r.path]?.let { Reply(200, it.bytes, it.type) }
        else -> null
    }
}

private fun Router.sign(policy: String): String =
    Base64.getEncoder().encodeToString(Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(store.uploadSecret.toByteArray(), "HmacSHA1")) }.doFinal(policy.toByteArray()))

fun Store.putFile(path: String, bytes: ByteArray, type: String, host: String, owner: Long?): StoredFile =
    StoredFile(bytes, type, "https://${host.ifEmpty { "s3.amazonaws.com" }}/$path", owner).also { files[path] = it }

/** The stored file a URL names, whatever host the URL has. */
fun Store.fileAt(url: String): StoredFile? = try {
    files[decodePath(URI(url).rawPath ?: "")]
} catch (t: Throwable) {
    null
}

/** The stored file of an upload key; the key may leave out the path the upload was posted to. */
private fun Store.uploaded(key: String): StoredFile? =
    key.trim('/').takeIf { it.isNotEmpty() }?.let { k -> files.entries.firstOrNull { it.key == k || it.key.endsWith("/$k") }?.value }

fun Store.generated(name: String, bytes: ByteArray, type: String): String {
    val url = GENERATED + token() + "/" + name
    putFile(URI(url).path.trim('/'), bytes, type, "s3.amazonaws.com", null)
    return url
}

private fun photoJson(photo: JsonObject) = JsonObject().apply {
    addProperty("id", photo.str("id"))
    addProperty("create_date", photo.long("create_date"))
    for (size in listOf("thumb", "mobile", "tab", "largeweb", "original")) {
        addProperty("${size}_photo", photo.str("url"))
        addProperty("${size}_photo_width", photo.long("width"))
        addProperty("${size}_photo_height", photo.long("height"))
    }
}

/**
 * The design renderer's stand-in: the page's own render (its thumbnail), else a blank white page of
 * its size at 72 dpi; drawing a design's content needs the engine, which is not rebuilt here.
 */
fun Store.pageImage(page: JsonObject): BufferedImage = fileAt(page.str("thumbnail"))?.let { readImage(it.bytes) } ?: run {
    val perUnit = mapOf("in" to 72.0, "cm" to 72 / 2.54, "mm" to 72 / 25.4)[page.str("unit")] ?: 1.0
    fun px(key: String) = (page.get(key)?.asDouble ?: 0.0).times(perUnit).toInt().coerceAtLeast(1)
    BufferedImage(px("width"), px("height"), BufferedImage.TYPE_INT_RGB).also {
        it.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, it.width, it.height); dispose() }
    }
}

private fun readImage(bytes: ByteArray): BufferedImage? = try { ImageIO.read(bytes.inputStream()) } catch (t: Throwable) { null }

fun imageBytes(image: BufferedImage, format: String): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(opaque(image), if (format == "jpg") "jpeg" else format, it) }.toByteArray()

/** The image drawn on white, without transparency, as PDF pages and JPEG need it. */
private fun opaque(image: BufferedImage): BufferedImage = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB).also {
    it.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, image.width, image.height); drawImage(image, 0, 0, null); dispose() }
}

/** The bleed a print-ready file gets on each side when the app asks for one ("bleed"), in points: an eighth of an inch. */
const val AUTO_BLEED = 9

/**
 * A PDF with one page per image, each page the image's size at 72 dpi; with a [bleed], a print-ready
 * page: the image's size is its trim box, and its media box reaches [bleed] points further on each
 * side, filled with the image stretched to it.
 */
fun pdfOf(images: List<BufferedImage>, bleed: Int = 0): ByteArray {
    val out = ByteArrayOutputStream()
    val offsets = ArrayList<Int>()
    fun add(body: String, stream: ByteArray? = null) {
        offsets += out.size()
        out.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
        if (stream != null) { out.write("stream\n".toByteArray()); out.write(stream); out.write("\nendstream\n".toByteArray()) }
        out.write("endobj\n".toByteArray())
    }
    out.write("%PDF-1.4\n".toByteArray())
    add("<< /Type /Catalog /Pages 2 0 R >>")
    add("<< /Type /Pages /Kids [${images.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${images.size} >>")
    images.forEachIndexed { i, source ->
        val image = opaque(source)
        val rgb = ByteArray(image.width * image.height * 3)
        var n = 0
        for (y in 0 until image.height) for (x in 0 until image.width) image.getRGB(x, y).let { rgb[n++] = (it shr 16).toByte(); rgb[n++] = (it shr 8).toByte(); rgb[n++] = it.toByte() }
        val pixels = Deflater().run { setInput(rgb); finish(); ByteArrayOutputStream().also { o -> val b = ByteArray(65536); while (!finished()) o.write(b, 0, deflate(b)) }.toByteArray() }
        val (width, height) = image.width + 2 * bleed to image.height + 2 * bleed
        val content = ((if (bleed > 0) "q $width 0 0 $height 0 0 cm /Im0 Do Q " else "") + "q ${image.width} 0 0 ${image.height} $bleed $bleed cm /Im0 Do Q").toByteArray()
        val first = 3 + i * 3
        add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /TrimBox [$bleed $bleed ${width - bleed} ${height - bleed}] /Resources << /XObject << /Im0 ${first + 1} 0 R >> >> /Contents ${first + 2} 0 R >>")
        add("<< /Type /XObject /Subtype /Image /Width ${image.width} /Height ${image.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${pixels.size} >>", pixels)
        add("<< /Length ${content.size} >>", content)
    }
    val xref = out.size()
    out.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
    offsets.forEach { out.write("%010d 00000 n \n".format(it).toByteArray()) }
    out.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
    return out.toByteArray()
}
