/*
 * Runs Task objects through a lazily created singleton, either on the calling thread under a
 * single-owner guard or on the main looper's thread. One static lock guards the owner ID, nesting
 * depth and worker thread ID, and every wait and notifyAll uses it. enqueueAndWait feeds
 * pendingTasks, which drainPending consumes on the thread whose ID equals currentThreadId.
 * runOnMainThread hands tasks to the main thread through blockingTasks and a Handler post, then
 * blocks until they have run. Deferred tasks run whenever an owner releases the guard, and
 * restartIfStuck starts a new worker if the recorded one died while idle.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class TaskScheduler {
  private static final String tag = TaskScheduler.class.getSimpleName();

  /**
   * currentThreadId falls back to this value when no worker is registered, as restartIfStuck
   * shows.
   */
  private static long defaultThreadId = 0;

  /**
   * ID of the guard holder, or null when the guard is free; the release that empties the guard
   * also wakes all waiters on lock.
   */
  private Long ownerId = null; // protected by lock
  /**
   * Nesting count for the owner. runWithGuard increments it once per acquire, drainPending sets it
   * to 1, and only the release that brings it back to 0 frees ownerId.
   */
  private int depth = 0; // protected by lock
  Thread thread = null;
  /**
   * Only the thread with this ID may run drainPending; a loop on any other thread returns at its
   * next pass.
   */
  long currentThreadId = defaultThreadId; // protected by lock

  /**
   * Each entry is marked done and its waiter notified by drainBlockingTasks, which runs on the
   * main thread.
   */
  private final Queue<BlockingTask> blockingTasks = new ConcurrentLinkedQueue<>();
  /**
   * Filled by postBackground and emptied through runOnMainThread after a guard release or a
   * finished pending entry.
   */
  private final Queue<Task> deferredTasks = new ConcurrentLinkedQueue<>();
  private final Queue<TaskEntry> pendingTasks = new ConcurrentLinkedQueue<>();

  /**
   * Set while drainPending runs an entry; restartIfStuck uses it to choose between restarting the
   * worker and giving up.
   */
  private TaskEntry runningTask = null;

  /**
   * Turns false the first time a dead worker is found mid-task, after which restartIfStuck does
   * nothing.
   */
  private boolean restartAllowed = true;

  private long mainThreadId;
  private Looper looper;
  private HandlerThread workerThread;

  private static final Object lock = new Object();
  private static TaskScheduler instance = null;
  public static DispatchMode mode = DispatchMode.INLINE;
  private static boolean enabled = false;

  public static void setMode(boolean inline) {
    mode = inline ? DispatchMode.INLINE : DispatchMode.MAIN_THREAD;
  }

  /**
   * INLINE runs the task on the caller under the guard and returns when controlFlag is zero;
   * MAIN_THREAD goes straight to runOnMain.
   */
  public static void dispatch(final Task task) {
    if (mode != DispatchMode.MAIN_THREAD) {
      runInline(task);
      if (Apptimize.controlFlag == 0) {
        return;
      }
    }
    runOnMain(task);
  }

  public static long getId2() {
    return getInstance().getCurrentThreadId();
  }

  public static void post2(final Task task) {
    // A timeout of zero makes enqueueAndWait queue the entry and return without waiting.
    getInstance().enqueueAndWait(task, 0);
  }

  public static void postWithTimeout(final Task task, int numMs) {
    getInstance().enqueueAndWait(task, numMs);
  }

  public static void runInline(final Task task) {
    getInstance().runWithGuard(task);
  }

  public static void runOnMain(final Task task) {
    getInstance().runOnMainThread(task);
  }

  public static void postBackground(Task task) {
    getInstance().enqueueDeferred(task);
  }

  /**
   * Creation and startWorker both happen under lock, so the first caller blocks until the start
   * latch is counted down.
   */
  private static TaskScheduler getInstance() {
    synchronized (lock) {
      if (instance == null) {
        instance = new TaskScheduler();
        instance.startWorker();
      }
    }
    return instance;
  }

  private TaskScheduler() {
    // Without a main looper a HandlerThread supplies one, and that thread's ID then serves as
    // mainThreadId.
    looper = Looper.getMainLooper();
    if (looper == null)
    {
      workerThread = new HandlerThread(strings[0]);
      workerThread.start();
      looper = workerThread.getLooper();
    }
    mainThreadId = looper.getThread().getId();
  }

  private long getCurrentThreadId() {
    synchronized (lock) {
      return currentThreadId;
    }
  }

  private void startWorker() {
    // await blocks until the latch given to LatchRunnable reaches zero; an interrupt is logged and
    // ends the wait early.
    CountDownLatch startLatch = new CountDownLatch(1);
    Thread thread = new Thread(new LatchRunnable(this, startLatch));
    thread.setName(tag);
    thread.setPriority(Thread.MAX_PRIORITY - 1);
    thread.start();

    try {
      startLatch.await();
    } catch (InterruptedException e) {
      Log.warn(tag, strings[4] + e);
    }
  }

  private void restartIfStuck() {
    synchronized (lock) {
      if (!restartAllowed) return;
      // Acts only when a thread is recorded, has died, and is still the registered worker; a live
      // or already replaced thread is left alone.
      if (thread == null || thread.isAlive() || thread.getId() != currentThreadId) {
        return;
      }
      // A death during a task turns restarting off for good, while a death between tasks clears
      // the record and starts a new worker.
      if (runningTask != null) {
        Log.warn(tag, strings[3] + runningTask);
        restartAllowed = false;
      } else {
        Log.warn(tag, strings[2]);
        thread = null;
        currentThreadId = defaultThreadId;
        startWorker();
      }
    }
  }

  /**
   * Worker loop. Under lock it takes the next entry when the guard is free or already held by the
   * worker, releases the guard once the queue is empty, and otherwise waits. Exceptions are logged
   * and the loop continues.
   */
  final void drainPending() {
    long curThreadId = Thread.currentThread().getId();

    while (true) {
      try {
        TaskEntry entry = null;
        synchronized (lock) {
          // stop if another worker thread has taken over
          if (curThreadId != currentThreadId) return;

          // ownerId is a Long compared with a long, so it is unboxed and compared by value; the
          // null test comes first so unboxing never sees null.
          if (!pendingTasks.isEmpty() && (ownerId == null || ownerId == currentThreadId)) {
            ownerId = currentThreadId;
            depth = 1;
            entry = pendingTasks.poll();
            runningTask = entry;
          } else if (pendingTasks.isEmpty() && ownerId != null && ownerId == currentThreadId) {
            ownerId = null;
            depth = 0;
            lock.notifyAll();
            if (Apptimize.controlFlag != 0) lock.wait();
          } else {
            // Waits for any notifyAll on lock, such as a new entry, a deferred task or a guard
            // release.
            lock.wait();
          }
        }

        if (entry != null) {
          // The task runs outside lock so other threads can queue work or take the guard
          // meanwhile.
          DebugLog.execute(tag, entry.message);
          synchronized (lock) {
            runningTask = null;
          }
          // enqueueAndWait polls done; afterwards any deferred tasks queued so far run on this
          // thread.
          entry.done = true;
          drainDeferredTasks();
        }
      } catch (Exception e) {
        Log.info(tag, strings[1], e);
      }
    }
  }

  /**
   * Queues the task and returns at once unless timeMs is positive and the caller is the main
   * thread. In that case it waits up to timeMs, running blockingTasks meanwhile so work aimed at
   * the main thread does not stall behind this wait.
   */
  private void enqueueAndWait(Task task, int timeMs) {
    TaskEntry entry = new TaskEntry(this, task);
    synchronized (lock) {
      pendingTasks.add(entry);
      lock.notifyAll();
    }

    boolean doWait = timeMs > 0 && mainThreadId == Thread.currentThread().getId();

    if (doWait) {
      // timeMs 50 gives a deadline of now plus 50,000,000 ns; multiplying by a long keeps large
      // timeouts from overflowing int.
      final long deadline = System.nanoTime() + timeMs * 1000000L;
      do {
        if (timeMs <= 0 || entry.done) {
          break;
        }

        synchronized (lock) {
          // Sleeps at most 1 ms, and only when there is nothing for the main thread to run, then
          // checks whether the worker has died.
          if (!entry.done && blockingTasks.isEmpty()) {
            try {
              lock.wait(1);
              restartIfStuck();
            } catch (InterruptedException e) {
              // ignore
            }
          }
        }

        drainBlockingTasks();
        // Remaining time is truncated to whole milliseconds, so 0.4 ms left becomes 0 and the next
        // check ends the wait.
        timeMs = (int) ((deadline - System.nanoTime()) / 1000000L);
      } while (Apptimize.controlFlag == 0);
    }
  }

  /**
   * Runs task on the caller once the guard is acquired, which happens when the caller is the
   * worker, the guard is free with nothing pending, or the caller already owns it. Until then it
   * waits in 1 ms steps; with controlFlag zero it loops until the task has run.
   */
  private void runWithGuard(Task task) {
    boolean acquired = false;
    long curThreadId = Thread.currentThread().getId();
    do {
      if (task == null) break;

      try {
        synchronized (lock) {
          // By precedence this reads: worker, or (free and nothing pending), or owned by the
          // caller; requiring an empty pendingTasks lets queued entries go first.
          if (curThreadId == currentThreadId || ownerId == null && pendingTasks.isEmpty()
                  || ownerId != null && ownerId == curThreadId) {
            ownerId = curThreadId;
            acquired = true;
            depth++;
          }
        }

        // Running blocking tasks first lets a worker that is waiting on the main thread finish and
        // release the guard.
        if (mainThreadId == curThreadId) drainBlockingTasks();

        if (acquired) {
          if (Trace.tracer != null) Trace.tracer.beforeGuardedRun(task);
          try {
            task.run();
            // Clearing task ends the loop on the next pass. If run throws, the finally blocks
            // still release the guard and the exception propagates.
            task = null;
          } finally {
            if (Trace.tracer != null) Trace.tracer.afterRun();
          }

        } else {
          synchronized (lock) {
            if (ownerId != null && ownerId != curThreadId) {
              // the main thread skips waiting while blocking tasks are queued
              if (mainThreadId != curThreadId || blockingTasks.isEmpty()) {
                try {
                  lock.wait(1);
                  restartIfStuck();
                } catch (InterruptedException e) {
                  // ignore
                }
              }
            }
          }
        }
      } finally {
        // Only the outermost release runs deferred tasks, still as owner, and it frees ownerId in
        // a finally so a throwing deferred task cannot leave the guard held.
        if (acquired) {
          boolean drainQueue = false;
          try {
            synchronized (lock) {
              depth--;
              if (depth == 0) {
                drainQueue = true;
              }
            }

            if (drainQueue) {
              drainDeferredTasks();
            }
          } finally {
            if (drainQueue) {
              synchronized (lock) {
                ownerId = null;
                lock.notifyAll();
              }
            }
          }
        }
      }
    } while (Apptimize.controlFlag == 0);
  }

  /**
   * Runs blocking tasks one at a time until the queue is empty and returns how many ran. Each
   * holder is marked done and notified in a finally, so a throwing task still frees its waiter.
   */
  final int drainBlockingTasks() {
    int result = 0;
    BlockingTask holder;
    do {
      holder = null;
      synchronized (lock) {
        if (!blockingTasks.isEmpty()) {
          holder = blockingTasks.poll();
        }
      }

      if (holder != null) {
        result++;
        try {
          DebugLog.execute(tag, holder.task);
        } finally {
          synchronized(holder) {
            holder.done = true;
            holder.notify();
          }
        }
      }
    } while (holder != null);
    return result;
  }

  /**
   * On a non-main thread each runOnMainThread call blocks until the main thread has run that task.
   */
  private void drainDeferredTasks() {
    Task task;
    do {
      task = null;
      synchronized (lock) {
          task = deferredTasks.poll();
      }

      if (task != null) {
        runOnMainThread(task);
      }
    } while (task != null);
  }

  private void runOnMainThread(Task task) {
    if (DeviceUtils.isOnMainThread()) {
      if (Trace.tracer != null) Trace.tracer.beforeMainThreadRun(task);
      try {
        task.run();
      } finally {
        if (Trace.tracer != null) Trace.tracer.afterRun();
      }
    } else {
      // wait until the main thread has run the task
      BlockingTask holder = new BlockingTask(task);
      synchronized(lock) {
        blockingTasks.add(holder);
        lock.notifyAll();
      }

      // poster is posted so the main looper will drain blockingTasks.
      new Handler(looper).post(poster);

      synchronized(holder) {
        try {
          // Checking done under the holder's monitor catches a drain that finished before this
          // thread reached wait; an interrupt logs and returns even if the task has not run.
          if (!holder.done) {
            holder.wait();
          }
        } catch (InterruptedException e) {
          Log.error(tag, strings[5], e);
        }
      }
    }
  }

  private Task poster = new HandlerDrainer(this);

  /**
   * Only queues the task; it runs at the next outermost guard release or after drainPending
   * finishes an entry.
   */
  private void enqueueDeferred(Task task) {
    synchronized(lock) {
      deferredTasks.add(task);
      lock.notifyAll();
    }
  }

  private static final String[] strings = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  // Strings are stored XOR-encoded and decoded when the class loads.
  private static String decode(String encoded) {
    // The same positional XOR, here with this class's five keys cycling by index modulo 5.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 68;
          break;
        case 1:
          key = 106;
          break;
        case 2:
          key = 87;
          break;
        case 3:
          key = 83;
          break;
        default:
          key = 34;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
