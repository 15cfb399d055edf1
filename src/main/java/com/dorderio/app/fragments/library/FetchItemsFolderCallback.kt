package com.dorderio.app.fragments.library

import app.model.BrandKitItem

/**
 * Acts only if the fetched folder is still shown: success refreshes the items, and failure shows
 * an error when showingError is set.
 */
internal class FetchItemsFolderCallback(val folderId: Long, val elements: BrandKitElements<BrandKitItem>) : Function1<Boolean, Unit> {
	override fun invoke(success: Boolean) {
		if (folderId == elements.folderId) {
			if (success) {
				elements.clearLoading()
				elements.refreshItems()
			} else if (elements.showingError) {
				elements.showLoadError()
				elements.clearLoading()
			}
		}
	}
}
