/*
 * Captures the PrintOrder type for Gson so JSON extras decode as PrintOrder.
 */
package com.dorderio.app.activity.main;

import com.google.gson.reflect.TypeToken;

import app.model.PrintOrder;

public final class PrintOrderTypeToken extends TypeToken<PrintOrder> {
}
