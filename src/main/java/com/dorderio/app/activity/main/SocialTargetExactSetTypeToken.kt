/*
 * Gson type token for deserializing a MutableSet of SocialTarget values.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import com.google.gson.reflect.TypeToken

class SocialTargetExactSetTypeToken : TypeToken<MutableSet<SocialTarget>>()
