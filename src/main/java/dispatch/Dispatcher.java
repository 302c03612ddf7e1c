/*
 * Either a tagged logger or a one-shot completer of a Task. dispatch and dispatchException share
 * one check under task.lock, so of all completion calls on a source only the first has any effect.
 */
package dispatch;

import android.util.Log;

import task.Task;

/**
 * One of two roles, chosen by the constructor: a logger that writes under a tag, or the source of
 * one {@link Task} that the first {@link #dispatch} or {@link #dispatchException} completes.
 */
public final class Dispatcher {

    /** Log tag; null for a task source. */
    public final String tag;
    /** The task this source completes; null for a logger. */
    public final Task<Object> task;

    /** A logger writing under the given tag. */
    public Dispatcher(String tag) {
        this.tag = tag;
        this.task = null;
    }

    /** A task source with a new, pending task. */
    public Dispatcher() {
        this.tag = null;
        this.task = new Task<>();
    }

    /** Formats the message with the arguments and logs it at the given {@link Log} priority. */
    public final void log(int priority, String format, Object... args) {
        // The message is formatted only when the priority is loggable for the tag, so a skipped
        // message costs no String.format.
        if (Log.isLoggable(tag, priority)) {
            Log.println(priority, tag, String.format(format, args));
        }
    }

    /** Completes the task with the result, unless it is already complete. */
    public final void dispatch(Object result) {
        // Checking and setting under task.lock means two racing calls cannot both complete the
        // task; e.g. dispatch(a) then dispatchException(e) leaves result a and exception null.
        synchronized (task.lock) {
            if (task.complete) {
                return;
            }
            task.complete = true;
            task.result = result;
        }
        // Listeners are notified outside the lock, so listener code never runs while holding
        // task.lock.
        task.listenerQueue.notifyListeners(task);
    }

    /** Fails the task with the exception, unless it is already complete. */
    public final void dispatchException(Exception exception) {
        synchronized (task.lock) {
            if (task.complete) {
                return;
            }
            task.complete = true;
            task.exception = exception;
        }
        task.listenerQueue.notifyListeners(task);
    }
}
