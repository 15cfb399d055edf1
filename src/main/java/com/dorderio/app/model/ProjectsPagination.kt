package com.dorderio.app.model

/**
 * The stored paging state of a projects list.
 */
typealias ProjectsPagination = app.model.PaginationData
