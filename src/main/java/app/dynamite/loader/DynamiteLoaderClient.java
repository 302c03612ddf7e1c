/*
 * Client-side binder proxy for the IDynamiteLoader interface. Each of its four calls writes its
 * arguments into a parcel in a fixed order and sends it through transactAndWait with its own
 * transaction code. It then reads back a single strong binder and wraps it as an IObjectWrapper.
 * The write order and the codes must match what the remote service reads; changing either puts
 * arguments into the wrong slots. Every reply parcel is recycled once the binder has been read.
 */
package app.dynamite.loader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.RemoteClient;

import parcels.ParcelUtils;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class DynamiteLoaderClient extends RemoteClient {

    public DynamiteLoaderClient(IBinder binder) {
        super(binder, "com.google.android.gms.dynamite.IDynamiteLoader", 1);
    }

    public final IObjectWrapper loadModule(IObjectWrapper libraryLocator, String moduleId, int minimumVersion)
            throws RemoteException {
        Parcel data = obtainParcel();
        // Locator first, then module id, then minimum version. loadModule and getModuleVersion
        // share this layout and differ only in transaction code, 2 versus 4.
        ParcelUtils.writeWrapper(data, libraryLocator);
        data.writeString(moduleId);
        data.writeInt(minimumVersion);
        Parcel reply = transactAndWait(2, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // Recycled only after readStrongBinder has run, because a recycled parcel may be reused
        // and must not be read again.
        reply.recycle();
        return result;
    }

    public final IObjectWrapper getModuleVersion(IObjectWrapper libraryLocator, String moduleId, int minimumVersion)
            throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, libraryLocator);
        data.writeString(moduleId);
        data.writeInt(minimumVersion);
        Parcel reply = transactAndWait(4, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper loadModuleForced(
            IObjectWrapper libraryLocator, String moduleId, boolean verify, long timeoutMs)
            throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, libraryLocator);
        data.writeString(moduleId);
        // The flag is sent as an int, 1 for true and 0 for false, and is followed by the timeout
        // as a long.
        data.writeInt(verify ? 1 : 0);
        data.writeLong(timeoutMs);
        Parcel reply = transactAndWait(7, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper loadModuleWithVersion(
            IObjectWrapper libraryLocator,
            String moduleId,
            int minimumVersion,
            IObjectWrapper callback)
            throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, libraryLocator);
        data.writeString(moduleId);
        data.writeInt(minimumVersion);
        // The callback wrapper is written after the version, so this layout is the loadModule one
        // plus one trailing binder, sent with code 8.
        ParcelUtils.writeWrapper(data, callback);
        Parcel reply = transactAndWait(8, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
