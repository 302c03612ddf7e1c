/*
 * Turns one completed task into one listener call. The constructor overload sets kind, and run
 * switches on kind and casts the dispatcher's listener to the matching type, so a listener of
 * another type makes the cast throw.
 */
package dispatch;

import task.CompletionDispatcher;
import task.OnCompleteListener;
import task.OnFailureListener;
import task.OnSuccessListener;
import task.Task;
import util.FailureTag;
import util.SuccessTag;

/**
 * Calls a {@link CompletionDispatcher}'s listener with a completed task, on the dispatcher's
 * executor. The constructor overload picks the callback: completion, failure or success.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class CompletionRunnable implements Runnable {

    public final CompletionDispatcher dispatcher;
    public final Task task;
    /** 0 onComplete, 1 onFailure, 2 onSuccess, as in {@link CompletionDispatcher#kind}. */
    public final int kind;

    public CompletionRunnable(CompletionDispatcher dispatcher, Task task) {
        this.dispatcher = dispatcher;
        this.task = task;
        this.kind = 0;
    }

    // The tag is never read; passing a FailureTag only selects this overload, which sets kind 1.
    public CompletionRunnable(CompletionDispatcher dispatcher, Task task, FailureTag tag) {
        this.dispatcher = dispatcher;
        this.task = task;
        this.kind = 1;
    }

    public CompletionRunnable(CompletionDispatcher dispatcher, Task task, SuccessTag tag) {
        this.dispatcher = dispatcher;
        this.task = task;
        this.kind = 2;
    }

    @Override
    public final void run() {
        // The listener runs while dispatcher.lock is held, so its call never overlaps other code
        // synchronized on that lock.
        synchronized (dispatcher.lock) {
            switch (kind) {
                case 0:
                    ((OnCompleteListener) dispatcher.listener).onComplete(task);
                    break;
                case 1:
                    ((OnFailureListener) dispatcher.listener).onFailure(task.exception);
                    break;
                default:
                    ((OnSuccessListener) dispatcher.listener).onSuccess(task.getResult());
            }
        }
    }
}
