/*
 * Carries the PrintOrder type to Gson so bundled JSON deserializes into it.
 */
package com.dorderio.app.fragments.editor;

import com.google.gson.reflect.TypeToken;

import app.model.PrintOrder;

public final class OrderTypeToken extends TypeToken<PrintOrder> {
}
