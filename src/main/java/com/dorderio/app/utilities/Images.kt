package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.widget.ImageView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.core.util.appContext
import com.dorderio.invitations.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

// Sizing and loading of previews, drawing of placeholders and tints, and files of images.

// region Sizes in lists

private val screenWidth get() = Resources.getSystem().displayMetrics.widthPixels

/**
 * The size a cell shows [size] at: as wide as the list (less paddings, margins and spacing), and
 * as high as the item's aspect gives, scaled by [scaleFactor] plus [extraHeight]. [maxFitInside]
 * stands for [size] when only a size to fit in is known; [defaultAspectOverride] is the height of
 * an item without a size.
 */
fun Any.getSizeForRecycler(
    size: Size? = null,
    rv: RecyclerView? = null,
    scaleFactor: Float = 1f,
    padding: Int = 0,
    extraHeight: Int = 0,
    spacing: Int = 0,
    defaultAspectOverride: Int = 0,
    gridSpacingVertical: Int = 0,
    heightOffset: Int = 0,
    margin: Int = 0,
    maxFitInside: Size? = null,
    horizontalPadding: Int = 0,
    verticalPadding: Int = 0
): Size {
    val item = size ?: maxFitInside
    val width = ((rv?.width?.takeIf { it > 0 } ?: screenWidth) - horizontalPadding - 2 * (padding + margin) - spacing).toFloat() * scaleFactor
    if (item == null || item.width <= 0f || item.height <= 0f)
        return Size(width, defaultAspectOverride.toFloat())
    var scaled = Size(width, width * item.height / item.width)
    maxFitInside?.let { if (scaled.width > it.width || scaled.height > it.height) scaled = scaleToFit(item, it) }
    val height = scaled.height - verticalPadding + extraHeight + gridSpacingVertical
    // A negative offset leaves room in the list: the cell is no higher than the list less it.
    val maxHeight = rv?.height?.takeIf { it > 0 && heightOffset < 0 }?.let { (it + heightOffset).toFloat() }
    return Size(scaled.width, if (maxHeight != null && maxHeight > 0f) minOf(height, maxHeight) else height)
}

/** Resizes the request to the cell [recycler] shows [size] in; returns that size. */
fun RequestCreator.loadRecyclerImageOrDefault(size: Size, recycler: Any, spacing: Int = 0, cropMargin: Int = 0, emptyCoverMaxSize: Int = 0): Size {
    val scaled = recycler.getSizeForRecycler(size, spacing = spacing + 2 * cropMargin)
    if (scaled.width > 0f && scaled.height > 0f) resize(scaled.width.toInt(), scaled.height.toInt()).centerInside()
    else if (emptyCoverMaxSize > 0) resize(emptyCoverMaxSize, emptyCoverMaxSize).centerInside()
    return scaled
}

/** Resizes the cover of [project] for its cell; [loadedSize] is the size of the image already shown. */
fun RequestCreator.loadRecyclerImage(project: Project, recycler: Any, spacing: Int = 0, refresh: Boolean = false, loadedSize: Size? = null): Size {
    val page = project.pages.firstOrNull()
    val size = loadedSize ?: page?.let { Size(it.width, it.height) } ?: Size(300, 150)
    if (refresh) noPlaceholder()
    return loadRecyclerImageOrDefault(size, recycler, spacing)
}

fun RequestCreator.loadRecyclerPage(page: Page, recycler: Any, spacing: Int = 0, refresh: Boolean = false): Size {
    if (refresh) noPlaceholder()
    return loadRecyclerImageOrDefault(Size(page.width, page.height), recycler, spacing)
}

fun RequestCreator.loadRecyclerThumb(size: Size, recycler: Any, padding: Int = 0): Size =
    recycler.getSizeForRecycler(maxFitInside = size, padding = padding).also { resize(it.width.toInt(), it.height.toInt()).centerInside() }

/**
 * Sizes the preview of [page] for [target]'s cells: [width] and [height] bound it when given,
 * [scaleToWidthPx] sets its width, and the corners are rounded by [pageCorners] or
 * [cornerRadius].
 */
fun RequestCreator.loadPagePreview(
    page: Page,
    target: Any?,
    width: Int = 0,
    height: Int = 0,
    backgroundColor: Int? = null,
    contentOnly: Boolean = false,
    pageCorners: Int = 0,
    animate: Boolean = true,
    scaleToWidthPx: Int = 0,
    cornerRadius: Float = 0f,
    alwaysDecode: Boolean = false
): RequestCreator {
    val size = when {
        scaleToWidthPx > 0 && page.width > 0 -> Size(scaleToWidthPx.toFloat(), (scaleToWidthPx * page.height / page.width).toFloat())
        width > 0 && height > 0 -> scaleToFit(Size(page.width, page.height), Size(width, height))
        else -> (target ?: this).getSizeForRecycler(Size(page.width, page.height))
    }
    if (size.width > 0f && size.height > 0f) resize(size.width.toInt(), size.height.toInt()).centerInside()
    if (!animate) noFade()
    backgroundColor?.takeIf { !contentOnly }?.let { placeholder(android.graphics.drawable.ColorDrawable(it)) }
    return this
}

// endregion

// region Previews of PDFs and projects

/** Where the local PDF of a raw PDF project lies. */
private val Project.localPdf: File? get() = path.ifEmpty { originalPath ?: viewerUrlOrDefault }.let { File(it) }.takeIf { it.exists() }

/**
 * Draws page [position] of a raw PDF into a cached image, then hands [callback] a request for it
 * and whether to fade it in. Other projects get a request for the page's preview image.
 */
fun Activity.prepareRender(
    project: Project,
    position: Int,
    target: ImageView?,
    size: RenderSize = RenderSize.MEDIUM,
    activeWhilePreparing: Boolean = false,
    callback: (RequestCreator, Boolean) -> Unit
) {
    val picasso = Picasso.get()
    val pdf = project.localPdf
    if (!project.isRawPdf || pdf == null) {
        project.pages.getOrNull(position)?.let { callback(picasso.load(it.thumbnailUrl), false) }
        return
    }
    val out = File(cacheDir, "render_${pdf.absolutePath.hashCode()}_${pdf.lastModified()}_${pdf.length()}_${position}_${size.name}.png")
    if (out.exists()) return callback(picasso.load(out), false)
    if (activeWhilePreparing) target?.setImageDrawable(null)
    Thread {
        val rendered = try {
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    renderer.openPage(position.coerceIn(0, renderer.pageCount - 1)).use { page ->
                        val width = when (size) { RenderSize.TINY -> 200; RenderSize.SMALL -> 400; RenderSize.MEDIUM -> 800; RenderSize.LARGE -> 1600 }
                        val bitmap = Bitmap.createBitmap(width, (width.toLong() * page.height / page.width).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        saveBitmap(bitmap, "tmp_${System.nanoTime()}_${out.name}", cacheDir, 90)?.let { tmp ->
                            if (tmp.renameTo(out)) out else { tmp.delete(); null }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            app.core.logThrowable(5, t)
            null
        }
        runOnUiThread { if (rendered != null) callback(picasso.load(rendered), true) }
    }.start()
}

/** Loads the cover of [project] into [imageView], first page of a raw PDF included. */
fun Activity.loadProjectCover(project: Project, imageView: ImageView, modification: (RequestCreator, Boolean) -> Unit) =
    prepareRender(project, 0, imageView, RenderSize.SMALL) { creator, refresh ->
        modification(creator, refresh)
        creator.into(imageView)
    }

/** Shows the logo of the active company, or [fallbackDrawable]; [size] bounds its height. */
fun ImageView.showCompanyLogo(monochrome: Boolean = false, size: Int? = null, fallbackDrawable: Int = R.drawable.app_logo) {
    val logo = activeCompany?.logo
    if (logo.isNullOrEmpty()) setImageResource(fallbackDrawable)
    else Picasso.get().load(logo).apply { size?.let { resize(0, it) } }.error(fallbackDrawable).into(this)
    if (monochrome) setColorFilter(Color.WHITE) else clearColorFilter()
}

/** Shows the app's logo, or the company's in a workspace. */
fun ImageView.loadAppLogo(small: Boolean) = showCompanyLogo(size = null, fallbackDrawable = if (small) R.drawable.app_logomark else R.drawable.app_logo_full)

// endregion

// region Drawables and colours

/** Tints [this] with [color]; [backgroundColor] shows behind a transparent tint, [mutate] keeps others unchanged. */
fun Drawable.tintDrawable(color: Int, backgroundColor: Int = 0, mutate: Boolean = false, alpha: Int = 255): Drawable {
    val drawable = if (mutate) mutate() else this
    DrawableCompat.setTint(drawable, if (color != 0) color else backgroundColor)
    DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN)
    drawable.alpha = alpha
    return drawable
}

fun tintDrawable(drawable: Drawable, color: Int): Drawable = drawable.tintDrawable(color, 0, true)

/** Tints [this] with [color], or with [default] when there is none. */
fun Drawable.tintDrawableOrDefault(color: Int?, default: Int, mutate: Boolean = true): Drawable =
    tintDrawable(color?.takeIf { it != -1 } ?: default, 0, mutate)

fun Drawable.tintDrawableOrDefault(color: Int?, context: Context?): Drawable =
    tintDrawableOrDefault(color, androidx.core.content.ContextCompat.getColor(context ?: appContext, R.color.iconActive))

fun tintDrawableOrDefault(drawable: Drawable, color: Int?, default: Int): Drawable = drawable.tintDrawableOrDefault(color, default)

fun Drawable.tintOrDefault(color: Int?, default: Int): Drawable = tintDrawableOrDefault(color, default)

fun Drawable.applyColor(color: Int, backgroundColor: Int = 0, mutate: Boolean = false): Drawable = tintDrawable(color, backgroundColor, mutate)

/** The colour with its red and blue swapped, as the editor stores colours. */
fun colorToBgr(color: Int): Int =
    Color.argb(Color.alpha(color), Color.blue(color), Color.green(color), Color.red(color))

@JvmName("toBgr")
fun Int.colorToBgr(): Int = colorToBgr(this)

fun Int.colorToHsv(): FloatArray = FloatArray(3).also { Color.colorToHSV(this, it) }

/** Hue in degrees, saturation and value in percent. */
fun FloatArray.hsvToIntArray(): IntArray = intArrayOf(Math.round(this[0]), Math.round(this[1] * 100), Math.round(this[2] * 100))

/** The third colour of the theme, for snackbar actions. */
val tertiaryColor: Int get() = androidx.core.content.ContextCompat.getColor(appContext, R.color.tertiary)

@JvmName("getTertiaryColorCall")
fun getTertiaryColor(): Int = tertiaryColor

// endregion

// region Image files

/** A fresh folder for images about to be uploaded, or null when the storage can't be written. */
fun getUploadTempFile(): File? = File(appContext.cacheDir, "upload").apply { mkdirs() }.takeIf { it.isDirectory }

/** Saves [bitmap] as JPEG of [quality] into [folder] under [name]; null when it can't be written. */
fun saveBitmap(bitmap: Bitmap, name: String, folder: File, quality: Int): File? = try {
    val file = File(folder, name)
    FileOutputStream(file).use { bitmap.compress(if (name.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, quality, it) }
    file
} catch (t: Throwable) {
    app.core.logThrowable(5, t)
    null
}

/** Turns [bitmap] upright by its EXIF [orientation] in degrees, and flips it as asked. */
fun rotateBitmap(bitmap: Bitmap, orientation: Int, flippedHorizontally: Boolean, flippedVertically: Boolean): Bitmap {
    if (orientation == 0 && !flippedHorizontally && !flippedVertically) return bitmap
    val matrix = Matrix().apply {
        postRotate(orientation.toFloat())
        postScale(if (flippedHorizontally) -1f else 1f, if (flippedVertically) -1f else 1f)
    }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

fun Bitmap.resizeBitmap(width: Int, height: Int): Bitmap = Bitmap.createScaledBitmap(this, width, height, true)

/** The image in [file] as Base64 text, for handing to the editor. */
fun base64FromImageFile(file: File): String = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)

@JvmName("base64Of")
fun File.base64FromImageFile(): String = base64FromImageFile(this)

// endregion
