/*
 * Matches specs whose provider title equals model. MarketplaceUpsellFilter uses it to find that
 * model's specs.
 */
package com.dorderio.app.fragments.create

fun UpsellModelFilter(searchOptions: SearchOptions, model: String) = { it: String -> searchOptions.getProviderTitle(it) == model }
