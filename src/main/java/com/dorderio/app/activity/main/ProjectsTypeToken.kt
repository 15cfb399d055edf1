/*
 * Gson type token that carries the generic type PaginationData for serialization.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import app.model.PaginationData

class ProjectsTypeToken : TypeToken<PaginationData>()
