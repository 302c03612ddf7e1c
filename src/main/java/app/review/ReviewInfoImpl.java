/*
 * Value wrapper that exposes a required PendingIntent through ReviewInfo's a() accessor. Equality
 * accepts any ReviewInfo that reports an equal intent, and hashCode and toString use that intent
 * alone.
 */
package app.review;

import android.app.PendingIntent;

import com.google.android.play.core.review.ReviewInfo;

import format.StringUtils;

/**
 * A {@link ReviewInfo} implementation that wraps a non-null pending intent.
 */
public final class ReviewInfoImpl extends ReviewInfo {

    public final PendingIntent pendingIntent;

    public ReviewInfoImpl(PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            throw new NullPointerException("Null pendingIntent");
        } else {
            this.pendingIntent = pendingIntent;
        }
    }

    @Override
    public final PendingIntent a() {
        return pendingIntent;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof ReviewInfo) {
            ReviewInfo that = (ReviewInfo) o;
            return this.pendingIntent.equals(that.a());
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // 1000003 xor the intent's hash, the one-field case of the multiply-and-xor scheme.
        int h = 1 * 1000003;
        return h ^ this.pendingIntent.hashCode();
    }

    @Override
    public final String toString() {
        String value = String.valueOf(this.pendingIntent);
        // The fixed text around the value is 26 characters, 25 before it plus the closing brace,
        // so the builder is sized exactly and never grows.
        int length = value.length();
        return StringUtils.appendAll(new StringBuilder(length + 26), "ReviewInfo{pendingIntent=", value, "}");
    }
}
