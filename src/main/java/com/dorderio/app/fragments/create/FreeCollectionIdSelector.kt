/*
 * Maps a spec string to its collection id through searchOptions.
 */
package com.dorderio.app.fragments.create

fun FreeCollectionIdSelector(searchOptions: SearchOptions) = { it: String -> searchOptions.getCollectionId(it) }
