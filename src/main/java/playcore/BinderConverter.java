/*
 * Turns a raw binder into the service interface object.
 */
package playcore;

import android.os.IBinder;

/**
 * Turns a bound service's binder into the interface a {@link ServiceConnector} hands out.
 */
public interface BinderConverter {

    Object asInterface(IBinder binder);
}
