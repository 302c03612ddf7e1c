/*
 * Base for synchronous binder clients: subclasses build a request with obtainParcel, write their
 * arguments and send it with transactAndWait, which waits for and checks the reply.
 */
package ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the binder clients: requests carry the interface descriptor first and each call waits
 * for the remote side's reply.
 */
public class RemoteClient {
    private final IBinder remote;
    private final String descriptor;

    /** The int the clients pass after the descriptor is not read. */
    protected RemoteClient(IBinder remote, String descriptor, int unused) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /** A request parcel that already holds the interface token. */
    protected final Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends data under code and returns the reply, whose exception header has been read; the
     * caller recycles the reply, data is recycled here.
     */
    protected final Parcel transactAndWait(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // Rethrows an exception the remote side wrote into the reply, so a normal return means
            // the call succeeded.
            reply.readException();
        } catch (RuntimeException e) {
            // The caller never receives the reply on a runtime failure, so it is recycled here.
            reply.recycle();
            throw e;
        } finally {
            // Data is recycled on every path; the caller must not use it afterwards.
            data.recycle();
        }
        return reply;
    }
}
