/*
 * Client side of the review service: it writes a request in the order the service reads it and
 * sends it without waiting.
 */
package playcore;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls a remote {@link IInAppReviewService} through its binder.
 */
public final class InAppReviewServiceProxy implements IInAppReviewService {

    public final IBinder remote;

    public InAppReviewServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * One-way transaction 2: the interface token, the package name, an int that is 1 when a Bundle
     * follows, the Bundle, then the callback's binder.
     */
    @Override
    public final void requestInAppReview(String packageName, Bundle extras, IInAppReviewServiceCallback callback)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.play.core.inappreview.protocol.IInAppReviewService");
            data.writeString(packageName);
            // The int flag lets the reader tell a missing Bundle apart: 1 followed by the Bundle,
            // or 0 alone.
            if (extras != null) {
                data.writeInt(1);
                extras.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeStrongBinder(callback.asBinder());
            // FLAG_ONEWAY returns at once with no reply parcel, so the answer arrives only through
            // the callback.
            remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The request parcel is recycled even when transact throws.
            data.recycle();
        }
    }
}
