package com.dorderio.app.activity;

import com.google.gson.reflect.TypeToken;

import com.dorderio.app.model.LayoutFormat;

/**
 * Gson type token for reading the argLayoutFormat JSON extra.
 */
public final class LayoutFormatTypeToken extends TypeToken<LayoutFormat> {}
