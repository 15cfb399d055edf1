/*
 * Returns each media's mediaId as a nullable value.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media

private object MediaIdSelector : Function1<Media, Any?> {
    override fun invoke(it: Media) = it.mediaId
}
