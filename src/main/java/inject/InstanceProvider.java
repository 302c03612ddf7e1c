package inject;

import javax.inject.Provider;

/**
 * {@link Provider} implementation which returns the instance passed at construction.
 */
public final class InstanceProvider<T> implements Provider<T> {

  public final T value;

  public InstanceProvider(T value) {
    this.value = value;
  }

  @Override
  public T get() {
    // Always returns the instance given at construction, null included.
    return value;
  }
}
