/*
 * Shows a page of circular tiles, one for each configured format that exists in the cache, packed
 * inside a container, and tracks which formats the user has switched on. onCreate reads the
 * configuration from the "item" argument and fills enabledFormats, either from the saved list of
 * enabled keys or from each entry's isBold flag. onCreateView waits for the container's layout
 * callback, then places a circle for each entry and inflates a tile that shows the format's
 * enabled state. onEventMainThread handles the count and commit commands on a background thread
 * and posts its reply on the UI thread.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.inflate
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.withPlaceholder
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.display.configuredAccentColorOrNull
import app.display.drawable
import app.core.CircleTransformation
import app.display.tinted
import app.model.FontTag
import app.model.Format
import app.onboarding.FormatEnableClickListener
import org.jetbrains.anko.uiThread
import app.picker.CirclePacker
import app.picker.CirclePacker.Circle
import app.picker.CirclePacker.PackingConstants
import app.picker.CirclePacker.PackingHelper
import kotlin.math.sqrt

class FormatSetupPage : ScreenFragment(), CirclePacker {

    override val screen: Screen = Screen.FORMAT_SETUP_PAGE

    override val layoutResId: Int
        get() = R.layout.fragment_format_setup_page

    /** Indexed by format key */
    @JvmField val enabledFormats = mutableMapOf<String, Boolean>()

    /**
     * Assigned in onCreate, and an empty list when the argument is missing; onCreateView and
     * onEventMainThread read it, so onCreate must run first.
     */
    private lateinit var configuration: List<FontTag>
    /**
     * Backs the circles list exposed through CirclePacker, and is cleared at every onCreateView.
     */
    private val circleItems = mutableListOf<Circle>()
    override val circles: MutableList<Circle>
        get() = circleItems

    /**
     * Delegates unchanged to the CirclePacker default.
     */
    override fun getTangentCircles(
        circle1: Circle,
        circle2: Circle,
        distance: Double
    ): Pair<Circle, Circle> = super.getTangentCircles(circle1, circle2, distance)

    override fun onCreateView(savedInstanceState: Bundle?) {
        val container = view!!.findViewById<FrameLayout>(R.id.container)
        // Clears circles left from an earlier view, and their places in the packing, so the page
        // is not drawn twice.
        container.removeAllViews()
        circleItems.clear()
        // The receiver of this callback, not the fragment, is passed to placeCircle as its second
        // argument.
        container.onLaidOut(this) {
            // When every weight is 1, which is also true of an empty list, all circles use weight
            // 2.0; mixed weights are used as they are.
            val allWeightsAreEqual = configuration.all { it.weight == 1 }
            configuration.forEach { formatConfig ->
                val format = Cache.formats.firstOrNull {
                    // A cached format matches if its key equals the entry's id or appears in alt;
                    // a null alt only allows the id match.
                    it.key == formatConfig.id || formatConfig.alt?.contains(it.key) == true
                } ?: return@forEach // Show only formats present in the cache
                val weight = if (allWeightsAreEqual) 2.0 else formatConfig.weight.toDouble()
                // The radius is supposed to be proportionate to the square root of the weight
                val radius = sqrt(weight) / if (isTablet) 6.0 else 4.5
                val circle = PackingHelper.placeCircle(this@FormatSetupPage, this, radius)
                inflate(R.layout.item_format_circle).apply {
                    circle.applyTo(layoutParams as ViewGroup.MarginLayoutParams)
                    with(findViewById<View>(R.id.vSelector).layoutParams) {
                        // The selector is a square whose side is circle.radius times SQRT_2,
                        // truncated to an Int.
                        val diameter = (circle.radius * PackingConstants.SQRT_2).toInt()
                        height = diameter
                        width = diameter
                    }
                    findViewById<TextView>(R.id.tvName).apply {
                        // Each space becomes a line break, so "Big Day Out" gets 3 lines;
                        // consecutive spaces also count as extra lines.
                        maxLines = format.name.count { it == ' ' } + 1
                        text = format.name.replace(' ', '\n')
                    }
                    val ivImage = findViewById<ImageView>(R.id.ivImage)
                    // The thumbnail is null when a non-Format format has no sub-formats.
                    val creator = loadAsap(when (format) {
                        is Format -> format.thumbnailUrl
                        else -> format.formats.firstOrNull()?.thumbnailUrl
                    }).fit().centerCrop()
                    // The circle_accent placeholder is set when no accent colour is configured, or
                    // when tinted returns null for it.
                    creator.apply {
                        val accentColor = this@onLaidOut.context?.configuredAccentColorOrNull
                        if (accentColor != null) {
                            if (tinted(this@onLaidOut.context.drawable(R.drawable.circle_accent), accentColor) == null)
                                withPlaceholder(R.drawable.circle_accent)
                        }
                        else
                            withPlaceholder(R.drawable.circle_accent)
                    }
                    // The transformation key includes the format key, so each format gets its own
                    // key.
                    creator.transform(CircleTransformation("format_${format.key}")).into(ivImage)
                    val enabledOverlay = findViewById<View>(R.id.vOverlay)
                    val selectedOverlay = findViewById<View>(R.id.vOverlaySelected)
                    (enabledFormats[format.key] == true).let {
                        with(enabledOverlay) { alpha = if (it) 0f else 0.9f }
                        with(selectedOverlay) { alpha = if (it) 0.5f else 0f }
                    }
                    setOnClickListener(FormatEnableClickListener(
                        this@FormatSetupPage, format, enabledOverlay, selectedOverlay
                    ))
                    view!!.findViewById<FrameLayout>(R.id.container).addView(this)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "item" argument leaves an empty list, so no tiles are built.
        configuration = arguments?.getJsonExtraFromBundle(
            "item",
            object : TypeToken<List<FontTag>>() {}
        ) ?: listOf()

        // A saved list takes precedence over the isBold defaults; only keys saved as true come
        // back, and any other key stays absent, which is read as false.
        val formatsToEnable = savedInstanceState?.getStringArrayList("enabled_formats")
        if (formatsToEnable != null)
            formatsToEnable.forEach {
                formatKey -> enabledFormats[formatKey] = true
            }
        else {
            // The entry's id and each of its alt keys get the same value; a later entry that
            // shares a key overwrites the earlier value.
            configuration.forEach { formatConfig ->
                val enable = formatConfig.isBold
                enabledFormats[formatConfig.id] = enable
                formatConfig.alt?.forEach { enabledFormats[it] = enable }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only true entries are saved, because on restore an absent key and a false key are
        // treated the same.
        val enabledMap = enabledFormats.filterValues { it }
        outState.putStringArrayList("enabled_formats", ArrayList(enabledMap.keys))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Commands other than these two are ignored.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdRequestEnabledFormatsCount" -> doAsyncLogged {
                var enabledFormatsCount = 0
                // Each configuration entry counts at most once, when some matching cached format
                // is enabled; for example, id "a" with alt ["b"], both enabled, adds 1.
                configuration.forEach { formatConfig ->
                    val format = Cache.formats.firstOrNull {
                        (it.key == formatConfig.id || formatConfig.alt?.contains(it.key) == true) &&
                                enabledFormats[it.key] == true
                    } ?: return@forEach
                    enabledFormatsCount++
                }
                uiThread {
                    Event("cmdProvideEnabledFormatsCount", enabledFormatsCount).post(0L)
                }
            }
            "cmdCommitFormatConfiguration" -> doAsyncLogged {
                // An entry is enabled if its id or any alt key is true; the result goes only to
                // the first matching cached format, and entries with no match are skipped.
                configuration.forEach { formatConfig ->
                    val enabled = enabledFormats[formatConfig.id] == true ||
                            formatConfig.alt?.any { enabledFormats[it] == true } == true
                    val format = Cache.formats.firstOrNull {
                        it.key == formatConfig.id || formatConfig.alt?.contains(it.key) == true
                    } ?: return@forEach
                    format.isSectionEnabled = enabled
                }
                uiThread {
                    // The committed event is posted only after every entry has been processed.
                    Event("cmdCommittedFormatConfiguration").post(0L)
                }
            }
        }
    }
}
