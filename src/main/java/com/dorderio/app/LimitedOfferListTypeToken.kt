/*
 * Gives Gson the full List<LimitedOffer> type, which applyConfig uses to store offer intervals.
 */
package com.dorderio.app

import com.dorderio.app.model.LimitedOffer
import com.google.gson.reflect.TypeToken

class LimitedOfferListTypeToken : TypeToken<List<LimitedOffer>>()
