/*
 * The callback the review service answers through. Its Stub decodes incoming transaction 2 into a
 * call to onResult; a subclass implements onResult and is passed to requestInAppReview.
 */
package playcore;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The review service's answer to a request
 * ("com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback").
 */
public interface IInAppReviewServiceCallback extends IInterface {

    /**
     * The interface token checked on every incoming call; it must equal the token the remote side
     * writes.
     */
    String DESCRIPTOR = "com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback";

    /** Receives the result bundle; its "confirmation_intent" is the review dialog's PendingIntent. */
    void onResult(Bundle result) throws RemoteException;

    /**
     * Binder side of the callback: transaction 2 carries the interface token, then an int that is
     * non-zero when a Bundle follows, then the Bundle.
     */
    abstract class Stub extends Binder implements IInAppReviewServiceCallback {

        public Stub() {
            // Attaching under DESCRIPTOR makes queryLocalInterface with it return this object
            // within the process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 2) {
                // Any other code is left to Binder's default onTransact.
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // A zero flag means no Bundle was sent, so onResult gets null.
            Bundle result = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            onResult(result);
            return true;
        }
    }
}
