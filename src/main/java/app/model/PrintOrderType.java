/*
 * Gson type token that clone uses to parse JSON back into a PrintOrder.
 */
package app.model;

import com.google.gson.reflect.TypeToken;

public final class PrintOrderType extends TypeToken<PrintOrder> {
}
