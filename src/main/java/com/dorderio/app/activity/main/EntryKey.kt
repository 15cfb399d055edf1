/*
 * Maps a marketplace map entry to its String key.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.MarketplaceItem

object EntryKey : (Map.Entry<String, MarketplaceItem>) -> String {
    override fun invoke(entry: Map.Entry<String, MarketplaceItem>): String = entry.key
}
