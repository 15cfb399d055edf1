/*
 * A predicate on marketplace map entries: it matches when the entry's value has the same licenseId
 * as the given item, whatever the key.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.MarketplaceItem

class MatchLicensedItem(private val licensedItem: MarketplaceItem) : (Map.Entry<String, MarketplaceItem>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, MarketplaceItem>): Boolean = entry.value.licenseId == licensedItem.licenseId
}
