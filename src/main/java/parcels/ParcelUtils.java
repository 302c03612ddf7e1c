/*
 * Writes an interface object into a parcel as its binder; a null object becomes a null binder.
 */
package parcels;

import android.os.IInterface;
import android.os.Parcel;

public final class ParcelUtils {

    /** Writes the object's binder, or a null binder when there is no object. */
    public static void writeWrapper(Parcel data, IInterface value) {
        data.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
