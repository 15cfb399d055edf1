/*
 * Gson type token that lets a JSON array of animation names deserialize as List<String>.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken

class AnimationNamesToken : TypeToken<List<String>>()
