/*
 * Handles one page of a Graph API photos request for FacebookPhotoPicker. On success it maps the
 * response into Media and drops the items the picker's predicate matches. It then stores the
 * next-page request in the picker's pagination state and either replaces the cached list or
 * appends to it. Finally it clears the loading row and may request more. On error it only clears
 * loading, and shows the login screen when the error carries a recovery message.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment;
import com.dorderio.app.model.CacheKt;
import com.dorderio.app.model.Media;
import com.dorderio.app.utilities.FacebookKt;
import com.dorderio.core.base.recycler.Recycler;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;

import app.model.PaginationData;

import kotlin.collections.CollectionsKt;

public final class FacebookPhotosCallback implements GraphRequest.Callback {
  public final FacebookPhotoPicker photoPicker;
  public final boolean replaceCache;

  public FacebookPhotosCallback(FacebookPhotoPicker facebookPhotoPicker, boolean replace) {
    this.photoPicker = facebookPhotoPicker;
    this.replaceCache = replace;
  }

  @Override
  public final void onCompleted(GraphResponse graphResponse) {
    FacebookPhotoPicker photoPicker = this.photoPicker;
    boolean replaceCache = this.replaceCache;
    if (!FacebookKt.handleGraphError(graphResponse, photoPicker.getActivity())) {
      ArrayList<Media> media = new ArrayList<>();
      FacebookKt.mapResponseData(graphResponse, media, new FacebookPhotoPicker$fetchItems$1$1(Media.Companion));
      // Removes every item the picker-bound predicate matches before the list is cached or
      // appended.
      CollectionsKt.removeAll(media, new FacebookPhotoPicker$fetchItems$1$2(photoPicker));
      PaginationData pingsData = CacheKt.getRecyclerPagination(photoPicker);
      // The next-page request is stored for the following fetch. When the response has no next
      // page it is null, and morePages becomes false, which stops pagination.
      pingsData.setMorePages(!((pingsData.nextRequest = graphResponse.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)) == null));

      // True replaces the whole cached list with this page; false appends this page to the
      // existing items.
      if (replaceCache) {
        photoPicker.setCachedItems(media);
      } else {
        Recycler.DefaultImpls.addItemsDefault(photoPicker, media);
      }

      // Loading is cleared before loadMoreIfNeeded, so a follow-up page request can start.
      Recycler.DefaultImpls.clearLoading(photoPicker);
      PaginatedRecyclerScreenFragment.loadMoreIfNeeded(photoPicker, false, 1, null);
    } else {
      Recycler.DefaultImpls.clearLoading(photoPicker);
      FacebookRequestError error = graphResponse.getError();
      String message = error != null ? error.getErrorRecoveryMessage() : null;

      // An error without a recovery message only clears loading and shows nothing further.
      if (message != null) {
        photoPicker.showLogin();
      }
    }
  }
}
