/*
 * Passes iabFlavor to the callback when the items map is non-null, otherwise null.
 */
package com.dorderio.app.utilities

import app.network.NetworkResult

class IabFlavorCallback(private val callback: (iabFlavor: String?) -> Unit) : (NetworkResult<*>, Map<*, *>?) -> Unit {

    override fun invoke(result: NetworkResult<*>, iabItems: Map<*, *>?) {
        val flavor = if (iabItems != null) iabFlavor else null
        callback(flavor)
    }
}
