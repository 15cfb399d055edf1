package com.dorderio.app.model

import android.os.Bundle

/**
 * Where an opened push notification came from, told by the prefix of its extras keys. Each source
 * has the event tracked when its notification is opened and the extras that the event carries.
 */
enum class EventSourceType(val eventName: String, val paramsProvider: ParamsProvider) {
    CAMPAIGN("_campaign.opened_notification", ParamsProvider("pinpoint.campaign.")),
    JOURNEY("_journey.opened_notification", ParamsProvider("pinpoint.journey.")),
    OTHER("_notification.opened", ParamsProvider("pinpoint."));

    /**
     * The string extras whose keys start with the prefix, keyed by the rest of the key.
     */
    class ParamsProvider(private val prefix: String) {
        fun getParams(extras: Bundle): Map<String, String> =
            extras.keySet().filter { it.startsWith(prefix) }.mapNotNull { key ->
                extras.get(key)?.let { key.removePrefix(prefix) to it.toString() }
            }.toMap()
    }

    companion object {
        fun fromExtras(extras: Bundle): EventSourceType = when {
            extras.keySet().any { it.startsWith("pinpoint.campaign.") } -> CAMPAIGN
            extras.keySet().any { it.startsWith("pinpoint.journey.") } -> JOURNEY
            else -> OTHER
        }
    }
}
