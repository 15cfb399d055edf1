package com.dorderio.app.model

/**
 * Roles of the business setup's role spinner, in its order after the placeholder entry; sent as
 * "role" by their lowercased name.
 */
enum class BusinessRole {
    FOUNDER_CEO, MANAGER, MARKETING, DESIGNER, SALES, OTHER_ROLE
}
