package task;

/** Class that defines the interface for listener to be called after completion of a Task. */
public interface CompletionListener<ResultT> {

  /**
   * Invoked when the task's ListenerQueue is drained after completion.
   */
  void onComplete(Task<ResultT> task);
}
