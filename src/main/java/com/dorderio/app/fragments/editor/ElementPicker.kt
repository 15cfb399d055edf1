/*
 * Shows a paginated grid of marketplace editor elements, with an optional header row that holds a
 * category spinner and a search field. fetchElements requests one page and hands the JSON to a
 * callback. By default that callback updates the pagination counters, stores the parsed elements
 * in Cache.elementsByKey under a key built from the search query and category, and feeds the
 * visible list only when that key is the current default. Subclasses supply parseElements and
 * fetchCategories; setCategories fills the shared categories list that the spinner adapter reads.
 * Changing the category or the search text changes defaultCacheKey, and retryOrUpdate then
 * reloads, while ElementViewHolder draws each item from a thumbnail URL, a fixed color or
 * transparent tile, or a parsed SVG shape.
 */
package com.dorderio.app.fragments.editor

import app.callbacks2.Analytics
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import app.display.appString
import app.display.dpToPxInt
import app.display.putString2
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.createBitmapDrawableWithDefaults
import com.dorderio.app.utilities.getActiveCompanyOrDefault
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getSizeForRecycler
import com.dorderio.app.utilities.parseSvg
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.loadRecyclerThumb
import com.dorderio.app.utilities.replaceImageFolder
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.applyPaletteBackground
import com.dorderio.core.util.capitalizeFirst
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.getTrimmedText
import com.squareup.picasso.RequestCreator
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.core.util.withPlaceholderAndBrokenImage
import com.dorderio.invitations.R
import app.editor.NestedScrollRecyclerFragment
import app.editor.TextBannerPicker
import app.display.setTintResource
import app.core.isOnline
import app.core.isUsable
import app.core.logError
import app.core.logVerbose
import java.net.URLEncoder
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.utilities.SvgSource
import com.dorderio.app.utilities.SvgViews
import app.display.backgroundResource
import app.display.resetBackgroundTintList

abstract class ElementPicker : NestedScrollRecyclerFragment<MarketplaceItem>() {

  /**
   * @param refresh Whether [callback] will be given the first page of results (if true) or not (if false)
   */
  @JvmOverloads
  fun fetchElements(
    refresh: Boolean,
    path: String,
    additionalParams: String = "",
    dataKey: String = defaultCacheKey,
    callback: (JSONObject?) -> Unit = { result ->
      if (isUsable) {
        // A null result, or one without a "data" array, counts as a failed request: an error is
        // shown only while the picker is visible, and the view is refreshed either way.
        if (result?.has("data") == true) {
          val ja = result.getJSONArray("data")

          // Resetting to zero before adding keeps itemCount equal to the total loaded so far. With
          // pageSize 30, a first page of 30 gives itemCount 30 and isMorePages true; a next page
          // of 12 gives 42 and false.
          if (refresh)
            getRecyclerPagination().itemCount = 0

          getRecyclerPagination().itemCount += ja.length()
          getRecyclerPagination().isMorePages = ja.length() >= pageSize

          // An empty page stores nothing and only refreshes the view.
          if (ja.length() > 0) {
            val editorElement = parseElements(ja, result, false)

            logVerbose("editorElement.size: ${editorElement.size}")

            if (refresh) {
              // A refresh replaces the cached list for this key with a fresh mutable copy and
              // stamps its cache time.
              Cache.elementsByKey[dataKey] = editorElement.toMutableList<MarketplaceItem>()
              putCacheTime(dataKey)

              // Only the key the list is currently showing drives the visible items; pages fetched
              // under any other key go to the cache only.
              if (dataKey == defaultCacheKey)
                setCachedItems(editorElement)
            } else {
              // Appending needs a list created by an earlier refresh under the same key; without
              // one the page is dropped and an error is logged.
              Cache.elementsByKey[dataKey]?.addAll(editorElement) ?: logError(Exception("Broken pagination for key $dataKey, now is $defaultCacheKey"))

              if (dataKey == defaultCacheKey)
                addItemsDefault(editorElement)
            }
          } else
            refreshView()
        } else {
          if (isVisibleToUser)
            showRequestError(this)

          refreshView()
        }

        // Runs after both success and failure, but only while the fragment is usable.
        clearLoading()
      }
    }
  ) {
    // A refresh starts at offset 0; a later page starts after the items already counted for this
    // key.
    val offset = if (refresh) 0 else dataKey.getPaginationData().itemCount
    val currentCategory = category

    // For path "elements", offset 30, pageSize 30 and category "Floral Art", this builds
    // "elements?from=30&limit=30&where[category]=Floral+Art". additionalParams is appended
    // unencoded, so it must bring its own leading "&".
    FirestarterK<JSONObject>(
      activity,
      "$path?from=$offset&limit=$pageSize" +
        (if (currentCategory.isNotEmpty()) "&where[category]=${URLEncoder.encode(currentCategory, "utf-8")}" else "") +
        additionalParams
    ) {
      // The category is captured before the request, and a response that arrives after the user
      // switched category is dropped.
      if (currentCategory == category)
        callback(it.result)
    }
  }

  /**
   * Once filled, index 0 holds the "filter by category" prompt and the category names follow it.
   */
  val categories = mutableListOf<String>()
  var category = ""

  /**
   * The list counts as loading while its categories are still missing and no items are shown, as
   * well as whenever the base class reports loading.
   */
  override val isLoading: Boolean
    get() = usesCategories() && categoryList.isEmpty() && isEmpty || super.isLoading

  open val searchDescription: String?
    get() = null

  open val categoryDescription: String?
    get() = null

  /**
   * Turns a JSON array of elements into editor elements; this class calls it with local set to
   * false.
   */
  abstract fun parseElements(array: JSONArray, result: JSONObject? = null, local: Boolean = false): List<EditorElement>

  abstract fun fetchCategories()

  var searchQuery = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Restores a search typed before the fragment was recreated; onSaveInstanceState writes it
    // under the same key.
    searchQuery = savedInstanceState?.getString("search_query", searchQuery) ?: searchQuery
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    outState.putString("search_query", searchQuery)
  }

  override fun getHeaderViewType(position: Int): Int =
    if (!usesCategories() && !isSearchEnabled || position != (if (usesCategories()) 1 else 0) - 1) -2 else 1

  override fun setViewMargin(view: View, p: Int) {
    // A call here is treated as a tap on the item at p and forwarded to onElementClick.
    onElementClick(items[p], view, p)
  }

  open fun onElementClick(item: MarketplaceItem, view: View, p: Int) {
    // Tracks the item first, then closes the picker, then posts the cmdElementSelected event that
    // carries the item.
    trackSelection(item)

    close()

    Event("cmdElementSelected", item).post(0L)
  }

  fun trackSelection(item: MarketplaceItem) {
    // When the item has no provider, it falls back to the screen name before its first underscore,
    // lowercased, so "STICKERS_PICKER" becomes "stickers". screen!! throws if screen is null.
    Analytics.logEvent(
      "Selected element",
      mapOf(
        "provider" to (item.provider ?: screen!!.name.substringBefore('_').toLowerCaseUs()),
        "model" to (item.model ?: "none"),
        "collection" to (item.collection ?: "none")
      )
    )
  }

  override fun restoreInstanceState(savedInstanceState: Bundle?) {
    super.restoreInstanceState(savedInstanceState)

    // Sets 4dp of padding on every side of the grid and registers the locked (2) and unlocked (3)
    // row types alongside the default ones.
    val padding = dpToPxInt(4)
    recyclerView.setPadding(padding, padding, padding, padding)

    registerViewType(2)
    registerViewType(3)
  }

  override val spanCount: Int
    get() = columnCount

  /**
   * Reads the cache under the current key, which depends on the category and search, and gives an
   * empty list when nothing has been fetched for it.
   */
  override val itemsCopy: List<MarketplaceItem>
    get() = Cache.elementsByKey[defaultCacheKey] ?: emptyList()

  // 2: locked element, 3: unlocked asset, 0: regular element
  override fun getItemViewType(position: Int): Int {
    val item = items[position]
    // A paid item counts as locked even if it also has an asset.
    return if (item.paid) 2 else if (item.asset != null) 3 else 0
  }

  override fun fetchItems(refresh: Boolean) {
    // Categories are requested only on a refresh and only while none are loaded, whether in memory
    // or in the cache.
    if (refresh && usesCategories() && categoryList.isEmpty())
      fetchCategories()
    // The elements themselves load as the list marks itself loaded (onLoadingStateChanged).
    super.fetchItems(refresh)
  }

  fun setCategories(value: List<String>) {
    // This clears and refills the same list instance the spinner adapter holds, so the adapter
    // sees the new entries without being rebuilt.
    val categoryListUiSafe = categories

    categoryListUiSafe.clear()
    categoryListUiSafe.add(0, appString(R.string.filter_by_category))
    categoryListUiSafe.addAll(value)

    // The raw names, without the prompt, are cached under the base key, so every category and
    // search view shares one category list.
    Cache.stringListsByKey[super.defaultCacheKey] = value.toMutableList()

    if (isUsable)
      // Rebinds the header row so the spinner shows the new entries.
      notifyItemChanged(0)
  }

  val categoryList: List<String>
    get() {
      val categories = categories
      // When the list is empty, it is refilled from the cache, so reading this property can change
      // categories.
      if (categories.isEmpty()) {
        Cache.stringListsByKey[super.defaultCacheKey]?.let {
          categories.add(appString(R.string.filter_by_category))
          categories.addAll(it)
        }
      }

      return categories
    }

  override val emptyMessageRes: Int
    get() = if (isOnline(activity)) R.string.no_results else R.string.please_check_your_connection

  override val headerCount: Int
    get() = if (usesCategories()) 1 else 0

  /**
   * Large tablets fetch 50 items a page and other devices 30; the pagination counters compare
   * against this value.
   */
  override fun getPageSize(): Int =
    if (isLargeTablet()) 50 else 30

  override fun getLayoutRes(viewType: Int): Int =
    when (viewType) {
      -2, -1 -> {
        // The base layout is looked up but not used; both pagination view types inflate
        // progress_pagination.
        super.getLayoutRes(viewType)
        R.layout.progress_pagination
      }
      // The header layout includes the search field only when search is enabled.
      1 -> if (isSearchEnabled) R.layout.item_category_spinner_and_search else R.layout.item_category_spinner
      2 -> R.layout.item_element_locked
      3 -> R.layout.item_element_unlocked
      else -> getItemLayoutRes(viewType)
    }

  /** The layout of an element row; a picker with rows of its own types (the text banners' texts) gives theirs. */
  override fun getItemLayoutRes(viewType: Int): Int = R.layout.item_element

  override val isPaginationEnabled: Boolean
    get() = true

  val refreshOnCreate: Boolean
    get() = true

  override val isSearchEnabled get() = false
  /**
   * Text banner pickers have no category header; every other picker has one.
   */
  open fun usesCategories() = this !is TextBannerPicker

  override val defaultCacheKey: String
    get() = when {
      // Search takes precedence over category. With a base key "stickers" and category "Love", the
      // key is "stickers_Love"; the search branch applies only where isSearchEnabled is overridden
      // to true.
      isSearchEnabled && searchQuery.isNotEmpty() -> "${super.defaultCacheKey}_search_$searchQuery"
      category.isNotEmpty() -> "${super.defaultCacheKey}_$category"
      else -> super.defaultCacheKey
    }

  override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<MarketplaceItem> =
    when (viewType) {
      -2, -1 -> createEmptyHolder(v, viewType) // Pagination progress
      1 -> CategorySpinnerAndSearchViewHolder(v)
      else -> ElementViewHolder(v)
    }

  open inner class CategorySpinnerAndSearchViewHolder(v: View) : AbstractItemHolder(v) {
    /**
     * Backed by the live categories list, so names added later appear after notifyDataSetChanged.
     */
    val categoryAdapter = ArrayAdapter(v.context, R.layout.item_spinner, categoryList)
    val searchField = v.findViewById<View?>(R.id.etSearch) as? EditText

    init {
      categoryAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown)

      val sCategories = v.findViewById<Spinner>(R.id.sCategories).apply {
        adapter = categoryAdapter

        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
          override fun onItemSelected(parent: AdapterView<*>?, view: View?, selectedPosition: Int, id: Long) {
            if (selectedItem == null)
              return

            // Position 0 is the prompt, so picking it clears the filter and shows every category.
            val selectedCategory = if (selectedPosition > 0) selectedItem.toString() else ""

            if (selectedCategory != category) {
              category = selectedCategory

              // Picking a real category clears any search; going back to the prompt keeps the
              // search text.
              if (selectedPosition > 0) {
                searchQuery = ""
                searchField?.setText(null)
              }

              retryOrUpdate()
            }
          }

          override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
      }

      val bCancel = v.findViewById<View?>(R.id.bCancel)
      elementPicker.button.clearSearchStickers.set(bCancel)
      if (bCancel != null)
        bCancel.setToastOnLongClick(android.R.string.cancel)
      // Cancel clears only the search; the selected category stays and the list reloads.
      bCancel?.setOnClickListener {
        searchField?.setText(null)
        searchQuery = ""
        retryOrUpdate()
      }

      searchField?.setOnFocusChangeListener { view, hasFocus ->
        if (!hasFocus)
          (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
      }

      // Search when the IME action is triggered on the soft keyboard
      searchField?.clearFocusOnImeAction {
        // The trimmed query is saved to preferences under a key built from this screen's name and
        // its parent screen's name.
        searchQuery = searchField.getTrimmedText()

        putString2(getPrefs(), "prefsKeyLastSearchFor_${screen!!.name}_${parentScreen?.screen?.name}", searchQuery)

        // Resetting the spinner fires onItemSelected, which clears the category and reloads, so
        // retryOrUpdate is called directly only when no category was selected; this avoids a
        // second load.
        if (sCategories.selectedItemPosition > 0)
          sCategories.setSelection(0)
        else
          retryOrUpdate()
      }

      // The search settings button is shown only when the picker implements SearchOptions. When
      // shown, the search field loses its end margin to make room; when hidden, the end margin is
      // set equal to the start margin.
      v.findViewById<View?>(R.id.bSearchSettings)?.let { btn ->
        val newVisibility = if (this@ElementPicker !is SearchOptions) View.GONE else View.VISIBLE

        if (newVisibility != btn.visibility) {
          if (newVisibility == View.VISIBLE) {
            elementPicker.button.searchSettings.set(btn)

            (searchField?.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = 0

            btn.setOnClickListener { (this@ElementPicker as SearchOptions).showOptions() }
          } else {
            btn.contentDescription = null

            (searchField?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.marginEnd = it.marginStart }

            btn.setOnClickListener(null)
          }

          btn.visibility = newVisibility
        }
      }

      sCategories.contentDescription = this@ElementPicker.categoryDescription
      searchField?.contentDescription = this@ElementPicker.searchDescription
    }

    override fun onItemSelected(position: Int) {
      // Rebinding puts the current query back into the field and refreshes the spinner entries.
      searchField?.setText(searchQuery)
      categoryAdapter.notifyDataSetChanged()
    }
  }

  inner class ElementViewHolder(v: View) : BaseItemHolder(v, true) {
    val image = v.findViewById<ImageView>(R.id.ivImage)
    val label = v.findViewById<TextView>(R.id.tvLabel)
    val lockedLabel = v.findViewById<View?>(R.id.tvLocked) as? TextView

    override fun bindItem(p: Int, item: MarketplaceItem) {
      // The transition name is unique per cache key and position.
      image.transitionName = "${this@ElementPicker.defaultCacheKey}_$p"
      image.tag = item

      // Label precedence: the formatted price, then the active company's name for subscription
      // items, then the capitalized model for business upsells, then the Pro Plus text. model!!
      // throws if a business upsell item has no model.
      if (item.priceCode != null)
        lockedLabel?.text = item.formattedPrice
      else if (item.includedInSubscription)
        lockedLabel?.text = getActiveCompanyOrDefault().name
      else if (item.businessUpsell) {
        lockedLabel?.text = item.model!!.capitalizeFirst()
      } else
        lockedLabel?.setText(R.string.pro_plus)

      image.setLayerType(View.LAYER_TYPE_HARDWARE, null)
      image.resetBackgroundTintList(0)
      label.visibility = View.INVISIBLE

      // The asset's thumbnail is preferred over the item's own. A "/thumb/" URL that is not
      // "/original/" is switched to "/mobile/" when the shorter screen side exceeds 720 px, which
      // is true for 1080x1920.
      var thumbUrl = item.asset?.thumbUrl

      if (thumbUrl != null) {
        if ("/original/" !in thumbUrl && "/thumb/" in thumbUrl) {
          // Use the mobile version of the image on larger screens
          val screenSize = displaySize

          if (minOf(screenSize.x, screenSize.y) > 720)
            thumbUrl = thumbUrl.replaceImageFolder("/mobile/")
        }
      } else
        thumbUrl = item.thumbUrl

      // Without a URL the image height is set to wrap its content.
      if (thumbUrl.isNullOrBlank())
        image.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

      val element = item as? EditorElement

      when {
        !thumbUrl.isNullOrBlank() -> {
          val url = thumbUrl

          whenLaidOut(p) {
            // A local function so the failure path can call it again with pingOnFailure false,
            // which limits each bind to one ping and one retry.
            fun ElementViewHolder.loadImage(pingOnFailure: Boolean) {
              val holder = this

              holder.loadImageUrl(
                url,
                holder.image,
                caller = holder,
                modification = {
                  val bestThumbVersion = item.getBestThumbVersion(this@ElementPicker.isLargeTablet(), true)

                  val sizeForRecycler = bestThumbVersion?.let { version ->
                    getSizeForRecycler(maxFitInside = version.size, padding = dpToPxInt(4))
                  }

                  holder.image.layoutParams.height = sizeForRecycler?.height?.toInt() ?: ViewGroup.LayoutParams.WRAP_CONTENT

                  if (sizeForRecycler != null) {
                    // Sizing precedence: the best thumb version's size, then a known non-negative
                    // thumbSize, then the default recycler size.
                    it
                      .resize(sizeForRecycler.width.toInt(), sizeForRecycler.height.toInt())
                      .centerCrop(Gravity.TOP or GravityCompat.START)
                      .withPlaceholderAndBrokenImage(createBitmapDrawableWithDefaults(holder.itemView.context, sizeForRecycler))
                  } else if (item.thumbSize != null && item.thumbSize!!.width >= 0 && item.thumbSize!!.height >= 0) {
                    it.loadRecyclerThumb(item.thumbSize!!, this@ElementPicker, padding = dpToPxInt(8))
                  } else {
                    it.resizeToRecyclerItemDefault(this@ElementPicker, padding = dpToPxInt(8))
                  }
                },
                fields = { _, success ->
                  if (success && p == itemPosition) {
                    image.applyPaletteBackground()

                    // When no thumbnail size is known, the drawable's intrinsic size is stored on
                    // the element.
                    if (item.thumbSize == null) {
                      (item as? EditorElement)?.size = Size(
                        image.drawable.intrinsicWidth,
                        image.drawable.intrinsicHeight
                      )
                    }
                  } else if (!success && p == itemPosition) {
                    // On failure for newly created media, this pings until the link is ready,
                    // stopping once the fragment is unusable or the holder has moved. It then
                    // clears the justCreated flags and retries only if the link succeeded and the
                    // holder still shows p.
                    if (pingOnFailure && (item as? Media)?.justCreated == true) {
                      pingForLinkThatIsGenerating(
                        url,
                        this,
                        keepPinging = { _, _ ->
                          recycler?.fragment?.isUsable == true && p == itemPosition
                        }
                      ) { _, success2 ->
                        (item as Media).justCreated = false
                        item.asset?.justCreated = false

                        // Retry once the link has been generated
                        if (p == itemPosition && success2)
                          loadImage(false)
                      }
                    } else
                      image.tag = null
                  }
                }
              )
            }

            loadImage(true)
          }
        }
        // The color and transparent entries have no image; they show a label over a fixed
        // background, and any pending image load is cancelled.
        element?.id == "id_color" -> {
          label.text = appString(R.string.pick_a_color)
          label.visibility = View.VISIBLE
          cancelImageLoading(image)
          image.backgroundResource = R.drawable.background_thumb_pick_color
        }
        element?.id == "id_transparent" -> {
          label.text = appString(R.string.transparent)
          label.visibility = View.VISIBLE
          cancelImageLoading(image)
          image.backgroundResource = R.drawable.background_thumb_transparent
        }
        // The SVG is parsed off the main thread. It is applied only if the fragment is still
        // usable and p still equals dataIndex.
        element?.type == ElementType.shape ->
          doAsyncLogged {
            // A missing SVG string is parsed as an empty source.
            val shape = parseSvg(SvgSource(element.svgString ?: ""))
            uiThread { holder ->
              if (holder.recycler?.fragment?.isUsable == true && p == holder.itemPosition) {
                cancelImageLoading(holder.image)
                SvgViews.prepare(holder.image)
                holder.image.setImageDrawable(shape?.drawable)
              }
            }
          }
        else -> {
          // Any other item without a URL gets a gray tint and an error is logged with its id.
          image.setTintResource(R.color.gray8)
          logError(Exception("Missing url for element id: ${element?.id}"))
        }
      }
    }

  }
}
