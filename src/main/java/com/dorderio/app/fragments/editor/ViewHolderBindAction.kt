/*
 * Binds one page preview into a PageOrder view holder. The card first gets the loading background
 * color. Raw PDF projects render the page through prepareRender at small size, and other projects
 * load the image at the "/344/" size path. Both paths share one modification lambda that applies
 * the preview corners and the animation flag. It also stops network and memory caching for
 * projects created without opening.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Color
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.loadPagePreview
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.invitations.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import app.display.getFragmentColor
import app.display.toDp
import app.core.isUsable
import app.model.Page
import com.dorderio.app.utilities.prepareRender

class ViewHolderBindAction(val holder: PageOrder.ViewHolder, val order: PageOrder, val position: Int, val item: Page): () -> Unit {
    override fun invoke() {
        // fragment is the recycler the request is made for, and animate is passed straight through
        // to loadPagePreview.
        val modification: (Recycler<Page>, RequestCreator, Boolean) -> Unit = { fragment, creator, animate ->
            order.run {
                if (project.isCreatedWithoutOpening) {
                    // Keep this project's previews out of the network and memory caches
                    creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                }
            }

            creator.loadPagePreview(item, fragment, pageCorners = 12.toDp, animate = animate)
        }

        holder.previewCard.setCardBackgroundColor(getFragmentColor(order, R.color.image_loading_background))

        // The render callback is applied only while the holder's recycler is still a usable
        // PageOrder.
        if (order.project.isRawPdf)
            order.activity?.let { a ->
                a.prepareRender(
                    order.project,
                    position,
                    holder.pageImage,
                    size = RenderSize.SMALL
                ) { creator, animate ->
                    (holder.recycler as? PageOrder)?.takeIf { it.isUsable }?.let { modification(it, creator, animate) }
                }
            }
        else
            holder.loadImage(
                item.adjustSizePath("/344/"),
                holder.pageImage,
                caller = holder,
                modification = { creator ->
                    modification(this, creator, (this as PageOrder).pendingPageIds.contains(item.id))
                }
            ) { animate: Boolean ->
                (recycler as? PageOrder)?.let {
                    // Comparing boundPosition with the captured position skips holders rebound to
                    // another page before the load finished. Animated or pending pages clear the
                    // card background.
                    if ((animate || it.pendingPageIds.contains(item.id)) && boundPosition == this@ViewHolderBindAction.position)
                        previewCard.setCardBackgroundColor(Color.TRANSPARENT)
                    else if (!animate && boundPosition == this@ViewHolderBindAction.position)
                        // The second argument is position + 1, so the item at position 0 passes 1.
                        it.activity?.let { a -> it.project.pingAndNotifyForPage(a, this@ViewHolderBindAction.position + 1, item) }
                }
            }
    }
}
