/*
 * Function value that returns a field's key, for use as a selector.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitField

internal val fieldKeySelector = fun BrandKitField.() = key
