/*
 * Extends Android's DateTimeKeyListener so that input also accepts '.', ',' and a locale's decimal
 * separator. getInstance hands out one listener per Locale from a static map guarded by LOCK and
 * creates it on the first request. Later calls with the same Locale get back the same object.
 */
package app.callbacks2;

import android.os.Build;
import android.text.method.DateTimeKeyListener;

import androidx.annotation.GuardedBy;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.display.ResourceHelper;
import kotlin.jvm.internal.Intrinsics;

public final class DecimalKeyListener extends DateTimeKeyListener {
    /**
     * These three characters are appended to the inherited set; when the separator is itself '.'
     * or ',' the array holds that character twice.
     */
    public final char[] extraChars;

    public static final Object LOCK = new Object();
    public static final DecimalKeyListener EMPTY_INSTANCE = null;
    @GuardedBy("lock")
    public static final Map<Locale, DateTimeKeyListener> listenersByLocale = new LinkedHashMap();

    public DecimalKeyListener(c3.d marker) {
        extraChars = new char[]{'.', ',', ResourceHelper.getDecimalFormatSymbols().getDecimalSeparator()};
    }

    public static final DateTimeKeyListener getInstance(Locale locale) {
        DateTimeKeyListener decimalKeyListener;
        synchronized (LOCK) {
            decimalKeyListener = (DateTimeKeyListener) listenersByLocale.get(locale);
            if (decimalKeyListener == null) {
                // DateTimeKeyListener's Locale constructor exists only from API 26, so older
                // devices get the default constructor, and their separator comes from
                // ResourceHelper rather than from the requested locale.
                if (Build.VERSION.SDK_INT < 26) {
                    decimalKeyListener = new DecimalKeyListener(null);
                } else {
                    decimalKeyListener = new DecimalKeyListener(locale, null);
                }
                // The listener is stored under the requested key, including a null locale, which
                // LinkedHashMap accepts; nothing in this class removes entries.
                listenersByLocale.put(locale, decimalKeyListener);
            }
        }
        return decimalKeyListener;
    }

    @Override
    public char[] getAcceptedChars() {
        char[] super_acceptedChars = super.getAcceptedChars();
        Intrinsics.checkNotNullExpressionValue(super_acceptedChars, "super.getAcceptedChars()");
        char[] extraChars = this.extraChars;
        Intrinsics.checkNotNullParameter(extraChars, "elements");
        int length = super_acceptedChars.length;
        int extraLength = extraChars.length;
        // Builds a new array on each call: the inherited characters first, then extraChars. For
        // example, 10 inherited characters give a 13-element array with the extras at indices 10
        // to 12.
        char[] result = Arrays.copyOf(super_acceptedChars, length + extraLength);
        System.arraycopy(extraChars, 0, result, length, extraLength);
        Intrinsics.checkNotNullExpressionValue(result, "result");
        return result;
    }

    public DecimalKeyListener(Locale locale, c3.d marker) {
        super(locale);
        // A null locale falls back to ResourceHelper's symbols, the same source the older-device
        // constructor uses.
        extraChars = new char[]{'.', ',',
                (locale != null ? DecimalFormatSymbols.getInstance(locale) : ResourceHelper.getDecimalFormatSymbols()).getDecimalSeparator()};
    }
}
