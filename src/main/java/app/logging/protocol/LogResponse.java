/*
 * Immutable value type for the data-transport LogResponse, holding only the wait in milliseconds
 * before the next request. Equality accepts any LogResponse whose getter reports the same wait,
 * and hashing and the string form use that single value.
 */
package app.logging.protocol;

import common.LogUtils;

public final class LogResponse extends com.google.android.datatransport.cct.internal.LogResponse {

    public final long nextRequestWaitMillis;

    public LogResponse(long nextRequestWaitMillis) {
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    @Override
    public long getNextRequestWaitMillis() {
        return nextRequestWaitMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (o != this) {
            if (o instanceof com.google.android.datatransport.cct.internal.LogResponse) {
                com.google.android.datatransport.cct.internal.LogResponse other = (com.google.android.datatransport.cct.internal.LogResponse) o;
                if (this.nextRequestWaitMillis == other.getNextRequestWaitMillis()) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        long h = 1000003;
        // Same fold as LogRequest, with no trailing multiply. A wait of 0x1_0000_0000 folds to 1
        // in the low word, so the hash is 1000003 xor 1 = 1000002.
        h ^= (this.nextRequestWaitMillis >>> 32) ^ this.nextRequestWaitMillis;
        return (int) h;
    }

    @Override
    public String toString() {
        return LogUtils.start("LogResponse{nextRequestWaitMillis=")
                .append(this.nextRequestWaitMillis)
                .append("}")
                .toString();
    }
}
