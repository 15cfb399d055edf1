/*
 * Gson type token that carries Set<SocialTarget> for Gson parsing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

class SocialTargetWildSetTypeToken : TypeToken<Set<SocialTarget>>()
