package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * The stored paging state of a projects list, as the server pages it: the page shown, the next
 * one (0 when there is none) and its URL, and the number of projects in all.
 */
class ProjectsPagination {
    @SerializedName("current_page") var currentPage = 0
    @SerializedName("next_page") var nextPage = 0
    @SerializedName("next_page_url") var nextPageUrl: String? = null
    @SerializedName("total") var total = 0
}
