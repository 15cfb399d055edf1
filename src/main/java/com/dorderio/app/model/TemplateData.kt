package com.dorderio.app.model

/**
 * A template design as the template lists read it.
 */
typealias TemplateData = app.model.Design
