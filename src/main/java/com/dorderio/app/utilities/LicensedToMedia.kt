package com.dorderio.app.utilities

import app.model.BrandKitItem

/**
 * Maps a licensed brand kit item to the Media form that callbacks receive.
 */
internal val LicensedToMedia = { item: BrandKitItem -> item.toPhoto() }
