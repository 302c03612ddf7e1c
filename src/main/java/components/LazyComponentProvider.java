package components;

import android.content.Context;

import app.prefs.DataCollectionConfig;
import com.google.firebase.inject.Provider;
import com.google.firebase.events.Publisher;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import runtime.ComponentTask;

/**
 * {@link Provider} implementation that defers the creation of objects to
 * the time when {@link #get} is called.
 *
 * <p>{@code kind} selects what is created: 0 builds a {@link DataCollectionConfig}, any other
 * value creates the object of a {@link Component}.
 */
public final class LazyComponentProvider implements Provider<Object> {
  public final Object first;
  public final Object second;
  /**
   * Fixed by the constructor used: 0 pairs first and second as firebase and context, 1 as runtime
   * and container.
   */
  public final int kind;

  public LazyComponentProvider(com.google.firebase.FirebaseApp firebase, Context context) {
    kind = 0;
    first = firebase;
    second = context;
  }

  public LazyComponentProvider(ComponentRuntime runtime, Component<?> container) {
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
        com.google.firebase.FirebaseApp firebase = (com.google.firebase.FirebaseApp) this.first;
        Context context = (Context) this.second;

        String persistenceKey = firebase.getPersistenceKey();
        DataCollectionConfig settings = new DataCollectionConfig(context, persistenceKey, firebase.get(Publisher.class));
        return settings;
      }
      default:
      {
        ComponentRuntime runtime = (ComponentRuntime) this.first;
        Component<?> container = (Component<?>) this.second;
        // Nothing is cached here, so each get() call creates a new object.
        return container.getFactory().create(new ComponentTask(container, runtime));
      }
    }
  }
}
