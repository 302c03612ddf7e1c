/*
 * Binder proxy for the IDynamiteLoaderV2 interface with two calls. Both use one parcel layout:
 * locator wrapper, module id, minimum version, then callback wrapper. They differ only in
 * transaction code, 2 for loading and 3 for the version query. Each reads one strong binder from
 * the reply, wraps it and recycles the reply.
 */
package app.dynamite.loader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.RemoteClient;

import parcels.ParcelUtils;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class DynamiteLoaderV2Client extends RemoteClient {

    public DynamiteLoaderV2Client(IBinder binder) {
        super(binder, "com.google.android.gms.dynamite.IDynamiteLoaderV2", 1);
    }

    public final IObjectWrapper loadModuleV2(
            IObjectWrapper libraryLocator,
            String moduleId,
            int minimumVersion,
            IObjectWrapper callback)
            throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, libraryLocator);
        data.writeString(moduleId);
        data.writeInt(minimumVersion);
        ParcelUtils.writeWrapper(data, callback);
        // Code 2 is scoped to the V2 descriptor, so this is not the same call as code 2 in
        // DynamiteLoaderClient.
        Parcel reply = transactAndWait(2, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper getModuleVersionV2(
            IObjectWrapper libraryLocator,
            String moduleId,
            int minimumVersion,
            IObjectWrapper callback)
            throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, libraryLocator);
        data.writeString(moduleId);
        data.writeInt(minimumVersion);
        ParcelUtils.writeWrapper(data, callback);
        Parcel reply = transactAndWait(3, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
