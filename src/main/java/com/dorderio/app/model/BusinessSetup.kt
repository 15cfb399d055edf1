package com.dorderio.app.model

/**
 * Company status choices of client setups; sent as "company_status" by their lowercased name.
 */
enum class BusinessSetup {
    AGENCY, FREELANCER
}
