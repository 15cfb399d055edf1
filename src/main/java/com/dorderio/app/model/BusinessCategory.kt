package com.dorderio.app.model

/**
 * An industry of the business setup.
 */
typealias BusinessCategory = app.model.Category
