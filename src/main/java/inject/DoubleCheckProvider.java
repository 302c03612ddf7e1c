package inject;

import javax.inject.Provider;

/**
 * {@link Provider} implementation which wraps another provider to make it lazy and thread-safe.
 *
 * <p>The wrapped provider is not invoked until {@link #get()} is first called, and even if
 * multiple threads call {@link #get()} at the same time it is invoked only once; its result is
 * cached.
 */
public final class DoubleCheckProvider<T> implements Provider<T> {

  public volatile Provider<T> delegate;
  public volatile Object value = UNINITIALIZED;

  public DoubleCheckProvider(Provider<T> delegate) {
    this.delegate = delegate;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get() {
    // Reads the volatile field once into a local, so after initialization the common path takes no
    // lock and does a single volatile read.
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        // Checks again under the lock, because another thread may have stored the value between
        // the first check and getting the monitor.
        result = value;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          // The monitor is reentrant, so if delegate.get() called back into this get() on the same
          // thread, value may already be set; a different object then throws instead of replacing
          // it.
          checkReentrant(value, result);
          value = result;
          // Null out the reference to the provider. We are never going to need it again, so we
          // can make it eligible for GC.
          delegate = null;
        }
      }
    }

    return (T) result;
  }

  /**
   * A private sentinel object, so a null result is cached like any other and the delegate is still
   * called only once.
   */
  public static final Object UNINITIALIZED = new Object();

  /**
   * Checks that the {@code previous} value is either uninitialized or the same object as the
   * {@code current} value, which fails when the wrapped provider was invoked recursively and
   * returned a different result.
   *
   * @throws IllegalStateException if {@code previous} is not {@link #UNINITIALIZED} and is not
   *     the same object as {@code current}.
   */
  public static Object checkReentrant(Object previous, Object current) {
    boolean wasInitialized = previous != UNINITIALIZED;

    if (wasInitialized && previous != current) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning different results: "
              + previous
              + " & "
              + current
              + ". This is likely due to a circular dependency.");
    }

    return current;
  }

}
