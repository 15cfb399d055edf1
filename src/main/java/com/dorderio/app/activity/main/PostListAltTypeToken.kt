/*
 * Gson type token that carries the generic List<ScheduledPost.Board> type for deserialization.
 */
package com.dorderio.app.activity.main

import app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

class PostListAltTypeToken : TypeToken<List<ScheduledPost.Board>>()
