package com.dorderio.app.utilities

import brandkit.BrandKitItem

/**
 * Maps a licensed brand kit item to the Media form that callbacks receive.
 */
internal val LicensedToMedia = { item: BrandKitItem -> item.toPhoto() }
