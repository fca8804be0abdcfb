package com.apptimize;

import java.util.ArrayList;

/**
 * RingBuffer
 * <p/>
 * Keeps a reference to a fixed number of objects, with a method to get a snapshot
 * of the objects currently in the buffer. Snapshot are returned in the order the
 * objects were put into the buffer.
 */
public class RingBuffer<T> {

  private boolean wrapped = false;
  private int head = 0;
  private Object[] buffer;

  public RingBuffer(int size) {
    buffer = new Object[size];
  }

  public synchronized void add(T x) {
    buffer[head] = x;
    head++;
    if (head == buffer.length) {
      wrapped = true;
      head = 0;
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized ArrayList<T> snapshot() {
    boolean z = Config.enabled;
    ArrayList<T> list = new ArrayList<T>();

    if (!wrapped || head == 0) {
      for (int i = 0, max = wrapped ? buffer.length : head; ; i++) {
        if (i == max) break;
        list.add((T) buffer[i]);
        if (z) break;
      }
      if (!z) return list;
    }

    for (int i = head; ; i++, i = (i == buffer.length) ? 0 : i) {
      if (i == head - 1) break;
      list.add((T) buffer[i]);
      if (z) break;
    }
    list.add((T) buffer[head - 1]);
    return list;
  }

  private synchronized void reset() {
    head = 0;
    wrapped = false;
  }

  public synchronized ArrayList<T> drain() {
    ArrayList<T> events = snapshot();
    reset();
    return events;
  }
}
