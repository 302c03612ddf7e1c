package task;

/**
 * Interface for call block optionally executed once on a task execution failure.
 */
public interface OnFailureListener {
    /** Called when the underlying {@link Task} fails, with the exception it failed with. */
    void onFailure(Exception e);
}
