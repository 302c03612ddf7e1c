/*
 * Unchecked exception for a failed Task, built either around a cause or from a message alone.
 */
package task;

/**
 * Failure of a {@link Task}. Unchecked, so {@link Task#getResult()} can throw it without a throws
 * clause.
 */
public class TaskException extends RuntimeException {

    public TaskException(Throwable cause) {
        super(cause);
    }

    public TaskException(String message) {
        super(message);
    }
}
