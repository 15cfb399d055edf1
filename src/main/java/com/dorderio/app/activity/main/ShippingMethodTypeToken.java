package com.dorderio.app.activity.main;

import com.google.gson.reflect.TypeToken;

import com.dorderio.app.model.ShippingMethod;

/**
 * Gson type token for reading the argPrintShippingMethod JSON extra.
 */
public final class ShippingMethodTypeToken extends TypeToken<ShippingMethod> {}
