/*
 * Gson type token for reading a Set<SocialTarget> from JSON.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

class SocialTargetSetTypeToken : TypeToken<Set<SocialTarget>>()
