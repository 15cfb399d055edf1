/*
 * Gson type token that carries Project's type for deserialization.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.google.gson.reflect.TypeToken

class ProjectTypeToken : TypeToken<Project>()
