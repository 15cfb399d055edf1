/*
 * Converts between stickers shown on a canvas and EditorElement records, in both directions.
 * stickerToElementIn reads a text or drawable sticker's content, media data, flip flags, rotation,
 * scale and position. It divides scale by the canvas base scale and position by the canvas width
 * and height, so the stored values are relative to the canvas. elementToSticker goes the other
 * way: it builds a text, SVG or bitmap sticker, loading images from a cache file, a local file or
 * the network. It then passes the sticker to applyElementToSticker, which multiplies scale and
 * position back by the canvas and hands the sticker to the caller's callback. Both directions use
 * the same flip bits (1 horizontal, 2 vertical) and the same 0xff alpha scaling.
 */
package com.dorderio.app.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.jetbrains.anko.AnkoAsyncContext;

import kotlin.jvm.functions.Function2;

import com.dorderio.app.utilities.FileUploadKt;
import com.dorderio.app.utilities.PingKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.widget.stickerView.DrawableSticker;
import com.dorderio.core.util.PicassoKt;
import com.dorderio.invitations.R;
import com.pixplicity.sharp.Sharp;
import com.squareup.picasso.Picasso;

import app.core.AppLogger;
import app.core.FragmentUtils;

import app.display.ResourceHelper;

import com.dorderio.core.util.FileOps;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;

import kotlin.math.MathKt;

import org.jetbrains.anko.AsyncKt;

import kotlin.Unit;

import com.dorderio.app.widget.stickerView.Sticker;
import com.dorderio.app.widget.stickerView.TextSticker;

import com.pixplicity.sharp.SharpPicture;
import com.dorderio.app.utilities.SvgSource;

public final class StickerConverter {
    
    /**
     * Supplies the base scale and pixel size that element scale and position are measured against.
     */
    public interface ScalableCanvas {
        float getBaseScale();
        int getHeight();
        int getWidth();
    }

    /**
     * The class keeps no fields, so this one shared instance can serve every caller.
     */
    public static final StickerConverter instance = new StickerConverter();

    public final EditorElement stickerToElement(Sticker sticker, ScalableCanvas target, boolean copyTextSettings) {
        // With a null list a new element is always created and added nowhere; for text stickers it
        // shares the sticker's TextSettings object unless the copy below replaces it.
        EditorElement element = stickerToElementIn(sticker, target, null);

        if (copyTextSettings && element.getType() == ElementType.textSticker) {
            // Give the element its own copy of the text settings
            final TextSettings textSettings = element.getTextSettings();
            element.setTextSettings(textSettings != null ? textSettings.clone() : null);
        }

        return element;
    }

    /**
     * When targetList holds an element with the sticker's id, that element is overwritten in
     * place; otherwise a new one is created and, if a list was given, inserted at its front.
     */
    public final EditorElement stickerToElementIn(Sticker sticker, ScalableCanvas target, List<EditorElement> targetList) {
        EditorElement targetElement = null;
        if (targetList != null) {
            // Linear search in which the first id match wins; Objects.equals also lets a null
            // sticker id match an element with a null id.
            for (EditorElement candidate : targetList) {
                if (Objects.equals(candidate.getId(), sticker.getId())) {
                    targetElement = candidate;
                    break;
                }
            }
        }

        final EditorElement element;
        if(sticker instanceof TextSticker) {
            element = targetElement != null ? targetElement : new EditorElement(sticker.getId(), ElementType.textSticker);
            final TextSticker item = (TextSticker) sticker;
            

            element.setText(item.text);
            element.setFillColor(item.fillColor);
            element.setTextSettings(item.textSettings);
            // Text elements take their size from the sticker's own width and height, while
            // drawable elements take theirs from the media size.
            element.setSize(new Size(sticker.width, sticker.height));
        } else if(sticker instanceof DrawableSticker) {
            element = targetElement != null ? targetElement : new EditorElement(sticker.getId(), toElementType(((DrawableSticker) sticker).type));
            final DrawableSticker item = (DrawableSticker)sticker;
            
            // Setting the type again matters when an existing element was reused, because its old
            // type would otherwise remain.
            element.setType(toElementType(item.type));
            element.setMediaId("");
            element.setBackgroundRemoved(item.media.getBackgroundRemoved());
            element.copyLicenseDataFrom(item.media);
            // Prefer the media's local file URL over its remote URL
            element.setUrl(item.media.getFileUrl() != null ? item.media.getFileUrl() : item.media.getUrl());
            element.setThumbUrl(item.media.getThumbUrl());
            // The values are copied into the element's own RectF rather than shared; when cropRect
            // is null, a reused element keeps its previous crop area.
            if (item.cropRect != null) {
                if (element.getCropArea() == null)
                    element.setCropArea(new RectF());
                
                element.getCropArea().set(item.cropRect);
            }

            element.setSize(new Size(item.media.getSize().getWidth(), item.media.getSize().getHeight()));
            // The fill color, stroke color and stroke width fields carry the sticker's SVG string,
            // SVG color and SVG opacity; elementToSticker reads them back from the same fields.
            element.setFillColor(item.getSvgString());
            element.setStrokeColor(item.getSvgColor());
            element.setStrokeWidth(item.getSvgOpacity());

            // Each vector fill becomes a shape child whose id is the fill index as text, which
            // elementToSticker later turns back into a number with Integer.parseInt.
            if (item.getFills() != null) {
                // A fresh list replaces any shapes a reused element already held.
                element.setVectorShapes(new ArrayList<>());
                final Collection<EditorElement> shapeElements = element.getVectorShapes();
                final Collection<DrawableSticker.VectorFill> shapes = (Collection<DrawableSticker.VectorFill>)item.getFills();
                for (DrawableSticker.VectorFill shape : shapes) {
                    final EditorElement shapeElement = new EditorElement(String.valueOf(shape.getIndex()), ElementType.shape);

                    // Fill color and opacity are stored only when the fill has an original
                    // opacity; otherwise the shape keeps them unset.
                    if (shape.getOriginalOpacity() != null) {
                        shapeElement.setFillColor(shape.getColor());
                        shapeElement.setOpacity(shape.getOriginalOpacity());
                    }

                    if (shape.getOriginalStrokeOpacity() != null) {
                        // The stroke color comes from the sticker-wide SVG color, not from the
                        // individual fill.
                        shapeElement.setStrokeColor(item.getSvgColor());
                        shapeElement.setStrokeOpacity(shape.getOriginalStrokeOpacity());
                    }

                    shapeElements.add(shapeElement);
                }
            } else
                element.setVectorShapes(null);
            
            element.setMediaId(item.media.getMediaId());
            element.setDescription(item.media.getDescription());
            element.setProvider(item.media.getProvider());
            element.setPurchaseJson(item.media.getPurchaseJson());
            element.setVersions(item.media.getVersions());
            element.setPriceCode(item.media.getPriceCode());

        } else {
            // A sticker that is neither text nor drawable yields a new element with the type
            // "error", even when a matching element exists in the list.
            element = new EditorElement(sticker.getId(), "error");
        }

        element.setLocked(sticker.locked);
        element.setFlippedHorizontally(sticker.flippedHorizontally);
        element.setFlippedVertically(sticker.flippedVertically);
        // Read the transformation with the flip reverted, then flip again
        if (sticker.flippedHorizontally || sticker.flippedVertically)
            sticker.flip((sticker.flippedHorizontally ? 1 : 0) | (sticker.flippedVertically ? 2 : 0), null, false);
        element.setRotation(sticker.getRotation());
        // Stored scale is relative to the canvas: a sticker scale of 3 on a base scale of 1.5 is
        // stored as 2, and applyElementToSticker multiplies it back to 3.
        element.setScale(sticker.getScale() / target.getBaseScale());
        // The point returned by mapPoint is taken while the flip is reverted, then divided by the
        // canvas size below.
        element.setPosition(sticker.mapPoint(null, null, null));
        if (sticker.flippedHorizontally || sticker.flippedVertically)
            sticker.flip((sticker.flippedHorizontally ? 1 : 0) | (sticker.flippedVertically ? 2 : 0), null, false);
        
        // Normalize the position to the canvas size
        element.getPosition().x /= target.getWidth();
        // For example, x = 540 on a canvas 1080 wide becomes 0.5.
        element.getPosition().y /= target.getHeight();
        
        element.setStartTime(sticker.startTime);
        element.setEndTime(sticker.endTime);
        element.setFadeTime(sticker.fadeTime);
        // Alpha 0..255 becomes 0..1; 128 is stored as about 0.502, and applyElementToSticker
        // rounds it back to 128.
        element.setOpacity((float)sticker.getAlpha() / 0xff);

        // Only the list variant refreshes the applicable actions, passing the canvas as a Context
        // when it is one; a reused element keeps its place in the list.
        if (targetList != null) {
            element.updateApplicableActions(target instanceof Context ? (Context)target : null);
            if (targetElement == null)
                targetList.add(0, element);
        }

        return element;
    }

    /**
     * Covers the three drawable types; any other value throws NoWhenBranchMatchedException, and a
     * null type fails in the switch itself.
     */
    private static ElementType toElementType(DrawableSticker.Type type) {
        switch (type) {
            case IMAGE:
                return ElementType.imageSticker;
            case ELEMENT:
                return ElementType.elementSticker;
            case SVG:
                return ElementType.svgSticker;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * T must be both a Context and a ScalableCanvas, because the weakly held host supplies
     * Resources here and the canvas in applyElementToSticker. Any throwable, including the checked
     * exceptions from URL and toURI, is rethrown unchanged through sneakyThrow.
     */
    public final <T extends Context & ScalableCanvas> void elementToSticker(final AnkoAsyncContext<T> context, final EditorElement element, Function2<? super AnkoAsyncContext<T>, ? super Sticker, Unit> onSuccess) {
        try {
            switch(element.getType()) {
                case textSticker: {
                    // Only the text sticker is built on the UI thread; the other branches create
                    // their sticker and call applyElementToSticker on the calling thread.
                    AsyncKt.uiThread(context, host -> {
                        applyElementToSticker(context, null, element, onSuccess, new TextSticker(element.getTextSettings(), element.getText() != null ? element.getText() : "", element.getFillColor()));
                        return Unit.INSTANCE;
                    });
                    break;
                }
                
                case svgSticker: {
                    final File file = new File(element.getUrl());
                    String sharpTag = Sharp.TAG;
                    final SharpPicture shape = UtilsKt.parseSvg(new SvgSource(file));
                    Drawable drawable;
                    
                    // If the SVG file cannot be parsed, a blank bitmap at the element's size is
                    // used; each side is at least 1 pixel, so a width of 0.4 rounds to 0 and
                    // becomes 1.
                    if (shape != null) {
                        drawable = FragmentUtils.toDrawable(shape);
                    } else {
                        final Context owner = context.getWeakRef().get();
                        final Resources resources = owner != null ? owner.getResources() : null;
                        // If the host has been collected, the method returns without ever invoking
                        // onSuccess.
                        if (resources == null)
                            return;
                        
                        Bitmap b = Bitmap.createBitmap(Math.max(1, MathKt.roundToInt(element.getSize().getWidth())), Math.max(1, MathKt.roundToInt(element.getSize().getHeight())), Bitmap.Config.ARGB_8888);
                        drawable = new BitmapDrawable(resources, b);
                    }

                    // Create the media and the SVG sticker
                    final Media media = new Media(Media.typeAsset);
                    media.setFileUrl(element.getUrl());
                    if (element.getSize() != null)
                        media.setSize(element.getSize());

                    final DrawableSticker sticker = new DrawableSticker(drawable, media, DrawableSticker.Type.SVG);
                    sticker.setSvgString(element.getFillColor());
                    sticker.setSvgColor(element.getStrokeColor());
                    sticker.setSvgOpacity(element.getStrokeWidth());

                    // Shape children are rebuilt as fills: a missing fill color becomes "#000000"
                    // with a null opacity, and stroke opacity is kept only when a stroke color is
                    // set.
                    if (!(element.getVectorShapes() == null || element.getVectorShapes().isEmpty())) {
                        sticker.setFills(new ArrayList<>());
                        final Iterable<EditorElement> shapes = element.getVectorShapes();
                        final Collection<DrawableSticker.VectorFill> shapeElements = sticker.getFills();

                        for (EditorElement vectorShape: shapes) {
                            shapeElements.add(new DrawableSticker.VectorFill(
                                    Integer.parseInt(vectorShape.getId()),
                                    vectorShape.getFillColor() != null ? vectorShape.getFillColor() : "#000000",
                                    vectorShape.getFillColor() != null ? vectorShape.getOpacity() : null,
                                    vectorShape.getStrokeColor() != null ? vectorShape.getStrokeOpacity() : null
                            ));
                        }
                    }

                    applyElementToSticker(context, null, element, onSuccess, sticker);
                    break;
                }
                
                case elementSticker:
                case imageSticker: {
                    File cacheFile = element.getUrl() != null && AppLogger.startsWithHttp(element.getUrl()) ? new File(ResourceHelper.cacheDirectory, element.getUrl().replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '-')) : null;

                    File imageFile;

                    // Source priority: an existing cache file, then a "file:" URL converted
                    // through its URI, then a non-http value used as a plain path; otherwise
                    // imageFile stays null and the image must be fetched.
                    if (cacheFile != null && cacheFile.exists()) {
                        imageFile = cacheFile;
                    } else if (cacheFile == null && element.getUrl() != null && element.getUrl().startsWith("file:")) {
                        imageFile = new File(new URL(element.getUrl()).toURI());
                    } else if (cacheFile == null && element.getUrl() != null && !AppLogger.startsWithHttp(element.getUrl())) {
                        imageFile = new File(element.getUrl());
                    } else {
                        imageFile = null;
                    }

                    // A remote URL is rewritten to the "/tab/" or "/mobile/" image folder,
                    // depending on the is_tablet resource.
                    String url = imageFile == null && element.getUrl() != null ?
                            UtilsKt.replaceImageFolder(element.getUrl(), ResourceHelper.getBoolResource(R.bool.is_tablet) ? "/tab/" : "/mobile/") :
                            null;

                    Bitmap bitmap = null;
                    // get() blocks until the load finishes; local files load at full size, and
                    // remote images are downscaled to the display size. Failures are logged at
                    // level 5 and leave bitmap null.
                    try {
                        bitmap = (imageFile != null ?
                                PicassoKt.loadFile(imageFile, Picasso.Priority.HIGH) :
                                PicassoKt.downscale(PicassoKt.loadPath(url, Picasso.Priority.HIGH), ResourceHelper.getDisplayMetrics().widthPixels, ResourceHelper.getDisplayMetrics().heightPixels)).get();
                    } catch (Throwable x) {
                        AppLogger.logThrowable(5, x);
                    }

                    // The fallback to the original URL, and then to the thumbnail, runs only when
                    // the rewritten folder URL does not pass isLinkAvailable.
                    if (bitmap == null && url != null && !PingKt.isLinkAvailable(url)) {
                        try {
                            bitmap = PicassoKt.downscale(PicassoKt.loadPath(element.getUrl(), Picasso.Priority.HIGH), ResourceHelper.getDisplayMetrics().widthPixels, ResourceHelper.getDisplayMetrics().heightPixels).get();
                            if (bitmap == null) {
                                bitmap = PicassoKt.loadPath(element.getThumbUrl(), Picasso.Priority.HIGH).get();
                            }
                        } catch (Throwable x) {
                            AppLogger.logThrowable(5, x);
                        }
                    }

                    // The media starts as local only when a file was found; a downloaded bitmap
                    // may switch it to local below.
                    final int type = imageFile != null ? Media.typeLocalUrl : Media.typeOnlineUrl;
                    final Media media = new Media(type);

                    media.copyLicenseDataFrom(element);
                    media.setBackgroundRemoved(element.getBackgroundRemoved());
                    
                    if (imageFile != null) {
                        media.setUrl(imageFile.getPath());
                        media.setFileUrl(imageFile.getPath());
                    }
                    else {
                        media.setUrl(element.getUrl());
                        media.setThumbUrl(element.getThumbUrl());

                        // A downloaded bitmap is written to the cache file so a later call finds
                        // it in the first branch above. It is saved as JPEG when the extension
                        // maps to image/jpeg and as PNG otherwise, at quality 90. If the write
                        // fails, the media stays an online URL.
                        if (bitmap != null && cacheFile != null) {
                            try {
                                try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                                    bitmap.compress(Objects.equals(FileUploadKt.getMimeTypeByExtension(FileOps.getExtension(cacheFile)), "image/jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
                                }
                                media.setType(Media.typeLocalUrl);
                                media.setUrl(cacheFile.getPath());
                                media.setFileUrl(cacheFile.getPath());
                                media.setThumbUrl(null);
                            } catch (Throwable x) {
                                AppLogger.logThrowable(5, x);
                            }
                        }
                    }

                    // Media size follows the decoded bitmap; without a bitmap, a blank one is
                    // created at the element's size, at least 1 pixel per side.
                    if (bitmap != null) {
                        media.setSize(new Size(bitmap.getWidth(), bitmap.getHeight()));
                    } else if (element.getSize() != null) {
                        // Empty fallback bitmap in the element's size
                        bitmap = Bitmap.createBitmap(
                            Math.max(1, MathKt.roundToInt(element.getSize().getWidth())),
                            Math.max(1, MathKt.roundToInt(element.getSize().getHeight())),
                            Bitmap.Config.ARGB_8888);

                        media.setSize(element.getSize());
                    }

                    final Context owner = context.getWeakRef().get();
                    final Resources resources = owner != null ? owner.getResources() : null;
                    // As in the SVG branch, a collected host ends the method with no callback.
                    if (resources == null)
                        return;
                    
                    Drawable drawable = new BitmapDrawable(resources, bitmap);
                    // Only elementSticker maps to ELEMENT; the imageSticker case gets IMAGE.
                    final DrawableSticker.Type stickerType = element.getType() == ElementType.elementSticker ? DrawableSticker.Type.ELEMENT : DrawableSticker.Type.IMAGE;
                    applyElementToSticker(context, null, element, onSuccess, new DrawableSticker(drawable, media, stickerType));
                    break;
                }
                    
                default:
                    // Any other element type reaches the callback with a null sticker.
                    applyElementToSticker(context, null, element, onSuccess, null);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The unchecked cast lets a checked exception leave without a throws clause; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (E) thrown;
    }

    /**
     * When canvas is null, it is taken from the weakly held host; if that is missing or not a
     * ScalableCanvas, the method returns without invoking block. The matrix is built in order:
     * scale, flip, rotate, then translate.
     */
    public static final <T extends Context> void applyElementToSticker(AnkoAsyncContext<T> asyncContext, ScalableCanvas canvas, EditorElement element, Function2<? super AnkoAsyncContext<T>, ? super Sticker, Unit> block, Sticker sticker) {
        if (sticker != null) {
            if (canvas == null) {
                final Object referenced = asyncContext.getWeakRef().get();
                canvas = referenced instanceof ScalableCanvas ? (ScalableCanvas) referenced : null;
                if (canvas == null)
                    return;
            }
            sticker.id = element.getId();
            sticker.setAlpha(MathKt.roundToInt(element.getOpacity() * 0xff));
            sticker.locked = element.getLocked();
            sticker.flippedHorizontally = element.getFlippedHorizontally();
            sticker.flippedVertically = element.getFlippedVertically();
            sticker.startTime = element.getStartTime();
            sticker.endTime = element.getEndTime();
            sticker.fadeTime = element.getFadeTime();
            // setScale replaces the whole matrix, discarding any earlier transform; an element
            // scale of 2 on a base scale of 1.5 gives 3.
            sticker.matrix.setScale(element.getScale() * canvas.getBaseScale(), element.getScale() * canvas.getBaseScale());

            // Any element that is not a text sticker is assumed to carry a DrawableSticker here,
            // so a mismatched pair would fail the cast.
            if (element.getType() == ElementType.textSticker) {
                ((TextSticker) sticker).buildLayout();
            } else {
                DrawableSticker ds = (DrawableSticker) sticker;
                // Crop coordinates are truncated to whole pixels, so 10.9 becomes 10.
                ds.cropRect = element.getCropArea() != null ? new Rect((int)element.getCropArea().left, (int)element.getCropArea().top, (int)element.getCropArea().right, (int)element.getCropArea().bottom) : null;
                ds.invalidate(null, null);
            }

            // Uses the same bit values as stickerToElementIn: 1 for horizontal, 2 for vertical, 3
            // for both.
            int b = 0;
            b |= (sticker.flippedHorizontally ? 1 : 0);
            b |= (sticker.flippedVertically ? 2 : 0);
            if (b != 0)
                sticker.flip(b, null, false);

            sticker.matrix.postRotate(element.getRotation());
            // The position is scaled back to pixels: 0.5 on a canvas 1080 wide gives 540. Because
            // the translation is applied last, rotation happens before the sticker is moved.
            sticker.matrix.postTranslate(element.getPosition().x * canvas.getWidth(), element.getPosition().y * canvas.getHeight());
        }

        // The block runs even when sticker is null, so callbacks must accept a null sticker.
        block.invoke(asyncContext, sticker);
    }
}
