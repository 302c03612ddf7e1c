/*
 * Base class for binder objects used in the same process as their interface: the constructor
 * attaches the object under the given descriptor, and asBinder returns the object itself, so one
 * instance is both the interface and its binder.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Local side of a binder interface: registered under its descriptor, so a queryLocalInterface
 * with that descriptor returns this object.
 */
public class BaseBinder extends Binder implements IInterface {

    protected BaseBinder(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
