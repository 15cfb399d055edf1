/*
 * Builds a list of SVG templates filled from the user's brand kit, shows each one in a WebView,
 * and can snapshot any of them to a PNG. fetchItems runs as a staged chain that re-enters itself.
 * It loads fonts, then brand-kit fonts, then brand-kit contents, then writes fonts.css into the
 * svgCache directory. Once all of those exist, it posts a form request, waits for a zip named
 * after a unique string, and unpacks each zip entry into an id-named SVG file. Each stage ends
 * either by calling fetchItems again or by calling clearLoading, and isLoading reports true while
 * any of those prerequisites is missing. Only Designs whose SVG file exists reach the list.
 */
package com.dorderio.app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.recyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.activeCompanyKey
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.microAppType
import com.dorderio.app.utilities.parseSvg
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.toFontWeightString
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.onUiThread
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.core.util.toObject
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.callbacks2.AppConfig
import app.display.ResourceHelper
import app.core.isAttachedToActivity
import app.core.isOnline
import app.core.logError
import app.core.logInfo
import app.core.logThrowable
import app.core.logWarning
import app.core.md5
import app.core.readStream
import app.core.setUp
import app.core.toUri
import app.model.Design
import app.model.DesignTemplate
import app.model.FontUploadedEvent
import app.model.Format
import app.model.SizeHolder
import app.model.ThumbnailUrl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import java.util.zip.ZipInputStream

class GeneratedTemplates : Templates() {
    override val screen = Screen.GENERATED_TEMPLATES

    /**
     * Stays true while the base list loads, while a restricted template still has no pages, or
     * while the font list, brand-kit fonts or brand-kit contents is empty. These are the same
     * prerequisites that fetchItems fills one stage at a time.
     */
    override val isLoading get() =
        super.isLoading
                || hasRestrictedTemplate() && restrictedTemplate?.pages.isNullOrEmpty()
                || Fonts.fonts.isEmpty()
                || BrandKitContext.forPlaceholders().brandKitFonts.isNullOrEmpty()
                || BrandKitContext.forPlaceholders().brandKitContents.isNullOrEmpty()

    override fun setCachedItems(items: Collection<SizeHolder>) {
        // Cached and appended items pass through filterDownloaded first, so a Design whose SVG was
        // never unpacked, or was deleted on refresh, never enters the list.
        super.setCachedItems(items.filterDownloaded())
    }

    override fun addItems(items: Collection<SizeHolder>) {
        super.addItems(items.filterDownloaded())
    }

    /**
     * Keeps only Designs whose svgFile exists on disk and drops any other SizeHolder. For example,
     * two Designs with files plus one without yields a list of two.
     */
    fun Collection<SizeHolder>.filterDownloaded(): List<SizeHolder> =
        filter { (it as? Design)?.svgFile?.exists() == true }

    override fun hasAddPageItem() = false

    /** Once the format's templates are fetched and cached, the generated ones are asked for. */
    override fun onLoadingStateChanged(isLoading: Boolean) {
        // Only a switch to loading starts a fetch, and always with refresh set to true; fetchItems
        // then decides whether anything actually needs loading.
        if (isLoading)
            fetchItems(true)
    }

    override fun getPreviewUri(thumb: View, templateIndex: Int, item: SizeHolder): Uri? {
        // Returns null for anything that is not a Design, so only Designs get a preview file.
        val d = item as? Design ?: return null

        val wvTemplate = thumb.findViewById<WebView>(R.id.wvTemplate)
        // The bitmap takes the WebView's current laid-out size, and the canvas is filled white
        // first so that transparent SVG areas come out white in the PNG.
        val bitmap = Bitmap.createBitmap(
            wvTemplate.width,
            wvTemplate.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        wvTemplate.draw(canvas)

        // With a restricted template, the file is named after the id of the page at templateIndex,
        // so each page gets its own PNG. Otherwise it is named after the design id. A later call
        // for the same id overwrites the file.
        val f = File(File(ResourceHelper.cacheDirectory, "svgCache").apply { mkdirs() }, "${if (hasRestrictedTemplate()) (d.pages[templateIndex] as ThumbnailUrl).id else d.id}.png")
        FileOutputStream(f).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            // The bitmap is recycled right after compressing, inside the stream's use block, so it
            // cannot be drawn or compressed again after this point.
            bitmap.recycle()
        }
        return f.toUri()
    }

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<SizeHolder> =
        if (viewType == 0)
            /**
             * View type 0 is the SVG WebView holder, matching the item_svg_template layout that
             * getLayoutRes picks for the same type.
             */
            TemplateViewHolder(v)
        else
            super.createDefaultViewHolder(v, viewType)

    override val cacheKey: String
        get() = "${Screen.TEMPLATES.name}_${activeCompanyKey}_${restrictedTemplate?.encodedId ?: format?.key}${if (isSearchNeeded()) "_$searchQuery" else ""}"

    override fun isSearchVisible() = false

    override fun isAddPageFlow() = false

    override fun fetchItems(refresh: Boolean) {
        // A refresh while a restricted template is set, or while the list already has items, only
        // clears loading and fetches nothing.
        if (refresh && (hasRestrictedTemplate() || !isEmpty))
            clearLoading()
        else if (refresh && isCacheExpired(cacheKey)) {
            // An empty list with an expired cache goes to the base fetch. Every other case,
            // including paging with refresh false, runs the generation chain below.
            super.fetchItems(refresh)
        } else {
            // The fetchFonts result flag is ignored; the checks that follow decide what happens
            // next.
            BrandKitContext.forPlaceholders().fetchFonts(this) { _ ->
                val svgFontsCssFile = File(File(ResourceHelper.cacheDirectory, "svgCache").apply { mkdirs() }, "fonts.css")

                if (Fonts.fonts.isEmpty() || BrandKitContext.forPlaceholders().brandKitFonts.isNullOrEmpty()) {
                    clearLoading()
                } else if (BrandKitContext.forPlaceholders().brandKitContents.isNullOrEmpty()) {
                    // Once brand-kit contents load, fonts.css is deleted so it is rebuilt from the
                    // new contents. fetchItems then re-runs with the same refresh flag and reaches
                    // the CSS stage.
                    BrandKitContext.forPlaceholders().fetchAssets(BrandKitAssetType.CONTENT, activity) { ok ->
                        if (ok) {
                            svgFontsCssFile.delete()
                            fetchItems(refresh)
                        } else
                            clearLoading()
                    }
                } else if (!svgFontsCssFile.exists()) {
                    // fonts.css is written off the main thread. Once it exists, the next
                    // fetchItems pass skips straight to the request stage.
                    doAsyncLogged {
                        try {
                            svgFontsCssFile.bufferedWriter().use { css ->
                                Fonts.fonts.filterIsInstance<FontUploadedEvent>().forEach { font ->
                                    font.files.forEach { (weight, url) ->
                                        if (weight.isEmpty() || weight.startsWith("400"))
                                            writeFontFace(css, font.family, "regular", url)
                                        if (weight.isNotEmpty())
                                            writeFontFace(css, font.family, weight, url)
                                    }
                                }

                                val labels = when (microApp) {
                                    // The LOGO micro app asks for two brand-kit font labels; every
                                    // other micro app asks for four.
                                    MicroApp.LOGO -> mutableListOf("font_primary", "font_secondary")
                                    else -> mutableListOf("font_primary", "font_secondary", "font_tertiary", "font_quaternary")
                                }

                                // This main-looper handler is given to Fonts.fetchFont for each
                                // matched font source.
                                val handler = Handler(Looper.getMainLooper())

                                // The face rules are written into the same css writer from this
                                // callback. A null result writes nothing further and shows a
                                // snackbar instead.
                                BrandKitContent.fetchFontsForKeys(labels, activity, BrandKitContext.forPlaceholders(), true) { faces ->
                                    if (faces != null) {
                                        faces.forEach { (key, face) ->
                                            face.sources.forEach { s ->
                                                val url = if (s.source.contains("s3.amazonaws.com") || s.source.contains("fonts.example")) {
                                                    // A source whose URL contains either matched host
                                                    // string is fetched through Fonts.fetchFont, and the
                                                    // rule points at the returned local URI. When that
                                                    // fetch reports ok while the fragment is attached,
                                                    // the list is redrawn. Any other source URL is used
                                                    // as-is.
                                                    Fonts.fetchFont(handler, s.source) { ok ->
                                                        if (ok && isAttachedToActivity)
                                                            notifyDataChanged()
                                                    }.toUri().toString()
                                                } else s.source

                                                val weight = s.variant.toFontWeightString(true)

                                                // The numeric part of the weight picks a list of
                                                // aliases. Each alias is lowercased and gets italic
                                                // appended when the variant was italic. For example,
                                                // 700italic yields the aliases 700italic and
                                                // bolditalic.
                                                when (weight.removeSuffix("italic")) {
                                                    "100" -> listOf(weight, "Thin", "Hairline")
                                                    "200" -> listOf(weight, "ExtraLight", "UltraLight")
                                                    "300" -> listOf(weight, "Light")
                                                    "400" -> listOf(weight, "Regular", "Normal")
                                                    "500" -> listOf(weight, "Medium")
                                                    "600" -> listOf(weight, "SemiBold", "DemiBold")
                                                    "700" -> listOf(weight, "Bold")
                                                    "800" -> listOf(weight, "ExtraBold", "Extra")
                                                    "900" -> listOf(weight, "Black", "Heavy", "Ultra", "UltraBlack")
                                                    else -> {
                                                        logInfo("UNPARSED WEIGHT: $weight")
                                                        // An unknown weight such as 350 falls back to 400,
                                                        // regular and normal, and keeps its italic suffix if
                                                        // it had one.
                                                        listOf("400", "Regular", "Normal")
                                                    }
                                                }.map { it.toLowerCaseUs().removeSuffix("italic") + if (weight.endsWith("italic")) "italic" else "" }.forEach {
                                                    writeFontFace(css, face.family, it, url)
                                                }
                                            }

                                            // Drops the handled key from labels, which is the same
                                            // list object that was passed to fetchFontsForKeys.
                                            labels.remove(key)
                                        }
                                    } else {
                                        uiThread {
                                            // The second line of the message depends on
                                            // connectivity: a try-again note when online, a
                                            // check-your-connection note when offline.
                                            it.toolbarActivity?.showSnackbar(
                                                ResourceHelper.getString(R.string.could_not_access_your_brand_kit) + '\n' +
                                                        ResourceHelper.getString(
                                                            if (isOnline(it.activity))
                                                                R.string.please_try_again_soon
                                                            else
                                                                R.string.please_check_your_connection
                                                        ),
                                                color = ResourceHelper.getFragmentColor(this@GeneratedTemplates, R.color.error)
                                            )
                                        }
                                    }
                                }
                                // The buffered text is flushed before the use block closes the
                                // file.
                                css.flush()
                            }

                            uiThread {
                                // This re-enters fetchItems on the UI thread. Because fonts.css
                                // now exists, that pass goes to the request stage.
                                it.fetchItems(refresh)
                            }
                        } catch (e: Throwable) {
                            // Any failure while building fonts.css is logged, shown as a toast,
                            // and ends loading.
                            logThrowable(Log.ERROR, e)

                            uiThread {
                                it.showFragmentToast(R.string.we_could_not_process_your_request_at_this_time)
                                it.clearLoading()
                            }
                        }
                    }
                } else {
                    if (refresh) {
                        // On refresh, the current items' SVG files are deleted. Items missing from
                        // the new zip therefore drop out through filterDownloaded.
                        items.forEach {
                            (it as? Design)?.svgFile?.delete()
                        }
                    }

                    val limit = 10
                    // Pages hold 10 items. Offset 0 restarts the list, and otherwise the offset is
                    // the number of zip entries counted so far, for example 20 after two full
                    // pages.
                    val offset = if (refresh) 0 else recyclerPagination.itemCount

                    val hash = userHash
                    val uniqueSource = "$hash-${ResourceHelper.appName}-${System.currentTimeMillis()}"
                    // The md5 of the user hash, app name and current time identifies this request.
                    // The raw text is used if md5 returns null. The same string names the zip
                    // fetched below, which ties the download to this request.
                    val uniqueString = md5(uniqueSource) ?: uniqueSource

                    val formBody = FormBody.Builder()
                        .add("token", userToken)
                        .add("hash", hash)
                        .add("unique_string", uniqueString)
                        .add("library_url", BrandKitContext.assets.endpoint + BrandKitAssetType.CONTENT.buildEndpoint(BrandKitContext.assets.isCompany).removeSuffix("/contents"))
                        .add("offset", "$offset")
                        .add("limit", "$limit")

                        .apply {
                            if (hasMicroApp)
                                // The micro app type is sent only when a micro app is active, and
                                // the format only when one is set.
                                add("microapp_type", microAppType)
                        }

                        .apply {
                            format?.let {
                                add("format", it.key)
                            }
                        }

                        .build()

                    FirestarterK<Any>(
                        activity,
                        "placeholder/fillskeleton/microapps",
                        formBody,
                        "https://placeholder-dev.example/",
                        callback = { nr ->
                            if (nr.status == 200) {
                                // A 200 status counts as success when the result is null or when
                                // STATUS is true or absent, since optBoolean defaults to true.
                                // STATUS false falls to the error branch.
                                val jo = nr.result as JSONObject?
                                if (jo == null || jo.optBoolean("STATUS", true)) {
                                    val zipUrl = "${AppConfig.hosts.getValue("placeholders").format("files.example")}/$uniqueString.zip"

                                    // Waits for the zip URL, passing limit * 10 (100 for a page of
                                    // 10) and a check that returns whether the fragment is still
                                    // attached. Only an ok result goes on to download.
                                    pingForLinkThatIsGenerating(zipUrl, this, limit * 10, { _, _ -> isAttachedToActivity }) { _, ok ->
                                        if (ok) {
                                            val req = Request.Builder().url(zipUrl).build()

                                            val f = this
                                            // f holds the fragment strongly for the failure path,
                                            // while the unzip work is started through the weak
                                            // reference.
                                            val reference = WeakReference(this)
                                            httpClient.newCall(req).enqueue(object : Callback {
                                                // OkHttp runs this callback off the main thread, so
                                                // the error and clearLoading are posted to the main
                                                // looper.
                                                override fun onFailure(call: Call, e: IOException) {
                                                    logError(e)
                                                    Handler(Looper.getMainLooper()).post {
                                                        f.showRequestError()
                                                        f.clearLoading()
                                                    }
                                                }

                                                override fun onResponse(call: Call, response: Response) {
                                                    // A non-2xx response closes its body and reuses
                                                    // onFailure for the error path.
                                                    if (!response.isSuccessful) {
                                                        response.close()
                                                        onFailure(call, IOException("Unexpected code $response"))
                                                        return
                                                    }

                                                    response.body?.byteStream()?.let { inputStream ->
                                                        reference.get()?.doAsyncLogged {
                                                            try {
                                                                ZipInputStream(inputStream).use { zis ->
                                                                    val currentItems = (f.items + Cache.generatedTemplatesByKey[f.cacheKey].orEmpty()).filterIsInstance<Design>()
                                                                    val addedItems = ArrayList<SizeHolder>()

                                                                    // Writes the current entry's SVG to [outFile], quoting font family names
                                                                    // that hold a space.
                                                                    fun writeSvg(outFile: File) = FileOutputStream(outFile).use { outputStream ->
                                                                        val data = Pattern.compile(" font-family=['\"]([^ '\"]+ [^'\"]+)(['\"])")
                                                                            .matcher(zis.readStream(false))
                                                                            .replaceAll(" font-family=$2'$1'$2")
                                                                        // For example, font-family="Open Sans" becomes
                                                                        // font-family="'Open Sans'", while names without a
                                                                        // space are left unchanged. The second part of
                                                                        // parseSvg's result is written as UTF-8.
                                                                        ByteArrayInputStream(data.parseSvg(null).second.toByteArray(Charsets.UTF_8)).use {
                                                                            it.copyTo(outputStream)
                                                                        }
                                                                    }

                                                                    // Counts every entry, including those whose id fails
                                                                    // to parse. This count drives paging.
                                                                    var entries = 0
                                                                    while (true) {
                                                                        // The entry name is taken after its last slash, with
                                                                        // its first character dropped. A null entry ends the
                                                                        // loop.
                                                                        val fileName = zis.nextEntry?.name?.substringAfterLast('/')?.substring(1) ?: break

                                                                        entries++
                                                                        val id = try {
                                                                            // For example, dir/x_template_42.svg becomes
                                                                            // _template_42.svg, then 42.svg, then id 42. A
                                                                            // non-numeric result is logged and treated as no id.
                                                                            fileName.substringAfterLast('_').substringBeforeLast('.').removePrefix("_").removeSuffix(".").toLong()
                                                                        } catch (t: Throwable) {
                                                                            logWarning(t)
                                                                            null
                                                                        }

                                                                        if (id != null && f.hasRestrictedTemplate()) {
                                                                            // With a restricted template, every entry with an id
                                                                            // adds the same restrictedTemplate and writes its
                                                                            // SVG as id.svg.
                                                                            addedItems.add(f.restrictedTemplate!!)

                                                                            val outFile = File(File(ResourceHelper.cacheDirectory, "svgCache").apply { mkdirs() }, "$id.svg")
                                                                            writeSvg(outFile)
                                                                            continue
                                                                        }

                                                                        if (id != null) {
                                                                            val existingItem = currentItems.firstOrNull { it.id == id }
                                                                                ?: currentItems.first().toJsonString().toObject(object : TypeToken<Design>() {})?.apply {
                                                                                    this.id = id
                                                                                    clearName("")
                                                                                }

                                                                            if (existingItem != null) {
                                                                                addedItems.add(existingItem)

                                                                                val outFile = File(File(ResourceHelper.cacheDirectory, "svgCache").apply { mkdirs() }, "$id.svg")
                                                                                writeSvg(outFile)
                                                                            }
                                                                        }
                                                                    }

                                                                    uiThread {
                                                                        if (refresh)
                                                                            // Refresh resets the counter before the entries are
                                                                            // added.
                                                                            it.recyclerPagination.itemCount = 0

                                                                        it.recyclerPagination.itemCount += entries

                                                                        // A full page of 10 entries means more pages may
                                                                        // follow; 7 entries ends paging.
                                                                        it.recyclerPagination.morePages = entries == limit

                                                                        if (refresh) {
                                                                            // Refresh replaces the list, and paging appends to
                                                                            // it. Both paths filter to Designs whose SVG exists.
                                                                            it.setCachedItems(addedItems)
                                                                        } else {
                                                                            it.addItems(addedItems)
                                                                        }

                                                                        it.clearLoading()
                                                                    }
                                                                }
                                                            } catch (e: Throwable) {
                                                                logThrowable(Log.WARN, e)

                                                                uiThread {
                                                                    it.showFragmentToast(R.string.we_could_not_process_your_request_at_this_time)
                                                                    it.clearLoading()
                                                                }
                                                            }
                                                        }
                                                        // Returns once the unzip work is scheduled, so the
                                                        // close and error below run only when there is no
                                                        // body.
                                                        return
                                                    }

                                                    response.close()
                                                    onFailure(call, IOException("Unexpected response $response"))
                                                }
                                            })
                                        } else {
                                            // The zip did not become available in time, so an
                                            // error is shown.
                                            showRequestError()
                                            clearLoading()
                                        }
                                    }
                                } else {
                                    // The request returned 200 but with STATUS false.
                                    showRequestError()
                                    clearLoading()
                                }
                            } else {
                                // Any status other than 200 ends here.
                                showRequestError()
                                clearLoading()
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * View type 0 uses the SVG WebView layout; other types use the base layout.
     */
    override fun getLayoutRes(viewType: Int) = if (viewType == 0) R.layout.item_svg_template else super.getLayoutRes(viewType)

    /**
     * The WebView comes from the item layout unless one is passed in, and it is set up once per
     * holder.
     */
    inner class TemplateViewHolder(v: View, val wv: WebView = v.findViewById(R.id.wvTemplate)) : TemplateBaseViewHolder(wv, v) {
        init {
            wv.setUp()
        }

        override fun bind(position: Int, template: DesignTemplate?, d: Design?, f: Format?) {
            // Loading about:blank first clears the previous SVG from the recycled WebView before
            // the new file loads.
            wv.loadUrl("about:blank")
            val file = if (hasRestrictedTemplate()) {
                // With a restricted template, the page index is the position minus the index of
                // the first Design in itemList. For example, if the first Design is at 2, position
                // 5 shows page 3.
                d!!.getPageFile(position - itemList.indexOfFirst { it is Design })
            } else
                d!!.svgFile

            onUiThread {
                // The file URI is loaded on the UI thread.
                wv.loadUrl(file.toUri().toString())
            }
        }
    }

    companion object {
        /** Writes one @font-face rule; a variant ending in "italic" selects the italic style. */
        fun writeFontFace(out: BufferedWriter, family: String, weightItalic: String, url: String) {
            // An empty weight after stripping italic becomes regular. For example, italic gives
            // weight regular with style italic, and 700 gives weight 700 with style normal.
            val fontWeight = weightItalic.removeSuffix("italic").nullIfEmpty() ?: "regular"
            val fontStyle = if (weightItalic.endsWith("italic")) "italic" else "normal"
            with(out) {
                // Each rule is written as family, weight, style and src lines, followed by a blank
                // line, and all values are quoted except the url.
                write("@font-face {")
                newLine()
                write("""font-family: "$family";""")
                newLine()
                write("""font-weight: "$fontWeight";""")
                newLine()
                write("""font-style: "$fontStyle";""")
                newLine()
                write("src: url('$url');")
                newLine()
                write("}")
                newLine()
                newLine()
            }
        }
    }
}
