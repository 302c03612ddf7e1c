package task;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Queue of completion listeners that are run one after another for a {@link Task}.
 */
public final class ListenerQueue<ResultT> {
  public final Object lock = new Object();
  public Queue<CompletionListener<ResultT>> listeners;

  /**
   * True while one thread drains the queue. Other calls return at once, and the listeners they
   * would run are picked up by the loop that is already draining.
   */
  public boolean running;

  /** Adds a listener to the queue. */
  public final void addListener(CompletionListener<ResultT> listener) {
    synchronized (lock) {
      if (listeners == null) {
        listeners = new ArrayDeque<>();
      }
      listeners.add(listener);
    }
  }

  public final void notifyListeners(Task<ResultT> task) {
    synchronized (lock) {
      if (listeners == null || running) {
        return;
      }
      running = true;
    }
    while (true) {
      CompletionListener<ResultT> listener;
      synchronized (lock) {
        listener = listeners.poll();
        if (listener == null) {
          running = false;
          return;
        }
      }
      // Runs outside the lock, so a listener can add listeners or call back into notifyListeners.
      // A call back in returns at once.
      listener.onComplete(task);
    }
  }
}
