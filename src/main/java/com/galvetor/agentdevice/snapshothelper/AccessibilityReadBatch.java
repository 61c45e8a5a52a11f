/*
 * Runs up to MAX_READS indexed reads in parallel on one shared pool of daemon threads, one task
 * per index starting at firstIndex, and starts them as soon as the batch is built. get waits for
 * one result and rethrows its failure unwrapped. close waits for every task, including ones never
 * fetched, and passes each non-null result to the releaser, even results that get already
 * returned.
 */
package com.galvetor.agentdevice.snapshothelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

final class AccessibilityReadBatch<T> implements AutoCloseable {
  static final int MAX_READS = 8;

  /**
   * Shared by every batch, so reads from concurrent batches queue behind each other on these eight
   * threads; daemon threads do not keep the process alive.
   */
  private static final ExecutorService READERS =
      Executors.newFixedThreadPool(
          MAX_READS,
          task -> {
            Thread thread = new Thread(task, "agent-device-accessibility-read");
            thread.setDaemon(true);
            return thread;
          });

  private final List<FutureTask<T>> reads = new ArrayList<>();
  private final Releaser<T> release;

  AccessibilityReadBatch(int firstIndex, int count, Reader<T> reader, Releaser<T> release) {
    // Counts outside 1..8 are rejected, so a single batch never holds more tasks than the pool has
    // threads.
    if (count < 1 || count > MAX_READS) {
      throw new IllegalArgumentException(
          "Accessibility read batch must contain 1 to " + MAX_READS + " reads");
    }
    this.release = release;
    for (int offset = 0; offset < count; offset++) {
      final int index = firstIndex + offset;
      FutureTask<T> task = new FutureTask<>(() -> reader.read(index));
      reads.add(task);
      READERS.execute(task);
    }
  }

  /**
   * The offset is relative to firstIndex: with firstIndex 5, offset 2 returns the result of
   * reader.read(7).
   */
  T get(int offset) {
    return await(reads.get(offset));
  }

  @Override
  public void close() {
    // Every task is awaited, so close blocks until all reads finish, even ones whose results were
    // never requested.
    for (FutureTask<T> task : reads) {
      T view;
      try {
        view = await(task);
      } catch (RuntimeException | Error ignored) {
        // A failed read has nothing to release; the remaining reads still do.
        continue;
      }
      if (view != null) {
        release.release(view);
      }
    }
  }

  /**
   * Blocks until the task finishes and keeps waiting through interrupts, then restores the
   * interrupt flag so callers still see it. A RuntimeException or Error from the read is rethrown
   * as is, and any other cause is wrapped in IllegalStateException.
   */
  private static <T> T await(FutureTask<T> task) {
    boolean interrupted = false;
    try {
      while (true) {
        try {
          return task.get();
        } catch (InterruptedException ignored) {
          interrupted = true;
        } catch (ExecutionException error) {
          Throwable cause = error.getCause();
          if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
          }
          if (cause instanceof Error) {
            throw (Error) cause;
          }
          throw new IllegalStateException("Android accessibility child read failed", cause);
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  interface Reader<T> {
    T read(int index);
  }

  interface Releaser<T> {
    void release(T view);
  }
}
