/*
 * Handles the server reply for one page of library items. The reply is reduced to a JSON array, or
 * null on failure, and completion is reported to brandKitContext. If the fetched folder is still
 * the one shown, the handler parses the items, updates paginationData, and then replaces or
 * extends the list. Folders found in the page are stored in brandKitContentsById under that folder
 * id.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.brandKitContentsById
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.invitations.R
import app.core.isOnline
import app.core.logException
import kotlin.jvm.internal.Ref
import app.model.BrandKitItem
import app.model.PaginationData
import app.network.NetworkResult
import org.json.JSONArray

internal class FetchItemsResultHandler(
  val endpoint: Ref.ObjectRef<String>,
  val elements: BrandKitElements<BrandKitItem>,
  val folderId: Long,
  val refresh: Boolean,
  val paginationData: PaginationData,
  val endpointSupportsPagination: Boolean,
  val limit: Int,
  val searching: Boolean,
  val dataKey: String
) : Function1<NetworkResult<*>, Unit> {
  override fun invoke(result: NetworkResult<*>) {
    // A null body with status below 300 counts as an empty page: 204 gives an empty array, and 404
    // gives null.
    val jaItems = when (val items = result.result) {
      is JSONArray -> items
      null -> {
        if (result.status < 300) {
          JSONArray()
        } else {
          null
        }
      }
      else -> {
        // Any body that is not an array is logged and treated as a failure.
        logException(Exception("Weird result for ${endpoint.element} ${result.status}: $items"))
        null
      }
    }

    with(elements) {
      // With showingError set, no message is passed. Otherwise the message joins the access error
      // with an online or offline hint.
      val message = if (showingError) null
      else buildString {
        append(getString(R.string.could_not_access_your_brand_kit)).append('\n')
        append(
          getString(
            if (isOnline(activity)) R.string.please_try_again_soon
            else R.string.please_check_your_connection
          )
        )
      }

      brandKitContext.completePending(assetType, jaItems != null, message)
    }

    // Results for a folder that is no longer shown stop here, after completion has been reported.
    if (folderId == elements.folderId) {
      jaItems?.run {
        val isRefresh = refresh
        val pd = paginationData
        val folderId = folderId
        val elements = elements
        val supportsPagination = endpointSupportsPagination
        val LIMIT = limit
        val searching = searching
        val dataKey = dataKey

        if (isRefresh)
          pd.itemCount = 0

        // On refresh, the folder's list is reset before ElementsParser fills it. Root ids of 0 or
        // less collect no folders.
        val containedFolders = if (folderId > 0L) {
          if (isRefresh)
            elements.brandKitContext.brandKitContentsById[folderId] = ArrayList()
          elements.brandKitContext.brandKitContentsById[folderId]
        } else {
          null
        }

        val items = ArrayList<BrandKitItem>().also {
          mapJsonArrayTo(this, it, ElementsParser(elements, containedFolders))
        }

        // A page ending with the first already known item means there is nothing new to append
        if (!isRefresh && items.isNotEmpty() && elements.items.firstOrNull { it.assetId > 0L }?.let { items.last().assetId == it.assetId } == true) {
          items.clear()
          pd.morePages = false
        } else {
          if (supportsPagination) {
            // itemCount adds raw JSON entries, including skipped ones. With LIMIT 20, a page of 20
            // leaves morePages true, and a page of 13 ends it.
            pd.itemCount = pd.itemCount + length()
            pd.morePages = length() == LIMIT
          } else if (elements.isPaginationEnabled) {
            pd.morePages = true
          }
        }

        if (isRefresh) {
          // Search refreshes skip setItems and updateCacheTime, so only setCachedItems receives
          // them.
          if (!searching) {
            elements.setItems(items)
            elements.updateCacheTime(dataKey)
          }

          elements.clearLoading()
          elements.setCachedItems(items)
        } else {
          elements.addItems(items)
          elements.clearLoading()
        }
      } ?: run {
        // A failed reply shows the error only when showingError is set.
        if (elements.showingError) {
          elements.showLoadError()
          elements.clearLoading()
        }
      }
    }
  }
}
