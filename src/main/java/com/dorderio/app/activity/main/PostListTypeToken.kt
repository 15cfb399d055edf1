/*
 * Gson type token that carries the generic List<ScheduledPost.Board> type for parsing.
 */
package com.dorderio.app.activity.main

import app.model.ScheduledPost
import com.google.gson.reflect.TypeToken

class PostListTypeToken : TypeToken<List<ScheduledPost.Board>>()
