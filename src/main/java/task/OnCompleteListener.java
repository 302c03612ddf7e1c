package task;

/**
 * Interface for call block optionally executed when a task completes, regardless of outcome.
 *
 * @param <ResultT> the result type of the invoked {@link Task}.
 */
public interface OnCompleteListener<ResultT> {
  /** Called when the underlying {@link Task} completes. */
  void onComplete(Task<ResultT> task);
}
