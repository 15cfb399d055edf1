/*
 * Pairs a response value with its status code and fixes two flags from that status at
 * construction. success comes from FirestarterKKt.isNetworkErrorCode, and retryable also accepts
 * 404. equals and hashCode look only at result and status, and toString prints both in a
 * "Result(...)" form.
 */
package app.network;

import com.dorderio.app.network.FirestarterKKt;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkResult<T> {

    public final T result;
    public final int status;
    public final boolean success;
    public final boolean retryable;

    public NetworkResult(T result, int status) {
        this.result = (T) result;
        this.status = status;
        this.success = FirestarterKKt.isNetworkErrorCode(status);
        // retryable is true whenever success is true, and also for status 404.
        this.retryable = this.success || status == 404;
    }

    @Override
    public boolean equals(Object other) {
        // The flags are computed from status, so two equal results always agree on them too.
        if (this == other) {
            return true;
        } else if (!(other instanceof NetworkResult)) {
            return false;
        } else {
            NetworkResult that = (NetworkResult)other;
            if (!Intrinsics.areEqual(this.result, that.result)) {
                return false;
            } else {
                return this.status == that.status;
            }
        }
    }

    @Override
    public int hashCode() {
        T result = (T) this.result;
        // Example: a null result with status 404 hashes to 0 * 31 + 404 = 404.
        return ((result == null ? 0 : result.hashCode()) * 31 + this.status);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Result(");
        builder.append("result=").append(this.result).append(", ");
        builder.append("status=").append(this.status).append(')');
        return builder.toString();
    }
}
