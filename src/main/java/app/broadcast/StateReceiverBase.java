package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.play.core.listener.StateUpdatedListener;

import dispatch.Dispatcher;

import java.util.HashSet;
import java.util.Set;

public abstract class StateReceiverBase<StateT> {
  public final Set<StateUpdatedListener<StateT>> listeners = new HashSet<StateUpdatedListener<StateT>>();
  public StateBroadcastReceiver receiver = null;
  public final Context context;
  public final Dispatcher source;
  public final IntentFilter filter;
  public volatile boolean keepRegistered = false;

  public StateReceiverBase(final Dispatcher source, final IntentFilter filter, final Context context) {
    this.source = source;
    this.filter = filter;
    // The receiver is registered on the application context so it does not hold a short-lived
    // context. The given context is used only when there is no application context.
    final Context appContext = context.getApplicationContext();
    this.context = (appContext != null) ? appContext : context;

  }

  /**
   * Call this after changing listeners or keepRegistered. At most one receiver is registered, and
   * only while keepRegistered is set or a listener remains.
   */
  public final void updateRegistration() {
    if ((keepRegistered || !listeners.isEmpty()) && receiver == null) {
      // Updates are needed but no receiver is registered yet: register one.
      receiver = new StateBroadcastReceiver(this);
      context.registerReceiver(receiver, filter);
    }
    if (!keepRegistered && listeners.isEmpty() && receiver != null) {
      // Nobody needs updates any more, so the receiver can be dropped.
      context.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  public abstract void onReceive(final Context context, final Intent intent);

  public final synchronized void notifyListeners(final StateT receivedState) {
    // Copy the set so that listeners can modify the set while we look through each:
    for (final StateUpdatedListener<StateT> listener : new HashSet<StateUpdatedListener<StateT>>(listeners))
    {
      listener.onStateUpdate(receivedState);
    }
  }
}
