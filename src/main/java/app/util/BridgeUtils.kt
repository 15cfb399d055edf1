/*
 * A grab-bag singleton of helpers, most of them stateless, covering several unrelated areas. It
 * reads JSON text into maps and pulls typed members out of them, throwing ParseException on bad
 * input. It copies streams and collections into arrays, and does four-limb modular arithmetic on
 * 32-bit IntArrays, writing results in place. It loads and decrypts PDFs, and drives a WebView
 * bridge by building JavaScript strings that are sent through evaluateJs or evaluateAndDo. It
 * derives two JOSE keys from a content key, and formats weekday names. The file-level suppression
 * lets undispatchedWithContext call coroutine thread-context functions that are not otherwise
 * visible here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.app.Activity
import android.widget.ImageView
import com.dorderio.app.utilities.prepareRender
import com.squareup.picasso.RequestCreator

import app.ui.StringValueCallback

import app.util.WeekDayFormatter

import kotlin.text.Charsets

import com.dorderio.app.activity.main.JsValueCallback
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getTempContentUriFolder
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.dorderio.app.utilities.toLogString
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.shaded.json.JSONObject
import com.nimbusds.jose.util.Base64URL

import app.util.ContextContinuation

import app.util.LabelFormatter

import com.nimbusds.jose.shaded.json.parser.JSONParser

import com.nimbusds.jose.shaded.json.JSONStyle

import app.core.logInfo
import app.core.logThrowable
import app.core.logVerbose

import math.field.FieldMath

import app.util.Holder

import app.util.HEX_DIGITS
import com.dorderio.core.util.intToBytes

import com.dorderio.core.util.Marker

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

import okio.ByteString
import okio.SegmentedByteString

import org.threeten.bp.DayOfWeek
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.ChronoField

/**
 * Serves as both the WeekDayFormatter and the LabelFormatter through the single format override at
 * the end.
 */
object BridgeUtils : WeekDayFormatter, LabelFormatter {
    /** Renders page [position] of [project] for [target], see com.dorderio.app.utilities.prepareRender. */
    fun prepareRender(
        activity: Activity, project: Project, position: Int, target: ImageView?, size: RenderSize = RenderSize.MEDIUM,
        onLoaded: ((RequestCreator) -> Unit)? = null, callback: ((RequestCreator, Boolean) -> Unit)? = null
    ) = activity.prepareRender(project, position, target, size) { creator, fromCache ->
        onLoaded?.invoke(creator)
        // onLoaded receives the RequestCreator before callback receives it with the Boolean from
        // the underlying render call; a null lambda is skipped.
        callback?.invoke(creator, fromCache)
    }

    /**
     * Zero-length array that toObjectArray returns for an empty collection, so empty results
     * allocate nothing.
     */
    val EMPTY_OBJECTS = arrayOf<Any?>()
    /**
     * Limbs are least significant first, matching the carry order in addModP; addModP and
     * addWithReduction compare a sum against it to decide whether to reduce once more.
     */
    val FIELD_PRIME: IntArray = intArrayOf(-1, -1, -1, -3)
    val NAF_DIGITS: IntArray = intArrayOf(1, 0, 0, 4, -2, -1, 3, -4)
    val NAF_DIGITS_ALT: IntArray = intArrayOf(-1, -1, -1, -5, 1, 0, -4, 3)
    /**
     * Big-endian 32-bit value 1, written first into each key-derivation message as the round
     * counter.
     */
    val INT_ONE_BYTES: ByteArray = byteArrayOf(0, 0, 0, 1)
    /**
     * Four zero bytes stand in as the length prefix when apu or apv is null, so the message layout
     * stays fixed.
     */
    val EMPTY_LENGTH_BYTES: ByteArray = byteArrayOf(0, 0, 0, 0)
    /**
     * Appended last to the encryption-key message; the integrity message ends with INT_LABEL
     * instead, so the two digests differ even for the same inputs.
     */
    val ENC_LABEL: ByteArray = byteArrayOf(69, 110, 99, 114, 121, 112, 116, 105, 111, 110)
    val INT_LABEL: ByteArray = byteArrayOf(73, 110, 116, 101, 103, 114, 105, 116, 121)

    fun toJsonString(map: Map<String, *>): String {
        return JSONObject.toJSONString(map, JSONStyle.NO_COMPRESS)
    }

    /**
     * The length limit is disabled here because parseJsonLimited skips the check for any negative
     * maxLength.
     */
    @kotlin.Throws(ParseException::class)
    fun parseJson(json: String): MutableMap<String?, *> {
        return parseJsonLimited(json, -1)
    }

    @kotlin.Throws(ParseException::class)
    fun parseJsonLimited(json: String, maxLength: Int): MutableMap<String?, *> {

        // The limit counts UTF-16 chars, not bytes; a maxLength of 0 accepts only the empty
        // string, which the parser then rejects.
        if (maxLength >= 0) {

            if (json.length > maxLength) {
                throw ParseException("The parsed string is longer than the max accepted size of ${maxLength} characters", 0)
            }
        }

        var parsedObject: Any?

        try {
            // Parser errors, other exceptions and stack overflow from deep nesting are all turned
            // into java.text.ParseException at offset 0, so callers handle one exception type.
            parsedObject = JSONParser(640).parse(json)

        } catch (e: com.nimbusds.jose.shaded.json.parser.ParseException) {
            throw ParseException("Invalid JSON: ${e.message}", 0)

        } catch (e: Exception) {
            throw ParseException("Unexpected exception: ${e.message}", 0)

        } catch (e: StackOverflowError) {
            // StackOverflowError is an Error, not an Exception, so the catch above does not absorb
            // it and this branch sees it.
            throw ParseException("Excessive JSON object and / or array nesting", 0)
        }

        // A top-level array, string or number parses successfully but is rejected here; only an
        // object is returned.
        if (parsedObject !is JSONObject) {
            throw ParseException("JSON entity is not an object", 0)
        }

        return parsedObject
    }

    fun getList(map: Map<String, Any?>, key: String): List<*>? {
        // The member must be a List; a missing or JSON-null member gives null, while another type
        // throws through getTypedValue.
        return getTypedValue(map, key, MutableList::class.java) as MutableList<*>?
    }

    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, Any?>, key: String): Map<String, Any?>? {
        // The map type is checked first, then each key, because a generic map from the parser
        // could hold non-String keys.
        val t =
            getTypedValue(map, key, MutableMap::class.java) as MutableMap<*, *>?
                ?: return null

        // Check for non-string names
        for (name in t.keys) {
            if (name !is String) {
                throw ParseException("JSON object member with key ${key} not a JSON object", 0)
            }
        }
        // Cast Map<?, ?> blindly to Map<String, Object>
        return t as Map<String, Any?>
    }

    fun getLong(map: Map<String, Any>, key: String): Long {
        // A missing member throws here rather than returning null; a fractional value is truncated
        // by toLong, so 2.9 becomes 2.
        val number = (getTypedValue(map, key, Number::class.java)) as Number?
            ?: throw ParseException("JSON object member with key ${key} is missing or null", 0)

        return number.toLong()
    }

    @Suppress("UNCHECKED_CAST")
    fun getStringList(map: Map<String, Any>, key: String): List<String>? {
        val list = getList(map, key) ?: return null

        try {
            // The cast is unchecked, so a non-String element only surfaces when toTypedArray
            // stores it into a String array and raises ArrayStoreException. The result is a
            // fixed-size list over that new array.
            return Arrays.asList(*(list as MutableList<String>).toTypedArray<String>())
        } catch (ex: ArrayStoreException) {
            throw ParseException("JSON object member with key \"${key}\" is not an array of strings", 0)
        }
    }

    fun getUri(map: Map<String, Any>, key: String): URI? {
        val uriString = getTypedValue(map, key, String::class.java) as String?
            ?: return null

        try {
            // A malformed URI is rethrown as ParseException with the syntax exception's message.
            return URI(uriString)
        } catch (ex: URISyntaxException) {
            throw ParseException(ex.message, 0)
        }
    }

    fun getBase64Url(map: Map<String, Any>, key: String): Base64URL? {
        val b64String = (getTypedValue(map, key, String::class.java)) as String?
            ?: return null
        return Base64URL(b64String)
    }

    fun getTypedValue(map: Map<String, Any?>, key: String, c: Class<*>): Any? {
        // A missing key and a key mapped to JSON null both return null, so callers cannot tell
        // them apart.
        var value = map[key] ?: return null

            // Check type
            if (!c.isAssignableFrom(value.javaClass)) {
                // The check uses isAssignableFrom, so subclasses pass; for example a Long member
                // satisfies Number.
                throw ParseException("Unexpected type of JSON object member with key ${key}", 0)
            }

            return value

    }

    fun readAllBytes(stream: InputStream): ByteArray {

        // Reads in 4096-byte chunks until read returns -1. The stream is not closed here, so the
        // caller still owns it.
        val byteArrayStream = ByteArrayOutputStream()
        val bytes = ByteArray(4096)

        while (true) {

            val bytesRead = stream.read(bytes, 0, bytes.size)

            if (bytesRead < 0) {
                return byteArrayStream.toByteArray()
            }

            byteArrayStream.write(bytes, 0, bytesRead)
        }
    }

    // Reads until length bytes arrived or the stream ended; returns the number of bytes read
    fun readFully(stream: InputStream, buffer: ByteArray, offset: Int, length: Int): Int {
        var total = 0
        while (total < length) {
            // Each read asks only for the bytes still missing. A read returning 0 just loops
            // again, and a return below length means the stream ended early.
            val bytesRead = stream.read(buffer, offset + total, length - total)
            if (bytesRead < 0) {
                break
            }
            total += bytesRead
        }
        return total
    }


    fun firstEntryAsMap(map: Map<*, *>): Map<*, *> {
        // Throws NoSuchElementException on an empty map. For a map with several entries, which one
        // comes first depends on that map's iteration order.
        val (key, value) = map.entries.iterator().next()
        return Collections.singletonMap(key, value)
    }

    fun toSingletonMap(pair: Pair<*, *>): Map<*, *> {
        return Collections.singletonMap(pair.first, pair.second)
    }

    /**
     * Grows a capacity so that it holds the given count under a 0.75 load factor; negative values
     * are returned unchanged.
     */
    fun growCapacity(capacity: Int): Int {
        var newCapacity = capacity
        if (newCapacity >= 0) {
            if (newCapacity < 3) {
                newCapacity++
            } else if (newCapacity < 1 shl 30) {
                // For example 3 gives 3 / 0.75 + 1 = 5, and 12 gives 17; below 3 the value only
                // grows by one, so 0 gives 1 and 2 gives 3.
                newCapacity = (newCapacity / 0.75f + 1.0f).toInt()
            } else {
                newCapacity = Int.MAX_VALUE
            }
        }
        return newCapacity
    }

    /**
     * Copies the collection's elements while trusting the iterator rather than size, so a
     * collection that changes during iteration still yields exactly the elements seen.
     */
    fun toObjectArray(collection: Collection<*>): Array<Any?> {
        var size = collection.size
        if (size != 0) {
            val it = collection.iterator()
            if (it.hasNext()) {
                var retval = arrayOfNulls<Any?>(size)
                var i = 0
                while (true) {
                    retval[i++] = it.next()
                    if (i >= retval.size) {
                        if (!it.hasNext()) return retval
                        // Grows by about half: at i = 4 the capacity becomes 13 ushr 1 = 6. If i *
                        // 3 + 1 overflows, the result is not above i, and the capacity is capped
                        // at 2147483645 or the copy fails.
                        var capacity = (i * 3 + 1) ushr 1
                        if (capacity <= i) {
                            if (i >= 2147483645) throw OutOfMemoryError() else capacity = 2147483645
                        }
                        retval = Arrays.copyOf(retval, capacity)
                    } else if (!it.hasNext()) return Arrays.copyOf(retval, i)
                }
            }
        }
        // Reached when size is 0 or the iterator is already empty.
        return EMPTY_OBJECTS
    }

    // Fills the given array when it is large enough, otherwise a new one of the same component type
    @Suppress("UNCHECKED_CAST")
    fun copyIntoArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        // An empty collection leaves the array as given, apart from a null written at index 0.
        val size = collection.size
        if (size == 0) {
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        }
        val it = collection.iterator()
        if (!it.hasNext()) {
            if (array.isNotEmpty()) {
                array[0] = null
            }
            return array
        }
        // The result reuses the caller's array when size fits, otherwise a new array of the same
        // component type, so a String[] argument yields a String[].
        var retval = if (size <= array.size) {
            array
        } else {
            java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        }
        var i = 0
        while (true) {
            retval[i++] = it.next()
            if (i >= retval.size) {
                if (!it.hasNext()) return retval
                var capacity = (i * 3 + 1) ushr 1
                if (capacity <= i) {
                    if (i >= 2147483645) throw OutOfMemoryError() else capacity = 2147483645
                }
                retval = Arrays.copyOf(retval, capacity)
            } else if (!it.hasNext()) {
                // When the caller's array was larger, a null is written right after the last
                // element to mark the end, and the same array is returned. For example, 2 elements
                // into an array of 5 set index 2 to null.
                if (retval === array) {
                    array[i] = null
                    return array
                }
                return Arrays.copyOf(retval, i)
            }
        }
    }

    fun sizeOrDefault(bytes: ByteString, def: Int): Int {
        // Only the exact value -1234567890 selects the full byte count; any other def, including
        // -1 or 0, is returned unchanged.
        return if (def == -1234567890) bytes.size else def
    }

    // Binary search in the segment directory for the segment holding pos
    internal fun segmentIndex(bytes: SegmentedByteString, pos: Int): Int {
        val directory = bytes.directory
        // The search runs over the first segments.size directory entries for pos + 1. An exact
        // match returns its index; otherwise low is returned.
        val key = pos + 1
        var low = 0
        var high = bytes.segments.size - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val midValue = directory[mid]
            if (midValue < key) {
                low = mid + 1
            } else if (midValue > key) {
                high = mid - 1
            } else {
                return mid
            }
        }
        // -low - 1 inverted equals low. For example, with entries [3, 7, 10], pos 5 searches for 6
        // and returns 1, while pos 6 matches 7 and also returns 1.
        val index = -low - 1
        return index.inv()
    }

    /**
     * Compares big bytes of besPrefix starting at index size with otherBesPrefix starting at
     * otherOffset; any big of 0 or less matches trivially.
     */
    fun regionMatches(besPrefix: ByteArray, size: Int, otherBesPrefix: ByteArray, otherOffset: Int, big: Int): Boolean {
        if (0 < big) {
            var j = 0
            while (true) {
                val k = j + 1
                // No bounds checks are made beyond the array accesses, so a range past either
                // array's end throws ArrayIndexOutOfBoundsException.
                if (besPrefix[j + size] != otherBesPrefix[j + otherOffset]) {
                    return false
                }
                if (k >= big) return true
                j = k
            }
        } else {
            return true
        }
    }

    val NO_DECISION: Marker = Marker("NO_DECISION")

    val SHARED_INSTANCE = Holder.SharedState()

    /**
     * Returns -1 when all four limbs are zero and 0 otherwise, without branching on the limb
     * values.
     */
    fun isZeroLimbs(x: IntArray): Int {

        var d = 0
        for (i in 0 until 4) {
            d = d or x[i]
        }
        // When d is 0 this gives -1, whose sign bit is set. Otherwise ushr 1 with the low bit kept
        // yields a positive nonzero value, minus 1 stays non-negative, and shr 31 gives 0.
        d = (d ushr 1 or (d and 1)) - 1
        return d shr 31
    }

    /**
     * Adds limb by limb as unsigned 32-bit values, carrying through a Long. x, y and z may be the
     * same array, because each limb is read before it is written.
     */
    fun addModP(x: IntArray, y: IntArray, z: IntArray) {
        var c = x[0].toLong() and 0xFFFFFFFFL
        c += (y[0].toLong() and 0xFFFFFFFFL)
        z[0] = c.toInt()
        c = c shr 32
        c += ((x[1].toLong() and 0xFFFFFFFFL) + (y[1].toLong() and 0xFFFFFFFFL))
        z[1] = c.toInt()
        c = c shr 32
        c += ((x[2].toLong() and 0xFFFFFFFFL) + (y[2].toLong() and 0xFFFFFFFFL))
        z[2] = c.toInt()
        c = c shr 32
        c += ((x[3].toLong() and 0xFFFFFFFFL) + (y[3].toLong() and 0xFFFFFFFFL))
        z[3] = c.toInt()
        c = c shr 32
        // The costlier isAtLeast comparison runs only on a carry out of the top limb or when the
        // top limb is already near its maximum. Either case triggers incrementInternal, which adds
        // the fixed constant once.
        if (c != 0L || z[3] ushr 1 >= 2147483646 && FieldMath.isAtLeast(z, FIELD_PRIME)) {
            incrementInternal(z)
        }
    }

    /**
     * z receives x minus y. On a borrow, the same fixed constant that incrementInternal adds is
     * subtracted instead.
     */
    fun subtractModP(x: IntArray, y: IntArray, z: IntArray) {
        val borrow = FieldMath.subtractWithBorrow(x, y, z)
        if (borrow != 0) {
            var c = z[0].toLong() and 0xFFFFFFFFL
            c -= 1L
            z[0] = c.toInt()
            // The signed shift keeps a borrow as -1, so subtracting 1 from a zero low limb
            // propagates through limbs 1 and 2.
            c = c shr 32
            if (c != 0L) {
                c += (z[1].toLong() and 0xFFFFFFFFL)
                z[1] = c.toInt()
                c = c shr 32
                c += (z[2].toLong() and 0xFFFFFFFFL)
                z[2] = c.toInt()
                c = c shr 32
            }
            // The top limb loses 2 plus any borrow, and the result wraps to 32 bits.
            z[3] = ((z[3].toLong() and 0xFFFFFFFFL) - 2L + c).toInt()
        }
    }

    /**
     * The 8-int temporary holds the full double-width product before reduceWide folds it back into
     * four limbs in z.
     */
    fun multiplyModP(x: IntArray, y: IntArray, z: IntArray) {
        val tt = IntArray(8)
        FieldMath.multiplyWide(x, y, tt)
        reduceWide(tt, z)
    }

    fun squareModP(x: IntArray, z: IntArray) {
        val tt = IntArray(8)
        FieldMath.squareWide(x, tt)
        reduceWide(tt, z)
    }

    /**
     * Squares x count times in a row, so count 3 gives x to the 8th. A count of 0 or less still
     * performs one squaring, because the check follows the first reduction.
     */
    fun squareRepeated(x: IntArray, count: Int, z: IntArray) {
        val tt = IntArray(8)
        FieldMath.squareWide(x, tt)
        var count = count
        while (true) {
            reduceWide(tt, z)
            // After the first round z is squared again, so z may alias x.
            count--
            if (count <= 0) {
                break
            }
            FieldMath.squareWide(z, tt)
        }
    }

    /**
     * Adds 1 to the low limb and 2 to the top limb, carrying through limbs 1 and 2. Overflow
     * beyond the top limb is dropped.
     */
    fun incrementInternal(z: IntArray) {
        var c = z[0].toLong() and 0xFFFFFFFFL
        c += 1L
        z[0] = c.toInt()
        c = c shr 32
        if (c != 0L) {
            c += (z[1].toLong() and 0xFFFFFFFFL)
            z[1] = c.toInt()
            c = c shr 32
            c += (z[2].toLong() and 0xFFFFFFFFL)
            z[2] = c.toInt()
            c = c shr 32
        }
        // Carries into limb 3 come only from the propagation above, and a carry out of limb 3 is
        // discarded by toInt.
        z[3] = ((z[3].toLong() and 0xFFFFFFFFL) + 2L + c).toInt()
    }

    /**
     * Adds the carry word x times the fixed constant into z, looping because that addition can
     * itself carry out of the top limb.
     */
    fun addWithReduction(x: Int, z: IntArray) {
        var carry = x
        while (carry != 0) {
            val xx = carry.toLong() and 0xFFFFFFFFL
            var c = (z[0].toLong() and 0xFFFFFFFFL) + xx
            z[0] = c.toInt()
            c = c shr 32
            if (c != 0L) {
                c += (z[1].toLong() and 0xFFFFFFFFL)
                z[1] = c.toInt()
                c = c shr 32
                c += (z[2].toLong() and 0xFFFFFFFFL)
                z[2] = c.toInt()
                c = c shr 32
            }
            // xx shl 1 adds twice the carry into the top limb, matching the 1 and 2 used by
            // incrementInternal.
            c += (z[3].toLong() and 0xFFFFFFFFL) + (xx shl 1)
            z[3] = c.toInt()
            carry = (c shr 32).toInt()
        }
        // A last conditional reduction brings a sum that is still at least FIELD_PRIME below it.
        if (z[3] ushr 1 >= 2147483646 && FieldMath.isAtLeast(z, FIELD_PRIME)) {
            incrementInternal(z)
        }
    }

    /**
     * Reduces an 8-limb product in zz to 4 limbs in z by folding the high half into the low half
     * with shifts and adds.
     */
    fun reduceWide(zz: IntArray, z: IntArray) {
        val x0 = zz[0].toLong() and 0xFFFFFFFFL
        val x1 = zz[1].toLong() and 0xFFFFFFFFL
        val x2 = zz[2].toLong() and 0xFFFFFFFFL
        val x3 = zz[3].toLong() and 0xFFFFFFFFL
        val x7 = zz[7].toLong() and 0xFFFFFFFFL
        // Each high limb is doubled and added into the one below it: t6 = zz6 + 2*zz7, t5 = zz5 +
        // 2*t6, t4 = zz4 + 2*t5. These Longs can exceed 32 bits and are carried below.
        val t6 = (zz[6].toLong() and 0xFFFFFFFFL) + (x7 shl 1)
        val t5 = (zz[5].toLong() and 0xFFFFFFFFL) + (t6 shl 1)
        val t4 = (zz[4].toLong() and 0xFFFFFFFFL) + (t5 shl 1)
        var c = x0 + t4
        z[0] = c.toInt()
        c = x1 + t5 + (c ushr 32)
        z[1] = c.toInt()
        c = x2 + t6 + (c ushr 32)
        z[2] = c.toInt()
        // The top limb takes x7 and twice t4, and the final carry out of it is handed to
        // addWithReduction.
        c = x3 + x7 + (t4 shl 1) + (c ushr 32)
        z[3] = c.toInt()
        addWithReduction((c ushr 32).toInt(), z)
    }

    /** The page count of [pdf] opened with [password]; -1 when it needs another password, -2 when it can't be read. */
    fun pdfPasswordStatus(context: Context, pdf: File, password: String): Int {
        return try {
            // use closes the document even when reading the page count throws.
            Loader.loadPDF(pdf, password).use { it.numberOfPages }
        } catch (e: InvalidPasswordException) {
            -1
        } catch (t: Throwable) {
            // A wrong password is caught above without logging; every other failure is logged at
            // level 5 before returning -2.
            logThrowable(5, t)
            -2
        }
    }

    fun loadThumbnail(
        context: Context,
        project: Project,
        position: Int,
        target: ImageView,
        progressView: View?,
        size: RenderSize = RenderSize.MEDIUM,
        refresh: Boolean,
        callback: Function2<Any?, Any?, Unit>?
    ) {
    }

    fun decryptPdf(
        context: Context,
        pdf: File,
        password: String,
        project: Project?,
        fileName: String?,
        overwrite: Boolean,
        share: Boolean,
        open: Boolean,
        silent: Boolean,
        pages: IntArray?,
        deleteOriginal: Boolean,
        keepPassword: Boolean,
        notify: Boolean,
        prefs: SharedPreferences = getPrefs()
    ): File? {
        // A copy without the protection (unless it is kept) and with only [pages], written over
        // [pdf] or beside the other temporary files as [fileName]; the first page's size becomes
        // the format of the PDF's path.
        return try {
            Loader.loadPDF(pdf, password).use { document ->
                document.isAllSecurityToBeRemoved = !keepPassword
                // Pages are removed from last to first, so a removal never shifts an index still
                // to be checked. For 5 pages and keep [0, 2], pages 4, 3 and 1 are removed in that
                // order.
                pages?.let { keep -> (document.numberOfPages - 1 downTo 0).filter { it !in keep }.forEach { document.removePage(it) } }
                // If no page is kept, getPage(0) throws and the method returns null.
                document.getPage(0).mediaBox.let { box ->
                    prefs.edit().putString("prefsKeyPdfFormatForPath_${pdf.path}", JSONObject(mapOf("width" to box.width, "height" to box.height, "unit" to "pt")).toJSONString()).apply()
                }
                // The document is saved to a temporary file first, because the output may be the
                // same file it was loaded from.
                File(context.getTempContentUriFolder().apply { mkdirs() }, "${pdf.name}.tmp").also { document.save(it) }
            }.let { saved ->
                val output = if (overwrite) pdf else File(context.getTempContentUriFolder(), fileName ?: pdf.name)
                // The temporary copy is deleted after copying, and an existing output file is
                // overwritten.
                saved.copyTo(output, overwrite = true).also { saved.delete() }
            }.also { if (deleteOriginal && it != pdf) pdf.delete() }
        } catch (t: Throwable) {
            logThrowable(5, t)
            null
        }
    }

    fun refreshProject(context: Context, project: Project, callback: Function1<Any?, Unit>) {
    }

    fun <T> undispatchedWithContext(
        context: CoroutineContext,
        receiver: T,
        contextValue: Any?,
        value: Function2<T, Continuation<Any?>, Any?>,
        continuation: Continuation<Any?>
    ): Any? {
        // Thread-context elements are installed before the block runs and restored in finally, so
        // the previous values return even when the block throws.
        val oldValue = updateThreadContext(context, contextValue)
        try {
            val coroutine =
                ContextContinuation(continuation, context)
            return value.invoke(receiver, coroutine)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    }

    fun cancellationException(message: String?, cause: Throwable?): CancellationException {
        // CancellationException has no cause constructor, so the cause is set afterwards; a null
        // cause is recorded as null.
        val exception = CancellationException(message)
        exception.initCause(cause)
        return exception
    }

    fun byteToHex(b: Byte): String {
        val result = CharArray(2)
        val digits = HEX_DIGITS
        // The high nibble comes first. For b = -1, (b shr 4) and 0xf is 15 for both digits, and
        // 0x3A picks digits 3 and 10.
        result[0] = digits[(b.toInt() shr 4) and 0xf]
        result[1] = digits[b.toInt() and 0xf]
        return String(result)
    }

    fun withAlpha(color: Int, alpha: Int): Int {
        require(alpha in 0..255)
        // Replaces the top byte of the color. For example 0x80FF0000 with alpha 0x40 gives
        // 0x40FF0000; an alpha outside 0..255 throws IllegalArgumentException.
        return color and 0xffffff or (alpha shl 24)
    }

    /**
     * Throws when the range offset .. offset + byteCount does not fit within source. For source
     * 10, offset 4 and byteCount 7 it throws, since 10 - 4 < 7.
     */
    fun checkBounds(source: Long, offset: Long, byteCount: Long) {
        // offset or byteCount is negative whenever either value is negative. Subtracting instead
        // of adding avoids overflow of offset + byteCount.
        if (offset or byteCount < 0 || offset > source || source - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException(
                "size=" + source + " offset=" + offset + " byteCount=" + byteCount
            )
        }
    }

    fun callDesign(wvJs: WebView, what: String) {
        // Each bridge call discards the Throwable that evaluateJs returns, so failures show up
        // only in the log.
        evaluateJs(wvJs, "AppBridge.design.call(${jsLiteral(what)})")
    }

    fun callDesign(wvJs: WebView, what: String, data: String) {
        evaluateJs(wvJs, "AppBridge.design.call(${jsLiteral(what)}, ${jsLiteral(data)})")
    }

    fun callDesign(
        wvJs: WebView,
        what: String,
        data1: String,
        data2: String
    ) {
        // data2 is inserted without quoting, so it must already be a JavaScript expression such as
        // a JSON text. The same holds for the raw data arguments of setDesign, createDesign and
        // callEditorWithJson.
        evaluateJs(wvJs, "AppBridge.design.call(${jsLiteral(what)}, ${jsLiteral(data1)}, $data2)")
    }

    /**
     * Creates the project design via AppBridge.
     */
    fun createDesign(
        wvJs: WebView,
        design: String
    ) {
        evaluateJs(wvJs, "AppBridge.design.create(${jsLiteral(design)})")
    }

    fun createDesign(
        wvJs: WebView,
        design: String,
        withParameter: String,
        onError: Function1<Any?, Unit>,
        callback: Function1<Any?, Unit>?
    ) {
        evaluateAndDo(
            wvJs, "AppBridge.design.create(${jsLiteral(design)}, $withParameter)",
            onError = onError,
            action = callback
        )
    }

    /**
     * Gets the design content via AppBridge
     * @param  onError: a lambda to be run in case of an error
     * @param  callback: an optional lambda that receives the result
     */
    fun getDesign(
        wvJs: WebView,
        onError: Function1<Any?, Unit>,
        callback: Function1<Any?, Unit>?
    ) {
        evaluateAndDo(wvJs, "AppBridge.design.get()", onError, callback)
    }

    fun getDesign(
        wvJs: WebView,
        what: String,
        onError: Function1<Any?, Unit>,
        callback: Function1<Any?, Unit>?
    ) {
        evaluateAndDo(wvJs, "AppBridge.design.get(${jsLiteral(what)})", onError, callback)
    }

    fun setDesign(wvJs: WebView, data: String) {
        evaluateJs(wvJs, "AppBridge.design.set($data)")
    }

    fun setDesign(wvJs: WebView, what: String, data: String) {
        evaluateJs(wvJs, "AppBridge.design.set(${jsLiteral(what)}, $data)")
    }

    fun callEditor(wvJs: WebView, what: String) {
        evaluateJs(wvJs, "AppBridge.editor.call(${jsLiteral(what)})")
    }

    fun callEditor(
        wvJs: WebView,
        what: String,
        data: String
    ) {
        evaluateJs(wvJs, "AppBridge.editor.call(${jsLiteral(what)}, ${jsLiteral(data)})")
    }

    fun callEditor(
        wvJs: WebView,
        what: String,
        data1: String,
        data2: String
    ) {
        evaluateJs(wvJs, "AppBridge.editor.call(${jsLiteral(what)}, ${jsLiteral(data1)}, $data2)")
    }

    fun callEditorWithJson(
        wvJs: WebView, what: String,
        data: String
    ) {
        evaluateJs(wvJs, "AppBridge.editor.call(${jsLiteral(what)}, $data)")
    }

    fun getEditorParams(
        wvJs: WebView, button: String, param: String,
        onError: Function1<Any?, Unit>, onSuccess: Function1<Any?, Unit>?
    ) {
        evaluateAndDo(
            wvJs,
            "AppBridge.editor.get(${jsLiteral(button)}, ${jsLiteral(param)})",
            onError,
            onSuccess
        )
    }

    /**
     * Wraps value in single quotes and escapes backslash, quote, CR, LF and U+2028/U+2029, which
     * would otherwise end or break a JavaScript string literal. For example it's becomes 'it\'s'.
     */
    private fun jsLiteral(value: String): String {
        val sb = StringBuilder(value.length + 2)
        sb.append('\'')
        for (ch in value) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '\'' -> sb.append("\\'")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> sb.append(ch)
            }
        }
        sb.append('\'')
        return sb.toString()
    }

    /**
     * Like evaluateJs, but the result goes to a JsValueCallback built from action, the script and
     * onError. Returns null once the script is handed off, or the Throwable, logged at level 6, if
     * handing it off fails.
     */
    fun evaluateAndDo(
        wvJs: WebView,
        jsString: String, onError: Function1<Any?, Unit>,
        action: Function1<Any?, Unit>?
    ): Throwable? {
        return try {
            logVerbose("WebViewAppBridge evaluateAndDo: <$jsString>")
            logInfo("evalAndDo: ${toLogString(jsString)}")

            // evaluateJavascript only queues the script, so action or onError runs later on the
            // callback rather than before this method returns.
            wvJs.evaluateJavascript(jsString, JsValueCallback(action, jsString, onError) as ValueCallback<String>)
            null
        } catch (t: Throwable) {
            logThrowable(6, t)
            t
        }
    }

    fun evaluateJs(wvJs: WebView, jsString: String): Throwable? {
        return try {
            logVerbose("WebViewAppBridge jsString: <$jsString>")
            logInfo("runJs: ${toLogString(jsString)}")

            // The shared StringValueCallback receives the result, so callers of evaluateJs get no
            // value back from the script.
            wvJs.evaluateJavascript(jsString, StringValueCallback.instance as ValueCallback<String>)
            null
        } catch (t: Throwable) {
            logThrowable(6, t)
            t
        }
    }

    /**
     * Hashes a single-round message: counter 1, the key bytes, a length field, the enc name,
     * length-prefixed apu and apv, and ENC_LABEL. It keeps half of the digest as an AES key.
     */
    fun deriveEncryptionKey(
        cek: SecretKey, enc: EncryptionMethod,
        apu: ByteArray?, apv: ByteArray?
    ): SecretKey {

        val message = ByteArrayOutputStream()
        var keydatalen = 0

        try {
            // Round
            message.write(BridgeUtils.INT_ONE_BYTES)

            // Z
            val z = cek.encoded
            message.write(z)

            // keydatalen
            keydatalen = z.size * 8
            // The length field here is half the key's bit length. For a 32-byte key, keydatalen is
            // 256 and 128 is written.
            message.write(intToBytes(keydatalen / 2))

            // algorithmid
            message.write(enc.toString().toByteArray(Charsets.UTF_8))

            // partyuinfo
            if (apu != null) {
                message.write(intToBytes(apu.size))
                message.write(apu)
            } else {
                message.write(EMPTY_LENGTH_BYTES)
            }

            // partyvinfo
            if (apv != null) {
                message.write(intToBytes(apv.size))
                message.write(apv)
            } else {
                message.write(EMPTY_LENGTH_BYTES)
            }

            // enclabel
            message.write(ENC_LABEL)

        } catch (e: IOException) {
            throw JOSEException(e.message, e)
        }
        val sha256: MessageDigest
        try {
            // The digest is picked from the key's bit length, so a 32-byte key uses SHA-256 and a
            // 64-byte key SHA-512. A size with no such digest, such as 16 bytes, throws
            // JOSEException.
            sha256 = MessageDigest.getInstance("SHA-$keydatalen")

        } catch (e: NoSuchAlgorithmException) {
            throw JOSEException(e.message, e)
        }
        // For a 32-byte key the 32-byte digest yields a 16-byte AES key.
        val digest = sha256.digest(message.toByteArray())

        // Keep the first half of the digest as the key
        val truncatedDigest = ByteArray(digest.size / 2)
        System.arraycopy(digest, 0, truncatedDigest, 0, truncatedDigest.size)
        return SecretKeySpec(truncatedDigest, "AES")
    }

    fun deriveIntegrityKey(
        cek: SecretKey,
        enc: EncryptionMethod,
        apu: ByteArray?,
        apv: ByteArray?
    ): SecretKey {

        val message = ByteArrayOutputStream()
        var keydatalen = 0
        try {
            // Round
            message.write(INT_ONE_BYTES)
            // Z
            val z = cek.encoded
            message.write(z)
            // keydatalen
            keydatalen = z.size * 8
            // Unlike the encryption key, the full bit length is written here and the whole digest
            // is kept.
            message.write(intToBytes(keydatalen))
            // algorithmid
            message.write(enc.toString().toByteArray(Charsets.UTF_8))
            // partyuinfo
            if (apu != null) {
                message.write(intToBytes(apu.size))
                message.write(apu)
            } else {
                message.write(EMPTY_LENGTH_BYTES)
            }
            // partyvinfo
            if (apv != null) {
                message.write(intToBytes(apv.size))
                message.write(apv)
            } else {
                message.write(EMPTY_LENGTH_BYTES)
            }
            // enclabel
            message.write(INT_LABEL)

        } catch (e: IOException) {
            throw JOSEException(e.message, e)
        }
        val sha256: MessageDigest
        try {
            sha256 = MessageDigest.getInstance("SHA-$keydatalen")

        } catch (e: NoSuchAlgorithmException) {
            throw JOSEException(e.message, e)
        }
        // The algorithm name follows the key size too, for example HMACSHA256 for a 32-byte key.
        return SecretKeySpec(sha256.digest(message.toByteArray()), "HMACSHA$keydatalen")
    }

    /**
     * Returns the short weekday name in the default locale, for example Mon for MONDAY in English.
     * A new formatter is built on each call, so a locale change takes effect at once.
     */
    override fun format(dayOfWeek: DayOfWeek): CharSequence {
        val style = TextStyle.SHORT
        val locale = Locale.getDefault()
        val builder = DateTimeFormatterBuilder()
        builder.appendText(ChronoField.DAY_OF_WEEK, style)
        return builder.toFormatter(locale).format(dayOfWeek)
    }
}
