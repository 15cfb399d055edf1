package com.dorderio.app.model

/**
 * Posts a bare command event.
 */
object Events {
    @JvmStatic
    fun publish(command: String, delay: Long) = Event(command).post(delay)
}
