/*
 * Immutable value type implementing the data-transport LogRequest abstraction. The constructor
 * copies seven values into public final fields, and each getter returns its field as stored.
 * Equality, hashing and the string form all cover the same seven values in the same order. Two
 * requests that match field by field therefore compare equal and hash alike.
 */
package app.logging.protocol;

import com.google.android.datatransport.cct.internal.ClientInfo;
import com.google.android.datatransport.cct.internal.LogEvent;
import com.google.android.datatransport.cct.internal.QosTier;

import common.LogUtils;

import java.util.List;

public final class LogRequest extends com.google.android.datatransport.cct.internal.LogRequest {

    public final long requestTimeMs;
    public final long requestUptimeMs;
    public final ClientInfo clientInfo;
    public final Integer logSource;
    public final String logSourceName;
    public final List<LogEvent> logEvents;
    public final QosTier qosTier;

    public LogRequest(
            long requestTimeMs,
            long requestUptimeMs,
            ClientInfo clientInfo,
            Integer logSource,
            String logSourceName,
            List<LogEvent> logEvents,
            QosTier qosTier,
            LogRequestBuilder builder) {
        this.requestTimeMs = requestTimeMs;
        this.requestUptimeMs = requestUptimeMs;
        this.clientInfo = clientInfo;
        this.logSource = logSource;
        this.logSourceName = logSourceName;
        // The list reference is stored as given, not copied, so later changes to the caller's list
        // show through getLogEvents, equals and hashCode.
        this.logEvents = logEvents;
        this.qosTier = qosTier;
    }

    @Override
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    @Override
    public List<LogEvent> getLogEvents() {
        return logEvents;
    }

    @Override
    public Integer getLogSource() {
        return logSource;
    }

    @Override
    public String getLogSourceName() {
        return logSourceName;
    }

    @Override
    public QosTier getQosTier() {
        return qosTier;
    }

    /**
     * Accepts any base LogRequest and compares via its getters, so an instance of another subclass
     * with the same values is equal. Its hashCode must follow the same formula.
     */
    @Override
    public boolean equals(Object o) {
        if (o != this) {
            if (o instanceof com.google.android.datatransport.cct.internal.LogRequest) {
                com.google.android.datatransport.cct.internal.LogRequest other = (com.google.android.datatransport.cct.internal.LogRequest) o;
                // Fields are matched against the other object's getters rather than its fields, so
                // a different subclass is compared on the values it reports. The list comparison
                // follows List.equals: element by element, in order.
                if (this.requestTimeMs == other.getRequestTimeMs()
                        && this.requestUptimeMs == other.getRequestUptimeMs()
                        && (this.clientInfo == null
                                ? other.getClientInfo() == null
                                : this.clientInfo.equals(other.getClientInfo()))
                        && (this.logSource == null
                                ? other.getLogSource() == null
                                : this.logSource.equals(other.getLogSource()))
                        && (this.logSourceName == null
                                ? other.getLogSourceName() == null
                                : this.logSourceName.equals(other.getLogSourceName()))
                        && (this.logEvents == null
                                ? other.getLogEvents() == null
                                : this.logEvents.equals(other.getLogEvents()))
                        && (this.qosTier == null
                                ? other.getQosTier() == null
                                : this.qosTier.equals(other.getQosTier()))) {
                    return true;
                }
            }
            // Reached for null, for any object that is not a LogRequest, and for a request with
            // any differing value.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public long getRequestTimeMs() {
        return requestTimeMs;
    }

    @Override
    public long getRequestUptimeMs() {
        return requestUptimeMs;
    }

    @Override
    public int hashCode() {
        // Multiply-and-xor mix: start at 1000003, xor in each field, and multiply by 1000003
        // before the next field; a null field contributes 0.
        long h = 1000003;
        // Folds the 64-bit time into its low 32 bits. For requestTimeMs = 0x1_0000_0002, the high
        // word 1 xor the low word 2 leaves 3 in the bits that survive the final cast.
        h ^= (this.requestTimeMs >>> 32) ^ this.requestTimeMs;
        h *= 1000003;
        h ^= (this.requestUptimeMs >>> 32) ^ this.requestUptimeMs;
        h *= 1000003;
        h ^= this.clientInfo == null ? 0 : this.clientInfo.hashCode();
        h *= 1000003;
        h ^= this.logSource == null ? 0 : this.logSource.hashCode();
        h *= 1000003;
        h ^= this.logSourceName == null ? 0 : this.logSourceName.hashCode();
        h *= 1000003;
        h ^= this.logEvents == null ? 0 : this.logEvents.hashCode();
        h *= 1000003;
        h ^= this.qosTier == null ? 0 : this.qosTier.hashCode();
        // Only the low 32 bits are kept. Since xor and multiplication never carry information
        // downward, the result is the same as doing every step in int arithmetic.
        return (int) h;
    }

    @Override
    public String toString() {
        // Prints the fields in the same order equals compares them, e.g.
        // LogRequest{requestTimeMs=5, requestUptimeMs=7, ...}.
        return LogUtils.start("LogRequest{requestTimeMs=")
                .append(this.requestTimeMs)
                .append(", requestUptimeMs=")
                .append(this.requestUptimeMs)
                .append(", clientInfo=")
                .append(this.clientInfo)
                .append(", logSource=")
                .append(this.logSource)
                .append(", logSourceName=")
                .append(this.logSourceName)
                .append(", logEvents=")
                .append(this.logEvents)
                .append(", qosTier=")
                .append(this.qosTier)
                .append("}")
                .toString();
    }
}
