package com.dorderio.app.model

/**
 * Sent along with an event whose sender needs to know whether a receiver handled it; the receiver
 * sets consumed.
 */
class EventConsumption {
    @Volatile
    var consumed = false
}
