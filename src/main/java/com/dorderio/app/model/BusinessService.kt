package com.dorderio.app.model

/**
 * Services a client setup offers, one per check box of the services list, in the same order; sent
 * as "dorderio_specific_use" by their lowercased name.
 */
enum class BusinessService {
    DESIGN, MARKETING, SOCIAL_MEDIA, PRINTING, EVENTS, OTHER_SERVICE
}
