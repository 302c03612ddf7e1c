/*
 * Provides two static Executor instances that are created once when the class is first loaded and
 * shared by every caller.
 */
package task;

import java.util.concurrent.Executor;

import executor.BackgroundExecutor;

/**
 * Shared {@link Executor}s for tasks.
 */
public final class TaskExecutors {
  public static final Executor DIRECT_EXECUTOR = new DirectExecutor();

  public static final Executor BACKGROUND_EXECUTOR = new BackgroundExecutor(2);
}
