/*
 * Immutable value type for the data-transport NetworkConnectionInfo, pairing a network type with a
 * mobile subtype; either may be null. Getters return the stored values, and equals compares them
 * against another instance's getters. hashCode mixes both values with the same 1000003
 * multiply-and-xor scheme as the other protocol classes here, so equal objects hash alike.
 */
package app.logging.protocol;

import com.google.android.datatransport.cct.internal.NetworkConnectionInfo.MobileSubtype;
import com.google.android.datatransport.cct.internal.NetworkConnectionInfo.NetworkType;

import common.LogUtils;

public final class NetworkConnectionInfo extends com.google.android.datatransport.cct.internal.NetworkConnectionInfo {

    public final NetworkType networkType;
    public final MobileSubtype mobileSubtype;

    public NetworkConnectionInfo(
            NetworkType networkType,
            MobileSubtype mobileSubtype,
            NetworkConnectionInfoBuilder builder) {
        this.networkType = networkType;
        this.mobileSubtype = mobileSubtype;
    }

    @Override
    public MobileSubtype getMobileSubtype() {
        return mobileSubtype;
    }

    @Override
    public NetworkType getNetworkType() {
        return networkType;
    }

    /**
     * Equal to any base NetworkConnectionInfo with matching getters. Null is equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (o != this) {
            if (o instanceof com.google.android.datatransport.cct.internal.NetworkConnectionInfo) {
                com.google.android.datatransport.cct.internal.NetworkConnectionInfo other = (com.google.android.datatransport.cct.internal.NetworkConnectionInfo) o;
                // Checks the type before the subtype; any mismatch falls through to the false
                // return below.
                if (this.networkType == null
                        ? other.getNetworkType() == null
                        : this.networkType.equals(other.getNetworkType())) {
                    if (this.mobileSubtype == null
                            ? other.getMobileSubtype() == null
                            : this.mobileSubtype.equals(other.getMobileSubtype())) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Null fields add 0, so an instance with both fields null hashes to 1000003 * 1000003 =
        // 1000006000009, which is -721379959 after truncation to int.
        long h = 1000003;
        h ^= this.networkType == null ? 0 : this.networkType.hashCode();
        h *= 1000003;
        h ^= this.mobileSubtype == null ? 0 : this.mobileSubtype.hashCode();
        return (int) h;
    }

    @Override
    public String toString() {
        return LogUtils.start("NetworkConnectionInfo{networkType=")
                .append(this.networkType)
                .append(", mobileSubtype=")
                .append(this.mobileSubtype)
                .append("}")
                .toString();
    }
}
