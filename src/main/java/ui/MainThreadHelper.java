/*
 * Checks whether the calling thread runs the main looper.
 */
package ui;

import android.os.Looper;

import geometry.Transform;

public class MainThreadHelper {
    public static MainThreadHelper instance;

    public MainThreadHelper(int i) {}

    public void applyTransform(Transform transform, float lgT, float cT, float bT) {
        throw null;
    }

    /**
     * Compares the main Looper with the current thread's Looper.
     */
    public static final boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

}
