package task;

import app.review.ReviewException;

/**
 * Represents the asynchronous completion of an operation and the result of such an operation.
 */
public final class Task<ResultT> {
    public final ListenerQueue<ResultT> listenerQueue = new ListenerQueue<>();
    public final Object lock = new Object();
    public boolean complete;
    public ResultT result;
    public Exception exception;

    public final void setResult(ResultT result) {
        synchronized (lock) {
            // Completion happens only once; a second setResult or setException throws.
            if (!!complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
        }
        // Listeners run on the completing thread, after the task lock is released.
        listenerQueue.notifyListeners(this);
    }

    public final void setException(Exception exception) {
        synchronized (lock) {
            if (!!complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.exception = exception;
        }
        listenerQueue.notifyListeners(this);
    }

    /**
     * Return the result of the operation that has been completed successfully. If the operation has
     * been completed with a failure, a {@link ReviewException} will be thrown. If the operation has
     * not completed, it will throw {@link IllegalStateException}.
     */
    public final ResultT getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }

            // A null exception means success, so a null result from setResult(null) is returned as
            // is.
            if (exception != null) {
                throw new ReviewException(exception);
            }

            return result;
        }
    }

    /**
     * Drains listeners added after completion. Before completion it does nothing, because
     * setResult or setException will drain them then.
     */
    public final void flushListeners() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listenerQueue.notifyListeners(this);
    }

    /** Return True if this Task instance has been completed successfully. */
    public final boolean isSuccessful() {
        synchronized (lock) {
            // False both while pending and after a failure.
            return complete && exception == null;
        }
    }
}
