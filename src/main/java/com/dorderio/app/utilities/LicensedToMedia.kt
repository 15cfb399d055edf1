package com.dorderio.app.utilities

import app.model.BrandKitItem
import com.dorderio.app.model.Media

/**
 * Maps a licensed brand kit item to the Media form that callbacks receive.
 */
internal val LicensedToMedia = { item: BrandKitItem -> item.toPhoto() }

/** A licensed brand kit item as the photo that the pickers hand on. */
internal fun BrandKitItem.toPhoto(): Media = toMedia()
