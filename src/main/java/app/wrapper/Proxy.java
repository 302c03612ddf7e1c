/*
 * Holds only the binder it was built with; asBinder returns that binder unchanged.
 */
package app.wrapper;

import android.os.IBinder;

/**
 * An ObjectWrapper that lives in another process, reached through its binder.
 */
final class Proxy implements ObjectWrapper {
  private final IBinder remote;

  Proxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }
}
