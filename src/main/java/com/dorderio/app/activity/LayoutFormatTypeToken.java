/*
 * Gson type token for Format, so JSON bundle extras can be read back as that generic type.
 */
package com.dorderio.app.activity;

import com.google.gson.reflect.TypeToken;

import app.model.Format;

public final class LayoutFormatTypeToken extends TypeToken<Format> {}
