/*
 * Binder interface tagged with the Google Play services dynamic object-wrapper descriptor, with a
 * Stub that turns a raw IBinder into an ObjectWrapper.
 */
package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import androidx.annotation.NonNull;

import app.binder.BaseBinder;

public abstract interface ObjectWrapper
  extends IInterface
{
  public abstract static class Stub
    extends BaseBinder
    implements ObjectWrapper
  {
    public Stub() {
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }

    @NonNull
    public static ObjectWrapper asInterface(@NonNull IBinder binder) {
      if (binder == null) {
        return null;
      }

      // A same-process binder returns its own ObjectWrapper directly; a remote one is wrapped in a
      // Proxy, and a null binder yields null.
      IInterface iface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (iface instanceof ObjectWrapper) {
        iface = (ObjectWrapper)iface;
      } else {
        iface = new Proxy(binder);
      }
      return (ObjectWrapper)iface;
    }
  }
}
