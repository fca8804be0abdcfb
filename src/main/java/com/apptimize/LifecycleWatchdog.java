/*
 * Keeps one watchdog thread running while the app is in the foreground, stops it on background,
 * and builds text thread dumps from all live threads. Start and stop share one AtomicReference:
 * compareAndSet installs a new thread only when none is held, and getAndSet clears it before
 * shutdown. captureThreads adds the main looper thread if it is missing, then splits non-empty
 * traces into a deadlocked group and the rest, each ordered by ThreadComparator.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class LifecycleWatchdog implements ForegroundListener {
  static final String tag = LifecycleWatchdog.class.getSimpleName();

  /**
   * Null while no watchdog is running; this is the only place the running thread is held.
   */
  private AtomicReference<WatchdogThread> watchdog = new AtomicReference<WatchdogThread>(null);

  /**
   * Static but assigned on every construction, so the context from the most recently constructed
   * instance is the one seen.
   */
  static RuntimeContext config;

  /**
   * formatStackTrace compares each frame's class name with this to detect stacks that pass through
   * the watchdog thread class.
   */
  private static final String watchdogClassName = WatchdogThread.class.getName();
  private static Comparator<Thread> threadOrder = new ThreadComparator();

  public LifecycleWatchdog(RuntimeContext config, Listener listener) {
    Log.info(tag, strings[4]);

    this.config = config;

    // Without a listener there is no foreground signal, so the watchdog starts immediately, and
    // when controlFlag is zero construction ends here.
    if (listener == null) {
      startWatchdog();
      if (Apptimize.controlFlag == 0) {
        return;
      }
    }

    listener.register(this);
    // When isActive returns false the watchdog starts now; otherwise it starts on the next
    // onActivityResumed.
    if (!listener.isActive()) {
      startWatchdog();
    }
  }

  @Override
  public void onBackground() {
    stopWatchdog();
  }

  @Override
  public void onActivityResumed(Activity activity) {
    startWatchdog();
  }

  private void startWatchdog() {
    // A candidate thread is built on every call but is started only if it wins the compareAndSet,
    // so repeated resumes never start a second watchdog.
    WatchdogThread watchdogThread = new WatchdogThread(this, 5000);
    if (watchdog.compareAndSet(null, watchdogThread)) {
      Log.info(tag, strings[3]);
      watchdogThread.setName(strings[2]);
      watchdogThread.start();
    }
  }

  private void stopWatchdog() {
    // Clearing the slot first means two concurrent stops cannot shut down the same thread twice,
    // and a later start can install a fresh thread at once.
    WatchdogThread watchdogThread = watchdog.getAndSet(null);
    if (watchdogThread != null) {
      Log.info(tag, strings[0]);
      watchdogThread.shutdown();
      // interrupt wakes the thread if it is blocked in sleep or wait.
      watchdogThread.interrupt();
    }
  }

  static ThreadDump captureThreads(Set<Long> deadlockedThreads) {
    // getMainLooper can return null, and then no main thread is added or singled out when
    // formatting.
    Thread mainThread = Looper.getMainLooper() != null ? Looper.getMainLooper().getThread() : null;

    Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();

    // add the main thread if the dump does not contain it
    if (mainThread != null && !threads.containsKey(mainThread)) {
      threads.put(mainThread, mainThread.getStackTrace());
    }

    // TreeMaps keyed by ThreadComparator fix the output order; threads the comparator ranks equal
    // collapse into one entry.
    Map<Thread, String> deadlockedStackTraces = new TreeMap<Thread, String>(threadOrder);
    Map<Thread, String> otherStackTraces = new TreeMap<Thread, String>(threadOrder);
    // The same flag is reused for every thread: formatStackTrace resets it and sets it when the
    // trace contains a watchdog frame.
    AtomicBoolean watchdogEntry = new AtomicBoolean();
    for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
      // Threads with a null or empty stack are left out of both groups and both counts.
      if (entry.getValue() != null && entry.getValue().length > 0) {
        String formattedTrace = formatStackTrace(entry.getValue(), watchdogEntry);
        // A thread counts as deadlocked if its ID is listed or its stack passes through the
        // watchdog class; with controlFlag nonzero it is also copied to the other group.
        if (deadlockedThreads.contains(entry.getKey().getId()) || watchdogEntry.get()) {
          deadlockedStackTraces.put(entry.getKey(), formattedTrace);
          if(Apptimize.controlFlag != 0) {
            otherStackTraces.put(entry.getKey(), formattedTrace);
          }
        } else {
          otherStackTraces.put(entry.getKey(), formattedTrace);
        }
      }
      // With controlFlag nonzero only the first map entry is examined.
      if(Apptimize.controlFlag != 0) break;
    }

    return new ThreadDump(
      formatThreads(deadlockedStackTraces, mainThread),
      deadlockedStackTraces.size(),
      formatThreads(otherStackTraces, mainThread),
      otherStackTraces.size());
  }

  /**
   * For each entry in comparator order, appends the thread's name and state, then its trace text;
   * the main thread is recognised by identity, and entries with empty text are skipped.
   */
  private static String formatThreads(Map<Thread, String> stackTraces, Thread mainThread) {
    StringBuilder builder = new StringBuilder();
    for (Map.Entry<Thread, String> threadStackTrace : stackTraces.entrySet()) {
      if (threadStackTrace.getValue() != null && threadStackTrace.getValue().length() > 0) {
        if (threadStackTrace.getKey() == mainThread) {
          builder.append("");
        }

        builder.append(describeThread(threadStackTrace.getKey()));
        builder.append("");
        builder.append(threadStackTrace.getValue());
        builder.append("");
      }
      if(Apptimize.controlFlag != 0) break;
    }

    return builder.toString();
  }

  private static String describeThread(Thread thread) {
    return thread.getName() + " " + thread.getState();
  }

  /**
   * Puts strings[1] between frames but never before the first one. The flag is reset at the start
   * so a previous trace's value does not carry over.
   */
  private static String formatStackTrace(StackTraceElement[] stackTrace, AtomicBoolean watchdogEntry) {
    watchdogEntry.set(false);

    if (stackTrace == null || stackTrace.length == 0) {
      return "";
    }

    StringBuilder builder = new StringBuilder();
    for (StackTraceElement element : stackTrace) {
      if (builder.length() > 0) {
        builder.append(strings[1]);
      }

      if (element.getClassName().equals(watchdogClassName)) {
        watchdogEntry.set(true);
      }

      builder.append(element.toString());
      if(Apptimize.controlFlag != 0) break;
    }

    return builder.toString();
  }

  private final static String[] strings = { decode(""), decode(""), decode(""), decode(""), decode("") };

  // Strings are stored XOR-encoded and decoded when the class loads.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 55;
          break;
        case 1:
          key = 54;
          break;
        case 2:
          key = 64;
          break;
        case 3:
          key = 76;
          break;
        default:
          key = 97;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
