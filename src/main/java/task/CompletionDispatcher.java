/*
 * Adapts an OnCompleteListener, OnFailureListener or OnSuccessListener to CompletionListener. The
 * constructor overload sets kind: 0, 1 or 2. onComplete filters by outcome: kind 0 passes every
 * completion, kind 1 only unsuccessful tasks and any other kind only successful ones. If listener
 * is non-null, it hands a CompletionRunnable to executor, so the listener runs there and not on
 * the thread that completed the task.
 */
package task;

import java.util.concurrent.Executor;

import dispatch.CompletionRunnable;
import util.FailureTag;
import util.SuccessTag;

/**
 * Dispatches Completion events for Listeners.
 */
public final class CompletionDispatcher<ResultT> implements CompletionListener<ResultT> {
  public final Executor executor;
  public final int kind;
  public final Object lock = new Object();
  public final Object listener;

  @Override
  public final void onComplete(Task<ResultT> task) {
    switch (kind) {
      case 0:
        synchronized (lock) {
          // Only the null check is done under lock. execute runs outside it.
          if ((OnCompleteListener<ResultT>) listener == null) {
            return;
          }
        }
        executor.execute(new CompletionRunnable(this, task));
        return;
      case 1:
        // This expects to be called after completion, because isSuccessful is also false for a
        // task that is not yet complete.
        if (!task.isSuccessful()) {
          synchronized (lock) {
            if ((OnFailureListener) listener == null) {
              return;
            }
          }
          executor.execute(new CompletionRunnable(this, task, (FailureTag) null));
        }
        return;
      // Reached by kind 2, the OnSuccessListener constructor.
      default:
        if (task.isSuccessful()) {
          synchronized (lock) {
            if ((OnSuccessListener<ResultT>) listener == null) {
              return;
            }
          }
          executor.execute(new CompletionRunnable(this, task, (SuccessTag) null));
        }
    }
  }

  public CompletionDispatcher(Executor executor, OnCompleteListener<ResultT> listener) {
    this.kind = 0;
    this.executor = executor;
    this.listener = listener;
  }

  public CompletionDispatcher(Executor executor, OnFailureListener listener) {
    this.kind = 1;
    this.executor = executor;
    this.listener = listener;
  }

  public CompletionDispatcher(Executor executor, OnSuccessListener<ResultT> listener) {
    this.kind = 2;
    this.executor = executor;
    this.listener = listener;
  }
}
