/*
 * Gson type token that carries the generic Set<SocialTarget> type for deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

class SocialTargetSetAltTypeToken : TypeToken<Set<SocialTarget>>()
