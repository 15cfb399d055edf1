/*
 * Runs an image-cropping screen: it takes a source image from the launching intent's bundle or
 * from a picker, asks for camera or storage permission when the cropper library says one is
 * needed, decodes the image, and shows it in a CropImageView with aspect-ratio controls and menu
 * actions. SVG files are rendered to a bitmap off the main thread, and other images are loaded
 * resized to the display. Control runs from onCreate, through a permission request or the picker,
 * to loadImage and then showImage. After a 500 ms delay, showImage applies the initial crop
 * rectangle and sets imageLoaded, the flag that gates cropImage. Because the shown bitmap can be
 * smaller than the source, originalWidth/Height and bitmapWidth/Height are shared state: they
 * scale rectangles into the view, and finishWithResult scales the crop back out. The outcome goes
 * back to the caller as a CropImage.ActivityResult, or as RESULT_CANCELED from back, up, a
 * canceled picker or a denied storage permission.
 */
package com.dorderio.app.utilities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.dorderio.app.utilities.test.crop
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.fetch
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.loadUri
import com.dorderio.core.util.parseIntegerPlain
import com.dorderio.core.util.resizeToDisplay
import com.dorderio.core.view.Button
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageOptions
import com.theartofdev.edmodo.cropper.CropImageView

import com.dorderio.core.util.fixed
import app.core.AppLogger
import com.dorderio.app.utilities.SvgSource

import java.io.File
import java.io.IOException
import java.net.URL

import kotlin.math.roundToInt

import org.jetbrains.anko.uiThread

/**
 * Activity that crops an image with [CropImageView], using the source uri and the options passed in the intent bundle.
 */
class CropImageActivity : ToolbarActivity(),
        CropImageView.OnSetImageUriCompleteListener,
    CropImageView.OnCropImageCompleteListener {

    /**
     * Read from the intent bundle in onCreate, or replaced by the picker result in
     * onActivityResult. A null or Uri.EMPTY value in onCreate sends the user to the picker instead
     * of loading.
     */
    var sourceUri: Uri? = null

    /** The crop image view options taken from the intent. */
    lateinit var options: CropImageOptions

    /**
     * The size of the original image.
     *
     * Used to scale crop coordinates between the original image and the loaded bitmap.
     */
    private var originalWidth = 0

    /**
     * Zero means unknown. showImage fills it from the bitmap only while it is still zero, and both
     * scaling steps treat zero or negative values as unknown and use a factor of 1.
     */
    private var originalHeight = 0

    /**
     * The size of the bitmap loaded into the crop view.
     */
    private var bitmapWidth = 0

    /**
     * Stays zero until showImage receives a non-null bitmap. Both scaling factors need it to be
     * positive.
     */
    private var bitmapHeight = 0

    /** Is there a valid image loaded? */
    private var imageLoaded = false

    /** Finishes without an output image when [CropImageOptions.noOutputImage] is set, otherwise saves the crop to the output uri. */
    fun cropImage() {
        // The Done button and the crop menu item both land here. The call does nothing until
        // showImage's delayed block sets imageLoaded.
        if (imageLoaded) {
            if (options.noOutputImage)
                // No save runs, so there is no output uri; a sample size of 1 is passed through
                // into the result.
                finishWithResult(null, null, 1)
            else {
                // Uses outputUri unless it is null or Uri.EMPTY. Otherwise a temp file in cacheDir gets
                // an extension that follows the compress format. A failure to create it is
                // rethrown unchecked.
                val outputUri = options.outputUri?.takeIf { it != Uri.EMPTY } ?: try {
                    // Example: the PNG format gives a generated name ending in .png inside
                    // cacheDir.
                    Uri.fromFile(File.createTempFile("cropped", when (options.outputCompressFormat) {
                        Bitmap.CompressFormat.JPEG -> ".jpg"
                        Bitmap.CompressFormat.PNG -> ".png"
                        else -> ".webp"
                    }, cacheDir))
                } catch (e: IOException) {
                    throw RuntimeException("Failed to create temp file for output image", e)
                }
                // The save runs asynchronously. When it finishes, the library calls
                // onCropImageComplete, which ends the activity through finishWithResult; that
                // listener is attached only between onStart and onStop.
                findViewById<CropImageView>(R.id.cropImageView).saveCroppedImageAsync(
                    outputUri,
                    options.outputCompressFormat,
                    options.outputCompressQuality,
                    options.outputRequestWidth,
                    options.outputRequestHeight,
                    options.outputRequestSizeOptions
                )
            }
        }
    }

    /**
     * Reads the size of the source image and loads it into the crop view.
     */
    private fun loadImage() {
        // When noOutputImage is set, the original size comes from outputRequestWidth/outputRequestHeight in onCreate, so the header is not
        // read. A read failure logs, toasts and returns before anything is loaded.
        if (!options.noOutputImage && sourceUri != null) {
            try {
                // sourceUri is non-null here because of the enclosing check. The local
                // BitmapFactory.Options shadows the activity's options field inside this block.
                contentResolver.openInputStream(sourceUri!!).use { inputStream ->
                    val options = BitmapFactory.Options()
                    // With inJustDecodeBounds set, decodeStream reads only the header: it fills
                    // outWidth/outHeight and returns no bitmap, so a large image is not decoded
                    // just to measure it. On a decode error BitmapFactory sets both to -1;
                    // showImage leaves that value in place, and the scaling treats it as unknown.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(inputStream, null, options)
                    originalWidth = options.outWidth
                    originalHeight = options.outHeight
                }
            } catch (e: Throwable) {
                AppLogger.logThrowable(6, e)
                toastCantProcessRequest()
                return
            }
        }

        // The progress indicator stays visible until showImage's delayed block hides it.
        setProgressVisibility(View.VISIBLE)
        // Clears any earlier selection before the new image arrives.
        findViewById<CropImageView>(R.id.cropImageView).cropRect = null

        // SVG detection looks only at whether the uri string ends in .svg, ignoring case. Every
        // other uri goes through the bitmap loader in the else branch.
        if (sourceUri?.toString()?.endsWith(".svg", true) == true) {
            doAsyncLogged {
                // File uris are read in place by converting through URL to a File. Any other
                // scheme is copied into a temp file in cacheDir so that SvgSource can be given a
                // File.
                val svgFile = if (sourceUri?.scheme == "file") {
                    File(URL(sourceUri.toString()).toURI())
                } else {
                    // If openInputStream returns null, the copy is skipped and the temp file stays
                    // empty.
                    File.createTempFile("source", ".svg", cacheDir).also { file ->
                        contentResolver.openInputStream(sourceUri!!)?.use { input ->
                            file.outputStream().use { input.copyTo(it) }
                        }
                    }
                }
                // A null parse result leaves picture null, which makes the bitmap null and ends in
                // the cannot-load toast.
                val picture = parseSvg(SvgSource(svgFile))?.picture
                val bitmap = try {
                    picture?.run {
                        // From API 28, Bitmap.createBitmap(Picture) builds the bitmap directly.
                        // Older levels draw the picture onto an ARGB_8888 bitmap of the picture's
                        // own width and height.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Bitmap.createBitmap(this)
                        } else {
                            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                                Canvas(bitmap).drawPicture(this@run)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    AppLogger.logThrowable(6, e)
                    null
                }
                // The bitmap is passed back to the main thread because showImage changes views.
                uiThread {
                    it.showImage(bitmap)
                }
            }
        } else {
            // The first callback argument is ignored, and the bitmap, possibly null, goes straight
            // to showImage.
            loadUri(sourceUri).resizeToDisplay().fetch(this) { _, it ->
                showImage(it)
            }
        }
    }

    /**
     * Called on the main thread by both loading paths, with a bitmap that may be null.
     */
    private fun showImage(bitmap: Bitmap?) {
        // Sizes already read from the file header, or seeded from outputRequestWidth/outputRequestHeight in onCreate, take
        // priority. The bitmap's own size is used only when nothing was read, as for an svg
        // rendered to a bitmap.
        if (originalWidth == 0)
            originalWidth = bitmap?.width ?: 0
        if (originalHeight == 0)
            originalHeight = bitmap?.height ?: 0
        // Only a real bitmap sets the displayed size. With null, bitmapWidth/Height keep their
        // earlier values, and if those are zero the scaling factors fall back to 1.
        bitmap?.let {
            bitmapWidth = it.width
            bitmapHeight = it.height
        }
        findViewById<CropImageView>(R.id.cropImageView).setImageBitmap(bitmap)
        bitmap?.let {
            // Starts with the full bitmap selected, so there is a selection before the delayed initialCropWindowRectangle
            // rectangle is applied.
            findViewById<CropImageView>(R.id.cropImageView).cropRect = Rect(0, 0, it.width, it.height)
        }

        // imageLoaded becomes true only here, after the delay. Until then cropImage ignores Done
        // and the crop menu item. The requested initialCropWindowRectangle replaces the whole-image selection
        // set above.
        runAfterDelay(500L) {
            // With no initialCropWindowRectangle the let yields null, so cropRect is set to null.
            findViewById<CropImageView>(R.id.cropImageView).cropRect = options.initialCropWindowRectangle?.let {
                // initialCropWindowRectangle is in original image pixels and the view holds a bitmap resized to the
                // display. Example: original 4000x3000, bitmap 1000x750 gives 0.25, so left 400
                // becomes 100. If either size is unknown or non-positive, the factor stays 1.
                val xCorrection = if (originalWidth > 0 && bitmapWidth > 0)
                    bitmapWidth.toFloat() / originalWidth
                else
                    1f
                val yCorrection = if (originalHeight > 0 && bitmapHeight > 0)
                    bitmapHeight.toFloat() / originalHeight
                else
                    1f
                // Edges are truncated with toInt, while finishWithResult rounds when scaling back,
                // so a round trip can shift an edge by a pixel.
                Rect(
                    (it.left * xCorrection).toInt(),
                    (it.top * yCorrection).toInt(),
                    (it.right * xCorrection).toInt(),
                    (it.bottom * yCorrection).toInt()
                )
            }
            // This block runs whether or not a bitmap arrived, so the progress indicator is hidden
            // in both cases.
            setProgressVisibility(View.GONE)
            imageLoaded = true
        }

        // A null bitmap from either loading path ends here with a toast; the activity stays open.
        if (bitmap == null)
            toastCantLoadImage()
    }

    /**
     * Does nothing unless both values are present and positive, so a half-typed or zero entry in
     * either field leaves the current ratio as it is. A valid pair locks the ratio and shows the
     * free-selection button that can release it.
     */
    private fun setAspectRatio(x: Int?, y: Int?) {
        if (x != null && y != null && x > 0 && y > 0) {
            findViewById<CropImageView>(R.id.cropImageView).setAspectRatio(x, y)
            findViewById<CropImageView>(R.id.cropImageView).setFixedAspectRatio(true)
            (findViewById<View>(R.id.bFreeSelection) as Button).visibility = View.VISIBLE
        }
    }

    /**
     * Builds the caller's result from the crop view's current state. uri and error come from the
     * library's save result, or are both null with a sample size of 1 on the noOutputImage path.
     */
    private fun finishWithResult(uri: Uri?, error: Exception?, sampleSize: Int) {

        // 204 is the crop error result code
        val resultCode = if (error == null) Activity.RESULT_OK else 204

        // Maps the crop from the loaded bitmap back to original image pixels, the inverse of the
        // scaling applied when initialCropWindowRectangle is shown. Example: original 4000 wide, bitmap 1000 wide gives
        // 4.0, so a crop left of 100 becomes 400. A factor of 1 on both axes passes the view's
        // values through unchanged.
        val xCorrection = if (originalWidth > 0 && bitmapWidth > 0)
            originalWidth.toFloat() / bitmapWidth
        else
            1f
        val yCorrection = if (originalHeight > 0 && bitmapHeight > 0)
            originalHeight.toFloat() / bitmapHeight
        else
            1f
        val method = CropImage.ActivityResult(
            findViewById<CropImageView>(R.id.cropImageView).imageUri,
            uri,
            error,
            if (xCorrection == 1f && yCorrection == 1f) {
                findViewById<CropImageView>(R.id.cropImageView).cropPoints
            } else {
                // cropPoints is a flat array of x,y pairs, so even indices scale by xCorrection
                // and odd ones by yCorrection. Example: points 100,50 with both factors at 4.0
                // become 400,200, kept as floats without rounding.
                findViewById<CropImageView>(R.id.cropImageView).cropPoints.mapIndexed { i, it ->
                    it * (if (i % 2 == 0) xCorrection else yCorrection)
                }.toFloatArray()
            },
            if (xCorrection == 1f && yCorrection == 1f) {
                findViewById<CropImageView>(R.id.cropImageView).cropRect
            } else {
                // Each rect edge is rounded to the nearest pixel. Example: left 33 with a factor
                // of 1.5 gives 49.5, which becomes 50.
                findViewById<CropImageView>(R.id.cropImageView).cropRect.let {
                    Rect((it.left * xCorrection).roundToInt(),
                            (it.top * yCorrection).roundToInt(),
                            (it.right * xCorrection).roundToInt(),
                            (it.bottom * yCorrection).roundToInt())
                }
            },
            findViewById<CropImageView>(R.id.cropImageView).rotatedDegrees,
            if (xCorrection == 1f && yCorrection == 1f) {
                findViewById<CropImageView>(R.id.cropImageView).wholeImageRect
            } else {
                // Scaled the same way as the crop rect. Example: a 1000x750 bitmap with a factor
                // of 4 on both axes reports 4000x3000.
                findViewById<CropImageView>(R.id.cropImageView).wholeImageRect.let {
                    Rect((it.left * xCorrection).roundToInt(),
                            (it.top * yCorrection).roundToInt(),
                            (it.right * xCorrection).roundToInt(),
                            (it.bottom * yCorrection).roundToInt())
                }
            },
            sampleSize
        )

        setResult(
            resultCode,
            Intent().apply {
                // All extras from the launching intent, including the options bundle, are copied
                // back beside the result.
                putExtras(intent)
                putExtra("CROP_IMAGE_EXTRA_RESULT", method)
            }
        )
        finish()
    }

    /**
     * Used by back, up, a canceled picker and a denied storage permission. No data intent is
     * attached.
     */
    private fun cancelCrop() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    @SuppressLint("SetTextI18n")
    private fun setRatioButton(view: TextView, x: Int, y: Int, hideTextView: Boolean) {
        if (!hideTextView)
            // The square button passes hideTextView as true, so it keeps its layout text but still
            // sets 1:1 when clicked.
            view.text = "${x.fixed}:${y.fixed}"
        view.setOnClickListener { setAspectRatio(x, y) }
    }

    private fun tintMenuIcon(menu: Menu, itemId: Int, @ColorInt color: Int) {
        menu.findItem(itemId)?.run {
            try {
                icon?.let { icon ->
                    icon.mutate()
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    setIcon(icon)
                }
            } catch (t: Throwable) {
                AppLogger.logThrowable(6, t)
            }
        }
    }

    /**
     * Reached through the listener set in onStart once saveCroppedImageAsync finishes. Success and
     * failure both end the activity.
     */
    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        finishWithResult(result.uri, result.error, result.sampleSize)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Each control is handed to its matching crop.button or crop.textField entry before any
        // listeners are set.
        crop.button.done.set(findViewById<FloatingActionButton>(R.id.bDone))
        crop.button.freeSelection.set(findViewById<Button>(R.id.bFreeSelection))
        crop.button.ratio16to9.set(findViewById<Button>(R.id.b16to9))
        crop.button.ratio9to16.set(findViewById<Button>(R.id.b9to16))
        crop.button.ratio4to3.set(findViewById<Button>(R.id.b4to3))
        crop.button.ratio3to4.set(findViewById<Button>(R.id.b3to4))
        crop.button.ratioSquare.set(findViewById<Button>(R.id.bSquare))

        crop.textField.x.set(findViewById<TextInputEditText>(R.id.etAspectX))
        crop.textField.y.set(findViewById<TextInputEditText>(R.id.etAspectY))

        (findViewById<View>(R.id.bDone) as FloatingActionButton).setOnClickListener {
            cropImage()
        }

        // A fixed ratio from options hides all ratio controls, and none of the listeners in the
        // else branch are set.
        if (options.fixAspectRatio)
            (findViewById<View>(R.id.rlAspectRatioControls) as HorizontalScrollView).visibility = View.GONE
        else {
            // If the view already starts with a fixed ratio, the free-selection button is shown so
            // the user can release it.
            if (findViewById<CropImageView>(R.id.cropImageView).isFixAspectRatio) {
                (findViewById<View>(R.id.bFreeSelection) as Button).visibility = View.VISIBLE
            }
            (findViewById<View>(R.id.etAspectY) as TextInputEditText).clearFocusOnImeAction {
                // Pressing the IME action on the Y field reapplies the current values of both
                // fields.
                setAspectRatio(
                    findViewById<TextInputEditText>(R.id.etAspectX).getTrimmedText().parseIntegerPlain(),
                    findViewById<TextInputEditText>(R.id.etAspectY).getTrimmedText().parseIntegerPlain()
                )
            }
            (findViewById<View>(R.id.etAspectX) as TextInputEditText).addTextReplacer { text ->
                text.parseIntegerPlain()?.let {
                    // Each edit parses the new text and pairs it with the other field's current
                    // value. The returned value goes back to addTextReplacer and is null when the
                    // text is not an integer.
                    setAspectRatio(it, findViewById<TextInputEditText>(R.id.etAspectY).getTrimmedText().parseIntegerPlain())
                    it.fixed
                }
            }
            (findViewById<View>(R.id.etAspectY) as TextInputEditText).addTextReplacer { text ->
                text.parseIntegerPlain()?.let {
                    setAspectRatio(findViewById<TextInputEditText>(R.id.etAspectX).getTrimmedText().parseIntegerPlain(), it)
                    it.fixed
                }
            }
            (findViewById<View>(R.id.bFreeSelection) as Button).setOnClickListener {
                // Clears the ratio and unlocks the crop window; the button itself stays visible.
                findViewById<CropImageView>(R.id.cropImageView).run {
                    clearAspectRatio()
                    setFixedAspectRatio(false)
                }
            }
            setRatioButton(findViewById<View>(R.id.b16to9) as Button, 16, 9, false)
            setRatioButton(findViewById<View>(R.id.b9to16) as Button, 9, 16, false)
            setRatioButton(findViewById<View>(R.id.b4to3) as Button, 4, 3, false)
            setRatioButton(findViewById<View>(R.id.b3to4) as Button, 3, 4, false)
            setRatioButton(findViewById<View>(R.id.bSquare) as Button, 1, 1, true)
        }
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 200 is handled here; any other request code reaches only super.
        when (requestCode) {
            // Image picked from the chooser
            200 -> {
                // A result code other than OK or CANCELED changes nothing.
                if (resultCode == Activity.RESULT_CANCELED) {
                    cancelCrop()
                }
                if (resultCode == Activity.RESULT_OK) {
                    // The picked uri replaces sourceUri and follows the same permission-or-load
                    // path as onCreate. Request 201 is answered in onRequestPermissionsResult.
                    sourceUri = CropImage.getPickImageResultUri(this, data)
                    if (CropImage.isReadExternalStoragePermissionsRequired(this, sourceUri!!)) {
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
                    } else {
                        loadImage()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // If the bundle is missing, the source is null and the defaults from CropImageOptions
        // apply, which leads to the picker below.
        val bundle: Bundle? = intent.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE")
        sourceUri = bundle?.getParcelable<Uri>("CROP_IMAGE_EXTRA_SOURCE")
        // options is assigned before super.onCreate. onCreateView and onCreateOptionsMenu read
        // this lateinit field and would throw if they ran before it was set.
        options = bundle?.getParcelable<CropImageOptions>("CROP_IMAGE_EXTRA_OPTIONS") ?: CropImageOptions()
        if (options.noOutputImage) {
            // With noOutputImage set there is no header read, so outputRequestWidth/outputRequestHeight supply the original size used for
            // scaling.
            originalWidth = options.outputRequestWidth
            originalHeight = options.outputRequestHeight
        }

        super.onCreate(savedInstanceState)
        // When the activity is recreated with saved state, nothing is requested or loaded here.
        if (savedInstanceState == null) {
            // A null or empty source leads either to the 2011 camera-permission request or
            // straight to CropImage.startPickImageActivity.
            if (sourceUri == null || sourceUri == Uri.EMPTY) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropImage.isExplicitCameraPermissionRequired(this)) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 2011)
                } else {
                    CropImage.startPickImageActivity(this)
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropImage.isReadExternalStoragePermissionsRequired(this, sourceUri!!)) {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 201)
            } else {
                loadImage()
            }
        }

        if (options.activityTitle != null && options.activityTitle!!.isNotEmpty()) {
            title = options.activityTitle
        } else {
            setTitle(R.string.crop_image_activity_title)
        }
    }

    /**
     * Resource ids for the menu and layout that the base activity uses.
     */
    override val menuId get() = R.menu.crop_image_menu

    override val layoutId get() = R.layout.activity_crop_image

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)

        // Select all unlocks the aspect ratio in onOptionsItemSelected, so it is removed when the
        // ratio must stay fixed.
        if (options.fixAspectRatio)
            menu.removeItem(R.id.crop_image_menu_select_all)
        else
            crop.button.selectAll.set(menu.findItem(R.id.crop_image_menu_select_all))

        if (!options.allowRotation) {
            menu.removeItem(R.id.crop_image_menu_rotate_left)
            menu.removeItem(R.id.crop_image_menu_rotate_right)
        } else {
            // Left rotation is made visible only when counter-rotation is allowed. Otherwise it
            // keeps whatever visibility the menu resource gives it.
            if (options.allowCounterRotation) {
                val rotateLeft = menu.findItem(R.id.crop_image_menu_rotate_left)
                crop.button.rotateLeft.set(rotateLeft)
                crop.button.rotateRight.set(menu.findItem(R.id.crop_image_menu_rotate_right))
                rotateLeft?.isVisible = true
            } else {
                crop.button.rotateRight.set(menu.findItem(R.id.crop_image_menu_rotate_right))
            }
        }

        if (!options.allowFlipping) {
            menu.removeItem(R.id.crop_image_menu_flip)
        } else {
            crop.button.flip.set(menu.findItem(R.id.crop_image_menu_flip))
            crop.button.flipHorizontally.set(menu.findItem(R.id.crop_image_menu_flip_horizontally))
            crop.button.flipVertically.set(menu.findItem(R.id.crop_image_menu_flip_vertically))
        }

        val cropItem = menu.findItem(R.id.crop_image_menu_crop)
        crop.button.crop.set(cropItem)
        // The crop item keeps its menu title unless cropMenuCropButtonTitle is set.
        if (options.cropMenuCropButtonTitle != null && cropItem != null) {
            cropItem.title = options.cropMenuCropButtonTitle
        }
        var cropIcon: Drawable? = null
        try {
            // An icon id of 0 keeps the menu's own icon. A failed drawable lookup is logged and
            // leaves cropIcon null, which also skips tinting the crop item.
            options.cropMenuCropButtonIcon.let { iconResId ->
                if (iconResId != 0) {
                    cropIcon = ContextCompat.getDrawable(this, iconResId)
                    cropItem?.icon = cropIcon
                }
            }
        } catch (e: Throwable) {
            AppLogger.logThrowable(6, e)
        }
        // A tint of 0 leaves icons untinted. The crop icon is tinted only when a custom icon from
        // cropMenuCropButtonIcon was loaded.
        options.activityMenuIconColor.takeIf { it != 0 }?.let { tintColor ->
            tintMenuIcon(menu, R.id.crop_image_menu_rotate_left, tintColor)
            tintMenuIcon(menu, R.id.crop_image_menu_rotate_right, tintColor)
            tintMenuIcon(menu, R.id.crop_image_menu_flip, tintColor)
            if (cropIcon != null) {
                tintMenuIcon(menu, R.id.crop_image_menu_crop, tintColor)
            }
        }
        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up button cancels, just as back does.
            android.R.id.home -> cancelCrop()
            R.id.crop_image_menu_crop -> cropImage()
            // Rotates by rotationDegrees degrees, negated for the left button.
            R.id.crop_image_menu_rotate_left -> findViewById<CropImageView>(R.id.cropImageView).rotateImage(-options.rotationDegrees)
            R.id.crop_image_menu_rotate_right -> findViewById<CropImageView>(R.id.cropImageView).rotateImage(options.rotationDegrees)
            R.id.crop_image_menu_flip_horizontally -> findViewById<CropImageView>(R.id.cropImageView).flipImageHorizontally()
            R.id.crop_image_menu_flip_vertically -> findViewById<CropImageView>(R.id.cropImageView).flipImageVertically()
            R.id.crop_image_menu_select_all -> {
                findViewById<CropImageView>(R.id.cropImageView).run {
                    // Any fixed ratio is dropped first so that the window can cover the whole
                    // image.
                    setFixedAspectRatio(false)
                    cropRect = wholeImageRect
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every item handled in the when block is reported as consumed.
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Storage permission for reading the source image
        if (requestCode == 201) {
            // An empty grantResults array, as from an interrupted request, counts as denied.
            if (sourceUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImage()
            } else {
                iToastRes(R.string.crop_image_activity_no_permissions)
                cancelCrop()
            }
        }
        // Camera permission for capturing the source image
        if (requestCode == 2011) {
            // CropImage.startPickImageActivity runs whatever the camera permission answer was.
            CropImage.startPickImageActivity(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Both listeners are attached here and cleared in onStop, so view callbacks reach this
        // activity only while it is started.
        findViewById<CropImageView>(R.id.cropImageView).setOnSetImageUriCompleteListener(this)
        findViewById<CropImageView>(R.id.cropImageView).setOnCropImageCompleteListener(this)
    }

    override fun onStop() {
        super.onStop()
        findViewById<CropImageView>(R.id.cropImageView).setOnSetImageUriCompleteListener(null)
        findViewById<CropImageView>(R.id.cropImageView).setOnCropImageCompleteListener(null)
    }

    override fun onSetImageUriComplete(view: CropImageView, uri: Uri, error: Exception?) {
        // On success, options are applied to the loaded uri. Unlike showImage's delayed path,
        // initialCropWindowRectangle is used here without scaling. An error ends the activity with
        // the error result code through finishWithResult.
        if (error == null) {
            options.initialCropWindowRectangle?.let {
                findViewById<CropImageView>(R.id.cropImageView).cropRect = it
            }
            // A negative initialRotation keeps the view's rotation.
            if (options.initialRotation > -1) {
                findViewById<CropImageView>(R.id.cropImageView).rotatedDegrees = options.initialRotation
            }
        } else {
            finishWithResult(null, error, 1)
        }
    }

    override fun handleBackPress() {
        // cancelCrop already calls finish, and super still runs after it.
        cancelCrop()
        super.handleBackPress()
    }

    companion object {
        const val UNSET = 0
    }
}
