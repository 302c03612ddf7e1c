package components;

import android.content.Context;

import app.prefs.DataCollectionConfig;
import deferred.ComponentProvider;
import dispatch.EventDispatcher;
import runtime.ComponentContainer;
import runtime.ComponentRuntime;
import runtime.ComponentTask;

/**
 * {@link ComponentProvider} implementation that defers the creation of objects to
 * the time when {@link #get} is called.
 *
 * <p>{@code kind} selects what is created: 0 builds a {@link DataCollectionConfig}, any other
 * value creates the object of a {@link ComponentContainer}.
 */
public final class LazyComponentProvider implements ComponentProvider {
  public final Object first;
  public final Object second;
  /**
   * Fixed by the constructor used: 0 pairs first and second as firebase and context, 1 as runtime
   * and container.
   */
  public final int kind;

  public LazyComponentProvider(com.google.firebase.a_2 firebase, Context context) {
    kind = 0;
    first = firebase;
    second = context;
  }

  public LazyComponentProvider(ComponentRuntime runtime, ComponentContainer container) {
    kind = 1;
    first = runtime;
    second = container;
  }

  @Override
  public final Object get() {
    // The casts in each branch depend on that pairing; any kind other than 0 takes the container
    // path.
    switch (kind) {
      case 0:
      {
        com.google.firebase.a_2 firebase = (com.google.firebase.a_2) this.first;
        Context context = (Context) this.second;

        String applicationId = firebase.c();
        DataCollectionConfig settings = new DataCollectionConfig(context, applicationId, firebase.d.a(EventDispatcher.class));
        return settings;
      }
      default:
      {
        ComponentRuntime runtime = (ComponentRuntime) this.first;
        ComponentContainer container = (ComponentContainer) this.second;
        // Nothing is cached here, so each get() call creates a new object.
        return container.factory.create(new ComponentTask(container, runtime));
      }
    }
  }
}
