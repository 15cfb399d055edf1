package com.dorderio.core.base

/**
 * Marks activities that only serve a request from outside the app's screens (link redirects,
 * sign-in callbacks, clipboard helpers, shared files): they do a job and finish, so they are not
 * screens to track or return to.
 */
interface ApiConfig
