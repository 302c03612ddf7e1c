/*
 * Obtains the device's advertising id and limit-ad-tracking flag by binding to the Google Play
 * services identifier service and calling it through raw binder transactions. getAdInfo binds with
 * an AdIdServiceConnection and blocks on its one-slot queue until onServiceConnected hands over
 * the binder. It then wraps that binder in AdIdService, makes two calls and returns the pair as an
 * AdIdInfo. The service is unbound in a finally block after the calls, and a failed bind or a
 * failed call ends in an IOException.
 */
package com.dorrovio.register;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * AdIdProvider
 * Reads the advertising id from the Google Play services binder.
 */
public final class AdIdProvider {
	
	/**
	 * AdIdInfo
	 * Advertising id and its limit ad tracking flag.
	 */
	public final static class AdIdInfo {
		private final String advertisingId;
		private final boolean limitAdTracking;

		public AdIdInfo (String advertisingId, boolean isLimitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTracking = isLimitAdTrackingEnabled;
		}

		public String getId() {
			return this.advertisingId;
		}

		public boolean isLimitAdTracking() {
			return this.limitAdTracking;
		}
	}

	/**
	 * AdIdService
	 * Calls the advertising id service through its binder.
	 */
	public final static class AdIdService implements IInterface {
		private IBinder remote;

		public AdIdService(IBinder pRemote) {
			this.remote = pRemote;
		}

		@Override
		public IBinder asBinder() {
			return this.remote;
		}

		/**
		 * Sends transaction code 1 with only the interface token. readException rethrows any error
		 * the remote side wrote into the reply before the string is read. Both parcels are
		 * recycled in finally, so they go back to the pool even when transact throws.
		 */
		public String getAdvertisingId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			String id;
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				this.remote.transact(1, data, reply, 0);
				reply.readException();
				id = reply.readString();
			} finally {
				reply.recycle();
				data.recycle();
			}
			return id;
		}

		public boolean queryAdTrackingLimited(boolean proxy) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			boolean limitAdTracking;
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// The boolean travels as an int, 1 or 0.
				data.writeInt(proxy ? 1 : 0);
				this.remote.transact(2, data, reply, 0);
				reply.readException();
				// Any nonzero reply int means tracking is limited, so a reply of 1 gives true.
				limitAdTracking = 0 != reply.readInt();
			} finally {
				reply.recycle();
				data.recycle();
			}
			return limitAdTracking;
		}
	}

	/**
	 * AdIdServiceConnection
	 * Hands over the binder of the connected service, once.
	 */
	public final static class AdIdServiceConnection implements ServiceConnection {
		/**
		 * Set on the first takeBinder call, so one connection yields at most one binder.
		 */
		public boolean used;
		private final LinkedBlockingQueue<IBinder> binderQueue;

		private AdIdServiceConnection() {
			this.used = false;
			// Capacity 1 holds exactly the binder from one connection until takeBinder collects
			// it.
			this.binderQueue = new LinkedBlockingQueue<IBinder>(1);
		}

		public IBinder takeBinder() throws InterruptedException {
			if (this.used) {
				// A second call on the same connection fails at once instead of blocking on an
				// empty queue.
				throw new IllegalStateException();
			} else {
				this.used = true;
				// Blocks the calling thread until onServiceConnected puts the binder.
				return this.binderQueue.take();
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				this.binderQueue.put(service);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * AdIdProvider getAdInfo
	 * Binds to the advertising id service and reads the id; must not run on the main thread.
	 */
	public static AdIdInfo getAdInfo(Context context) throws IOException {
		// Rejected here because takeBinder blocks the current thread until the service connects. A
		// thread with no looper gets null from myLooper and passes.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		} else {
			try {
				// The result is discarded and any exception is only printed, so the bind below is
				// attempted either way.
				context.getPackageManager().getPackageInfo("com.android.vending", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			AdIdServiceConnection connection = new AdIdServiceConnection();
			Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
			intent.setPackage("com.google.android.gms");

			// Flag 1 is Context.BIND_AUTO_CREATE. A false return skips straight to the
			// IOException.
			if (context.bindService(intent, connection, 1)) {
				try {
					AdIdService service = new AdIdService(connection.takeBinder());
					// The id is read before the tracking flag. If either call throws, the
					// exception is printed and control falls through to the IOException once the
					// service is unbound.
					AdIdInfo info = new AdIdInfo(service.getAdvertisingId(), service.queryAdTrackingLimited(true));
					return info;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					context.unbindService(connection);
				}

			}

			throw new IOException("Google Play connection failed");
		}
	}
}
