package task;

/**
 * Interface for call block optionally executed once on a task execution success.
 *
 * @param <ResultT> the result type of the invoked {@link Task}.
 */
public interface OnSuccessListener<ResultT> {
    /** Called when the underlying {@link Task} completes successfully. */
    void onSuccess(ResultT result);
}
