/*
 * Gson TypeToken subclass that supplies the PrintOrder type.
 */
package app.ui;

import app.model.PrintOrder;
import com.google.gson.reflect.TypeToken;

public final class PrintOrderTypeToken extends TypeToken<PrintOrder> {
}
