/*
 * Restricted view of a component container: it remembers the interfaces the component declares and
 * forwards a lookup to the delegate only for those, so a factory cannot reach anything it did not
 * declare.
 */
package runtime;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.DependencyException;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.HashSet;
import java.util.Set;

/**
 * The container a component's factory is given: it hands out only the interfaces the component
 * declared as dependencies, each taken from the delegate container.
 */
public final class ComponentTask implements ComponentContainer {
  private final Set<Class<?>> allowedInterfaces = new HashSet<Class<?>>();
  private final ComponentContainer delegate;

  public ComponentTask(Component<?> component, ComponentContainer delegate) {
    // Only the interface class is kept, not the kind of dependency, so an interface declared as
    // any kind can be fetched by every lookup method.
    for (Dependency dependency : component.getDependencies()) {
      allowedInterfaces.add(dependency.getInterface());
    }
    this.delegate = delegate;
  }

  @Override
  public <T> T get(Class<T> anInterface) {
    checkDeclared(anInterface);
    return delegate.get(anInterface);
  }

  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    checkDeclared(anInterface);
    return delegate.getProvider(anInterface);
  }

  @Override
  public <T> Deferred<T> getDeferred(Class<T> anInterface) {
    checkDeclared(anInterface);
    return delegate.getDeferred(anInterface);
  }

  @Override
  public <T> Set<T> setOf(Class<T> anInterface) {
    checkDeclared(anInterface);
    return delegate.setOf(anInterface);
  }

  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    checkDeclared(anInterface);
    return delegate.setOfProvider(anInterface);
  }

  private void checkDeclared(Class<?> anInterface) {
    // Classes must match exactly: with Foo declared, get(Foo.class) is forwarded, while a subtype
    // or supertype of Foo throws DependencyException before the delegate is asked.
    if (!allowedInterfaces.contains(anInterface)) {
      throw new DependencyException("Attempting to request an undeclared dependency " + anInterface + ".");
    }
  }
}
