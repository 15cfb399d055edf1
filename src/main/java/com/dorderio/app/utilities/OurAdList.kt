package com.dorderio.app.utilities

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.withPlaceholderAndError
import com.dorderio.invitations.R
import app.core.FragmentUtils
import app.core.logError
import com.dorderio.app.model.Template
import org.json.JSONException
import app.display.getDefaultPreferences
import app.display.putInt
import app.display.setImageRes
import app.display.setTextRes

/**
 * A [Recycler] that mixes ads taken from [Cache.templates] in between its items.
 */
interface OurAdList<T> : Recycler<T> {
    /**
     * Binds an ad template to a row. A row whose item gives no template from getAdItem keeps
     * whatever it showed before.
     */
    open class AdViewHolder<T>(list: OurAdList<T>, v: View) : RecyclerViewHolder<T>(list, v, true) {
        companion object {
            const val VIEW_TYPE = 0
        }

        private val cta = v.findViewById<TextView>(R.id.bCta)

        private val title = v.findViewById<TextView>(R.id.tvTitle)

        private val image = v.findViewById<ImageView>(R.id.ivImage)

        /**
         * This holds the last template bound. It is not cleared when a later bind gives no
         * template.
         */
        protected var ad: Template? = null

        init {
            cta.setOnClickListener { }
        }

        /** Takes this ad out of the list. */
        fun removeAd() {
            (recycler as? OurAdList<T>)?.let { it.remove(it.toDataPosition(adapterPosition)) }
        }

        override fun bindItem(i: Int, item: T) {
            (this@AdViewHolder.recycler as? OurAdList<T>)?.getAdItem(item)?.let {
                this@AdViewHolder.ad = it

                val cta = it.cta

                // A template's own call to action is shown as written. The bundled fallback text
                // is shown in capitals.
                if (cta != null) {
                    this@AdViewHolder.cta.isAllCaps = false
                    this@AdViewHolder.cta.text = cta
                } else {
                    this@AdViewHolder.cta.isAllCaps = true
                    this@AdViewHolder.cta.setTextRes(R.string.get_the_app)
                }

                title.text = it.title

                // Falls back to a bundled header when there is no image url or no recycler to load it into
                it.url?.let { url ->
                    recycler?.addOnLaidOutListener {
                        // The listener runs after layout, and by then the holder may show another
                        // position. Loading only while i still matches keeps the image out of a
                        // reused row.
                        if (i == adapterPosition) {
                            recycler?.loadImage(url, image, null, { creator ->
                                creator.withPlaceholderAndError(R.drawable.header).resizeToRecyclerItemDefault(this)
                            })
                        }
                    }
                } ?: run {
                    // Only a header of "dorderio" gets its own bundled image. Any other value,
                    // null included, gets the generic one. Any pending load is cancelled so it
                    // cannot replace the bundled image later.
                    if (it.header == "dorderio") {
                        recycler?.cancelImageLoad(image)
                        image.setImageRes(R.drawable.header_dorderio)
                    } else {
                        recycler?.cancelImageLoad(image)
                        image.setImageRes(R.drawable.header)
                    }
                }
            }
        }
    }

    /**
     * Set to a value greater than zero to show an ad after every [getAdInterval] items.
     */
    fun getAdInterval(): Int

    /**
     * This is where the first ad goes when there is no earlier ad to continue from. With no
     * interval it is the only ad.
     */
    fun getFirstAdPosition(): Int

    fun shouldShowAds(): Boolean

    /**
     * Fixed positions that are treated as ad positions, if any.
     */
    fun getAdPositions(): IntArray?

    /**
     * Position of the given item if it is an ad, otherwise -1.
     */
    fun indexOfAd(item: T): Int

    /**
     * Whether the given position holds an ad.
     */
    fun isAdPosition(position: Int): Boolean =
        getAdPositions()?.contains(position) ?: false

    /**
     * Removes the ads once Pro has been unlocked.
     */
    @Throws(JSONException::class)
    fun onEventMainThread(event: Event) {
        // Every event other than the Pro unlock is ignored.
        if (event.command != "cmdNotifyProUnlocked")
            return

        // Implementers must be RecyclerListFragment2 subclasses, or this cast throws
        // ClassCastException.
        val fragment = this as RecyclerListFragment2<T>

        // Walk backwards so that removing an item does not shift the positions still to be removed
        val positionsToRemove = (0 until fragment.items.size).reversed().filter { isAdPosition(it) }

        for (position in positionsToRemove)
            remove(position)

        // One full refresh runs after all the removals.
        fragment.notifyDataSetChangedSafely()
    }

    /**
     * Returns the template behind the item, or null when the item is not an ad.
     */
    fun getAdItem(item: T): Template?

    fun createAdItem(position: Int, ad: Template): T

    /**
     * Cycles through the cached templates, remembering the last one shown.
     */
    private fun nextAd(position: Int): T? =
        Cache.templates?.let { templates ->
            var adIndex = getDefaultPreferences().getInt("prefsKeyLastAdIndex", -1) + 1

            // This wraps to the first template and also resets a stored index that is past the
            // end. With 3 templates and a stored 2, the next one is 0. An empty list throws here,
            // and addAdsToItems catches it.
            if (adIndex >= templates.size)
                adIndex = 0

            // The index is saved before the ad is built, so the rotation carries on across lists
            // and launches.
            getDefaultPreferences().putInt("prefsKeyLastAdIndex", adIndex)

            createAdItem(position, templates[adIndex])
        }

    /**
     * Returns the items unchanged if they are empty, if ads are off, if paid features exist, if
     * the fragment fails the state check, or if anything throws. When fromSetItems is false, the
     * items follow the fragment's current items.
     */
    fun addAdsToItems(items: Collection<T>, fromSetItems: Boolean): Collection<T> {
        if (items.isEmpty() || !shouldShowAds() || hasPaidFeatures() || !FragmentUtils.isAtLeast(this as RecyclerListFragment2<T>))
            return items

        return try {
            items.toMutableList().also { newItems ->
                val lastExistingAd = if (fromSetItems) null else (this as RecyclerListFragment2<T>).items.findLast { indexOfAd(it) > -1 }
                val differenceBetween = getAdInterval()

                // With no interval there is one ad per list, so appending to a list that already
                // has an ad adds none.
                if (lastExistingAd != null && differenceBetween <= 0)
                    return@addAdsToItems newItems

                var startIndex: Int = getFirstAdPosition()
                var locationOffset = 0

                if (differenceBetween > 0) {
                    if (lastExistingAd != null) {
                        // Positions count existing and new items together, and the offset maps
                        // them into newItems. With 10 existing items, the last ad at 7 and an
                        // interval of 4, the next ad goes at 12, which is index 2 here.
                        locationOffset = (this as RecyclerListFragment2<T>).items.size
                        startIndex = indexOfAd(lastExistingAd) + differenceBetween + 1
                    }

                    if (startIndex - locationOffset < 0)
                        startIndex = 0

                    var i = startIndex

                    // Every insert grows newItems, so this bound is checked again each step, and
                    // <= allows an ad after the last item. A step of interval+1 leaves interval
                    // items between ads: an interval of 3 from 0 puts ads at 0, 4 and 8.
                    while (i <= newItems.size + locationOffset) {
                        // With no cached templates nothing is inserted, but i still advances.
                        nextAd(i)?.let {
                            newItems.add(i - locationOffset, it)
                        }

                        i += differenceBetween + 1
                    }
                } else if (startIndex <= newItems.size) {
                    nextAd(startIndex)?.let {
                        newItems.add(startIndex, it)
                    }
                }
            }
        } catch (t: Throwable) {
            // The failure is logged and the original items are returned.
            logError(Exception("Our ads failed (fromSetItems $fromSetItems) for ${items.toJsonString()}", t))
            items
        }
    }
}

/** The header image of an ad, when its header is given as a URL rather than a bundled name. */
private val Template.url: String? get() = header?.takeIf { it.startsWith("http") }

private fun Recycler<*>.cancelImageLoad(image: ImageView) = cancelImageLoading(image)

private fun RecyclerListFragment2<*>.notifyDataSetChangedSafely() = notifyDataChanged()
