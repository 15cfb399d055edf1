package com.dorderio.app.model

/**
 * An account or page that a post is scheduled to.
 */
typealias SocialTarget = app.model.SocialAccount
