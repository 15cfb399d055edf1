/*
 * Value holder for one flag, hasHandledStatus, with equality, hashing and text output based on
 * that flag alone; both constructors can produce false, and the no-argument one always does.
 */
package app.callbacks2;

import com.dorderio.core.util.StringBuilders;

public final class PdfToolsState {
    public boolean hasHandledStatus;


    public PdfToolsState() {
        this.hasHandledStatus = false;
    }

    public PdfToolsState(boolean hasHandledStatus, int i) {
        // Bit 1 of i forces the default false whatever the argument: (true, 1) gives false and
        // (true, 0) gives true.
        hasHandledStatus = (i & 1) != 0 ? false : hasHandledStatus;
        this.hasHandledStatus = hasHandledStatus;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PdfToolsState)) {
            return false;
        }
        PdfToolsState pdfToolsState = (PdfToolsState) obj;
        return this.hasHandledStatus == pdfToolsState.hasHandledStatus;
    }

    @Override
    public int hashCode() {
        // The hash is 1 for true and 0 for false, so equal states hash alike.
        int hash = this.hasHandledStatus ? 1 : 0;
        if (hash != 0) {
            return 1;
        }
        return hash;
    }

    @Override
    public String toString() {
        return StringBuilders.finishBoolean(StringBuilders.newBuilder("PdfTools(hasHandledStatus="), this.hasHandledStatus, ')');
    }
}
