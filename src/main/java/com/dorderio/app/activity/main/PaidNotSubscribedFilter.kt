/*
 * Keeps media that is paid, outside the subscription, and has purchase JSON.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media

private object PaidNotSubscribedFilter : Function1<Media, Boolean> {
    override fun invoke(it: Media) = it.paid && !it.includedInSubscription && it.purchaseJson != null
}
