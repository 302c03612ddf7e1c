/*
 * Binds to one service lazily: run queues callbacks until onServiceConnected delivers the binder,
 * which the converter turns into the service, and unbind releases it. bound, service and pending
 * are touched only in runnables posted to the main looper or in ServiceConnection callbacks, which
 * the platform also delivers on the main thread, so no lock is needed.
 */
package playcore;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import dispatch.Dispatcher;

/**
 * Binds a service on first use and runs callbacks against it. Callbacks that come before the
 * connection wait for it. All of it happens on the main thread.
 */
public final class ServiceConnector<T extends IInterface> {

    public final Context context;
    public final Dispatcher logger;
    public final String serviceName;
    public final Intent bindIntent;
    public final BinderConverter converter;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for the connection, run in the order they were added.
     */
    public final List<TaskCallback> pending = new ArrayList<>();
    /**
     * True once bindService has accepted the request; only unbind clears it.
     */
    public boolean bound;
    /** The bound service; null until connected. */
    public T service;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            logger.log(Log.INFO, "ServiceConnectionImpl.onServiceConnected(%s)", name);
            service = (T) converter.asInterface(binder);
            // Runs everything that queued while waiting: callbacks A then B, added before the bind
            // completed, run in that order, and then the list is emptied.
            for (TaskCallback callback : pending) {
                callback.run();
            }
            pending.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.log(Log.INFO, "ServiceConnectionImpl.onServiceDisconnected(%s)", name);
            // bound stays true, so callbacks added now are queued and run when the platform
            // reconnects, without a second bindService.
            service = null;
        }
    };

    public ServiceConnector(
            Context context,
            Dispatcher logger,
            String serviceName,
            Intent bindIntent,
            BinderConverter converter) {
        this.context = context;
        this.logger = logger;
        this.serviceName = serviceName;
        this.bindIntent = bindIntent;
        this.converter = converter;
    }

    /** Runs the callback against the service, binding it first when needed. */
    public final void run(final TaskCallback callback) {
        // Posting puts the service check and the queueing on the main thread, in order with
        // connection callbacks and unbind.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    callback.run();
                    return;
                }
                pending.add(callback);
                // Only the first waiting callback binds; if bindService returns false, bound stays
                // false, this callback stays queued, and the next run tries again.
                if (!bound) {
                    logger.log(Log.INFO, "Initiate binding to the service %s.", serviceName);
                    bound = context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        });
    }

    /** Lets the service go once its answer has come. */
    public final void unbind() {
        // Posted like run, so a run posted earlier is handled before this unbind.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bound) {
                    logger.log(Log.INFO, "Unbind from service %s.", serviceName);
                    context.unbindService(serviceConnection);
                    bound = false;
                    service = null;
                }
            }
        });
    }
}
