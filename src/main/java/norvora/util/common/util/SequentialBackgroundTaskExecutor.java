package norvora.util.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs submitted tasks one at a time, in the order they were submitted, on a
 * single background thread.
 * 
 */
public class SequentialBackgroundTaskExecutor {

  /**
   * The single-thread executor that runs the tasks.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * The results of the submitted tasks, in the order they were submitted.
   */
  private final List<Future<?>> results = new ArrayList<Future<?>>();

  /**
   * Queues the given task to run after every task submitted before it.
   * 
   * @param task
   *          the task to run.
   */
  public synchronized void submit(final Callable<?> task) {
    // Synchronized so that the order in results matches the order the executor queues the tasks.
    results.add(executor.submit(task));
  }

  /**
   * Lets every submitted task finish and stops the background thread.
   * 
   * @throws Exception
   *           the first exception thrown by a task, if any.
   */
  public synchronized void shutdown() throws Exception {

    executor.shutdown();
    // Waits without a practical limit; tasks submitted after this point are rejected.
    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);

    // Results are checked in submission order, so the earliest failed task's exception is thrown
    // and later failures are not reported.
    for (Future<?> result : results) {
      try {
        result.get();
      } catch (ExecutionException e) {
        if (e.getCause() instanceof Exception) {
          throw (Exception) e.getCause();
        }
        // call() can throw only an Exception or an Error, so this cast holds.
        throw (Error) e.getCause();
      }
    }
  }

}
