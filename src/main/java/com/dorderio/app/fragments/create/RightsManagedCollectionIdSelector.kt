/*
 * Returns a spec's collection id using searchOptions.getCollectionId.
 */
package com.dorderio.app.fragments.create

fun RightsManagedCollectionIdSelector(searchOptions: SearchOptions) = { it: String ->
    searchOptions.getCollectionId(it)
}
