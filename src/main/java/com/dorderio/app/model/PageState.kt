package com.dorderio.app.model

/**
 * The page of a projects list that an item was loaded on.
 */
class PageState
