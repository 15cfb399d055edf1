/*
 * Lists business size brackets as inclusive minimum and maximum employee counts. N200_PLUS is
 * open-ended, with Integer.MAX_VALUE as its upper bound.
 */
package com.dorderio.app.model;

import com.dorderio.core.util.HelpersKt;

public enum BusinessEmployees {
    N1(1, 1),
    N2_9(2, 9),
    N10_49(10, 49),
    N50_199(50, 199),
    N200_PLUS(200, Integer.MAX_VALUE);

    private final int maxAmount;
    private final int minAmount;
    /**
     * Drops the first character of the name string that HelpersKt.toLowerCaseName returns.
     */
    private final String value = HelpersKt.toLowerCaseName(this).substring(1);

    BusinessEmployees(int min, int max) {
        minAmount = min;
        maxAmount = max;

    }

    public final int getMinAmount() {
        return minAmount;
    }

    public final int getMaxAmount() {
        return maxAmount;
    }
}
