/*
 * Runnable that carries two untyped values and chooses its action from type: type 0 logs a
 * message, and any other type passes a typeface to a Kotlin callback. Both values are cast inside
 * run, so each type must be paired with the matching argument types.
 */
package app.callbacks2;

import android.graphics.Typeface;

import com.dorderio.app.Dorderio;

import kotlin.jvm.functions.Function1;

import java.util.logging.Level;
import java.util.logging.Logger;

// Either logs a message (type 0) or hands a typeface to a callback.
public final class LogOrCallback implements Runnable {
    /**
     * 0 selects logging; every other value selects the callback branch.
     */
    public final int type;
    /**
     * For type 0 this is the colour string, which may be null; for other types it is the
     * Function1.
     */
    public final Object first;
    /**
     * For type 0 this is the message; for other types it is the Typeface.
     */
    public final Object second;

    public LogOrCallback(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                {
                    // A null colour logs the message bare; otherwise the message is wrapped in a
                    // font tag, e.g. colour "red" and "Saved" give <font color='red'>Saved</font>.
                    String color = (String) this.first;
                    String log = (String) this.second;
                    Logger logger = Dorderio.logger;
                    // Nothing is logged while the shared logger is unset.
                    if (logger != null) {
                        logger.logp(Level.INFO, "", "", color != null ? "<font color='" + color + "'>" + log + "</font>" : log);
                    }
                    return;
                }
            default:
                {
                    Function1 callback = (Function1) this.first;
                    Typeface typeface = (Typeface) this.second;
                    callback.invoke(typeface);
                    return;
                }
        }
    }
}
