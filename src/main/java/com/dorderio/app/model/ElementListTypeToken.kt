/*
 * Gson TypeToken that keeps the List<MarketplaceItem.Version> generic type available at runtime.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class ElementListTypeToken : TypeToken<List<MarketplaceItem.Version>>()
