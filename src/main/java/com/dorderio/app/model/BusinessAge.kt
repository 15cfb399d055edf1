package com.dorderio.app.model

/**
 * Company status choices of the business setup; sent as "company_status" by their lowercased name.
 */
enum class BusinessAge {
    NOT_LAUNCHED, NEW, ESTABLISHED
}
