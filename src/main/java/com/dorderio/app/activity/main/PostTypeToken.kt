/*
 * Gson type token for deserializing a single ScheduledPost from JSON.
 */
package com.dorderio.app.activity.main

import app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

class PostTypeToken : TypeToken<ScheduledPost>()
