/*
 * Gson type token for RestrictedTemplate, used when reading the restricted template extra.
 */
package com.dorderio.app.activity;

import com.google.gson.reflect.TypeToken;

import com.dorderio.app.model.RestrictedTemplate;

public final class RestrictedTemplateTypeToken extends TypeToken<RestrictedTemplate> {}
