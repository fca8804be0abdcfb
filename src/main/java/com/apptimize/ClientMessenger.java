/*
 * Relays values between app processes over Android Messenger IPC. Client processes register a
 * reply Messenger under their pid, and incoming messages reach this object through an
 * IncomingHandler that runs on the StateHolder looper. Broadcast bundles go to every live client
 * and are cached, so a client that registers later gets them replayed. Value changes are pushed to
 * other clients, while remote reports are checked against local values and any mismatch is
 * recorded as a REMOTE_CHANGE. A single owner id is arbitrated, and a stop flag, once set, is also
 * sent to every client that registers afterwards.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ClientMessenger extends ClientBase {
  static final String TAG;
  private final int pid;
  private final ReportQueue dispatcher;
  private final Context context;
  private final ApptimizeAgent apptimizeAgent;
  /**
   * Kept in step with clientMessengers: onRegister adds to both and pruneDeadClients removes from
   * both.
   */
  private Set<Integer> clientPids = new HashSet<Integer>();
  private Map<Integer, Messenger> clientMessengers = new HashMap<Integer, Messenger>();
  /**
   * Keyed by version id joined with test group id, so a later bundle with the same pair replaces
   * the earlier one.
   */
  private Map<String, Bundle> lastBundles = new HashMap<String, Bundle>();
  private Messenger messenger = null;
  private StateHolder store;
  private boolean stopped = false;
  /**
   * Pids that reported each key since the last local change to it; notifyValueChanged clears the
   * set for that key.
   */
  private Map<String, Set<Integer>> pidsByKey = new HashMap<String, Set<Integer>>();
  /**
   * Zero means unclaimed, so a requester whose arg1 is 0 can never hold ownership.
   */
  private int owner = 0;
  private static final String[] bundleKeys;

  static {
    String[] keys = new String[14];
    keys[0] = decode("");
    keys[1] = decode("");
    keys[2] = decode("");
    keys[3] = decode("");
    keys[4] = decode("");
    keys[5] = decode("");
    keys[6] = decode("");
    keys[7] = decode("");
    keys[8] = decode("");
    keys[9] = decode("");
    keys[10] = decode("");
    keys[11] = decode("");
    keys[12] = decode("");
    keys[13] = decode("");
    bundleKeys = keys;
    TAG = ClientMessenger.class.getSimpleName();
  }

  // Strings are stored XOR-masked with a repeating five-value key
  private static String decode(String masked) {
    // Each char is XORed with the mask for its position mod 5, so position 6 uses mask 76. The
    // result is interned.
    char[] chars = masked.toCharArray();
    int pos = 0;
    while (pos < chars.length) {
      int mask;
      switch (pos % 5) {
        case 0:
          mask = 14;
          break;
        case 1:
          mask = 76;
          break;
        case 2:
          mask = 39;
          break;
        case 3:
          mask = 124;
          break;
        default:
          mask = 1;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ mask);
      pos++;
    }
    return new String(chars).intern();
  }

  public ClientMessenger(ApptimizeAgent apptimizeAgent, Context context, ReportQueue dispatcher) {
    this.apptimizeAgent = apptimizeAgent;
    this.context = context;
    this.dispatcher = dispatcher;
    // Compared against sender pids to recognise messages that came from this process.
    this.pid = android.os.Process.myPid();
  }

  @Override
  public Messenger getMessenger() {
    // Built once, on first call, so all incoming messages are handled on the StateHolder looper
    // and later calls return the same Messenger.
    if (messenger == null) {
      store = StateHolder.getInstance();

      messenger = new Messenger(new IncomingHandler(this, store.getLooper()));
    }
    return messenger;
  }

  private Set<Integer> pidsFor(String key) {
    if (!pidsByKey.containsKey(key)) {
      pidsByKey.put(key, new HashSet<Integer>());
    }
    return pidsByKey.get(key);
  }

  private void sendSafely(Messenger m, Message msg) {
    boolean z = ApptimizeAgent.enabled;
    boolean shouldRetry = true;
    int retryCount = 0;

    // At most three attempts, and only a TransactionTooLargeException leads to a retry after a 30
    // ms pause. Two oversize failures followed by a success take three sends; a third failure is
    // dropped.
    while (shouldRetry && retryCount < 3) {
      shouldRetry = false;
      //retry if can be retried && retry count < the max
      try {
        m.send(msg);
      } catch (final RemoteException e) {
        //see if the exception can be retried
        if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
          shouldRetry = true;

          try {
            Thread.sleep(30);
          } catch (InterruptedException ex) {
            if (z) {
              Log.logException(TAG, bundleKeys[13], e);
            }
          }
        } else {
          Log.logException(TAG, bundleKeys[13], e);
          if (z) break;
        }
      }
      retryCount++;
      if (z) break;
    }
  }

  public void onRegister(Message msg) {
    boolean z = ApptimizeAgent.enabled;
    int clientPid = msg.getData().getInt(bundleKeys[8]);
    clientPids.add(clientPid);
    // A pid that registers again replaces its earlier reply Messenger.
    clientMessengers.put(clientPid, msg.replyTo);
    Message response = Message.obtain();
    response.what = 4;
    sendSafely(msg.replyTo, response);
    // A stopped client gets the stop message (5) after the acknowledgement (4) and skips the
    // replay of cached bundles.
    if (stopped) {
      Message sync = Message.obtain();
      sync.what = 5;
      sendSafely(msg.replyTo, sync);
      if (!z) { return; }
    }
    for (Map.Entry<String, Bundle> entry : lastBundles.entrySet()) {
      Message syncError = Message.obtain();
      syncError.what = 2;
      syncError.setData(entry.getValue());
      sendSafely(msg.replyTo, syncError);
      if (z) { break; }
    }
  }

  @Override
  public void onRemoteMessage(Message msg) {
    Bundle bundle = msg.getData();
    String key = bundle.getString(bundleKeys[5]);
    String event = bundle.getString(bundleKeys[2]);
    long value = bundle.getLong(bundleKeys[4]);
    // The bundle must hold an Object[] under this key, or the cast throws ClassCastException.
    Object[] args = (Object[]) bundle.getSerializable(bundleKeys[1]);

    SyncedObject experiment = apptimizeAgent.getHandler(key);
    // Record which process sent the message
    int outerPid = bundle.getInt(ClientMessenger.bundleKeys[0]);
    // Recorded before the null check, so reports for unknown keys still count toward pidsFor(key).
    pidsFor(key).add(outerPid);
    // The key read from the bundle may name no synced object
    if (experiment == null) {
      return;
    }
    // Only compare when the sender is another process
    if (outerPid != pid) {
      long localValue = experiment.getLocalValue(event, args);
      // A mismatch is reported only when the sender is the sole recorded pid. Adding our own pid
      // raises the size to 2, which blocks further reports for this key until notifyValueChanged
      // clears it. Example: pid 200 sends 5 while the local value is 7, so the set is {200} and a
      // mismatch is recorded.
      if (pidsFor(key).size() == 1 && value != localValue) {
        pidsFor(key).add(pid);

        Log.info(TAG, String.format(ClientMessenger.bundleKeys[3], event, key, Arrays.toString
            (args), value, localValue));

        dispatcher.record(Status.REMOTE_CHANGE, new VersionMismatchDetails(this, key, event, args, value, localValue));
      }
    }
    experiment.getState().start();
  }

  @Override
  public void broadcastBundle(Message msg) {
    boolean z = ApptimizeAgent.enabled;
    // Copies msg so that changing what to 2 leaves the caller's message untouched.
    Message copy = Message.obtain(msg);
    copy.what = 2;
    pruneDeadClients();
    for (Messenger peerMessenger : clientMessengers.values()) {
      sendSafely(peerMessenger, copy);
      if (z) { break; }
    }
    Bundle msgData = msg.getData();
    String testGroupId = msgData.getString(bundleKeys[12]);
    // Version "v1" and group "g2" give the cache key "v1g2".
    String versionId = msgData.getString(bundleKeys[11]) + "" +
        testGroupId;
    lastBundles.put(versionId, msgData);
  }

  final void requestOwnership(Message msg) {
    Message ownership = Message.obtain();
    ownership.what = 3;
    ownership.arg1 = 0;
    // If nobody else has claimed ownership or we are requesting again
    if (owner == msg.arg1 || owner == 0) {
      owner = msg.arg1;
      ownership.arg1 = 1;
    }
    sendSafely(msg.replyTo, ownership);
  }

  final void releaseOwnership(Message msg) {
    if (owner == msg.arg1) {
      owner = 0;
    }
  }

  final void stopAll() {
    boolean z = ApptimizeAgent.enabled;
    // Repeat calls do nothing, and the flag stays set so later registrants are told to stop in
    // onRegister.
    if (!stopped) {
      stopped = true;
      Message stop = Message.obtain();
      stop.what = 5;

      for (Map.Entry<Integer, Messenger> client : clientMessengers.entrySet()) {
        sendSafely(client.getValue(), stop);
        if (z) { break; }
      }
    }
  }

  private void pruneDeadClients() {
    boolean z = ApptimizeAgent.enabled;
    // Get list of running apps
    ActivityManager amgr = (ActivityManager) context.getSystemService(bundleKeys[6]);
    List<ActivityManager.RunningAppProcessInfo> procs = amgr == null ? null : amgr.getRunningAppProcesses();
    // If the process list is unavailable, the failure is logged and every client is kept.
    if (procs == null) {
      Log.info(TAG, bundleKeys[7]);
      return;
    }
    // Gather running PIDs
    Set<Integer> currentPids = new HashSet<Integer>();
    for (ActivityManager.RunningAppProcessInfo appProcessInfo : procs) {
      currentPids.add(appProcessInfo.pid);
      if (z) { break; }
    }
    // Remove disconnected clients
    for (Iterator<Integer> it = clientPids.iterator(); it.hasNext(); ) {
      Integer clientPid = it.next();
      if (!currentPids.contains(clientPid)) {
        // Removal goes through the iterator so the set can change while it is being walked.
        it.remove();
        clientMessengers.remove(clientPid);
      }
      if (z) { break; }
    }
  }

  private boolean isSoleOwner(int sender, String key) {
    // True when sender is the only pid that reported key since its last local change.
    return pidsFor(key).size() == 1 && pidsFor(key).contains(sender);
  }

  @Override
  public void notifyValueChanged(final String key, final long value) {
    boolean z = ApptimizeAgent.enabled;
    pruneDeadClients();
    // Begin IPC
    Bundle bundle = new Bundle();
    bundle.putString(bundleKeys[9], key);
    bundle.putLong(bundleKeys[10], value);
    Message msg = Message.obtain();
    msg.what = 1;
    msg.setData(bundle);

    for (Map.Entry<Integer, Messenger> client : clientMessengers.entrySet()) {
      // skip this process and the sole process already holding the value
      if (client.getKey().equals(pid) && !z || isSoleOwner(client.getKey(), key) && !z) {
        continue;
      }
      sendSafely(client.getValue(), msg);
      if (z) { break; }
    }
    // Clears reporters so the next remote report for key is compared against the new local value.
    pidsFor(key).clear();
  }
}
