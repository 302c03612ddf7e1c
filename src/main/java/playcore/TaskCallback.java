/*
 * Wraps service work so that any exception it throws fails the given source's task instead of
 * reaching ServiceConnector.
 */
package playcore;

import dispatch.Dispatcher;

/**
 * Work a {@link ServiceConnector} runs once its service is bound. Whatever the work throws fails
 * the task of the given source.
 */
public abstract class TaskCallback implements Runnable {

    public final Dispatcher failureTask;

    public TaskCallback(Dispatcher failureTask) {
        this.failureTask = failureTask;
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            // If the task is already complete, dispatchException ignores this failure.
            failureTask.dispatchException(e);
        }
    }

    protected abstract void execute() throws Exception;
}
