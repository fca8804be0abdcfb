/*
 * Chooses a sampling state for the device once at startup and keeps it in the static currentState
 * that the query methods read. initialize first loads any persisted state into previousState, then
 * parses the public device token as a UUID and combines developer-mode checks with a per-device
 * sample test. isInSample turns the low bits of that UUID into a fraction, so the same device gets
 * the same answer on every run, and a persisted state counts as in sample. Until initialize runs,
 * currentState is NONE, so isEnabled, isDeferred and isRecording all return false.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class SamplingStateManager
{
    private static final String logTag;
    private static final String[] strings;

    // Strings are stored encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 85;
                    break;
                }
                case 1: {
                    key = 123;
                    break;
                }
                case 2: {
                    key = 61;
                    break;
                }
                case 3: {
                    key = 101;
                    break;
                }
                default: {
                    key = 19;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void initialize(Context context, String publicDeviceToken, DeveloperModeCheck devModeCheck)
    {
        // A token that fails to parse returns just below, leaving DEFAULT rather than NONE and
        // skipping the final log line.
        currentState = SamplingState.DEFAULT;

        // Must precede every isInSample call, which reads previousState.
        loadPersistedState(context);

        final UUID uuid;
        try
        {
            uuid = UUID.fromString(publicDeviceToken);
        }
        catch (Exception e)
        {
            return;
        }

        if (devModeCheck.isDeveloperMode())
        {
            // A persisted state wins in both developer and normal mode.
            if (previousState != SamplingState.NONE)
            {
                currentState = previousState;
            }
            else if (devModeCheck.isRuntimeDeveloperMode())
            {
                // Runtime developer mode enables the device outright, without sampling.
                currentState = SamplingState.ENABLED;
            }
            else
            {
                currentState = SamplingState.DEFAULT;
            }
        }
        else
        {
            if (previousState != SamplingState.NONE)
            {
                currentState = previousState;
            }
            else if (devModeCheck.isRuntimeDeveloperMode())
            {
                currentState = isInSample(uuid, SamplingState.ENABLED) ? SamplingState.ENABLED : SamplingState.DISABLED;

                // recording is only sampled among enabled devices
                if (currentState == SamplingState.ENABLED && isInSample(uuid, SamplingState.RECORDING))
                {
                    currentState = SamplingState.RECORDING;
                }
            }
            else if (isInSample(uuid, SamplingState.DEFERRED))
            {
                currentState = SamplingState.DEFERRED;
            }
            else if (isInSample(uuid, SamplingState.RECORDING))
            {
                currentState = SamplingState.RECORDING;
            }
        }

        Log.info(logTag, strings[4] + currentState.getValue() );
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    public static boolean isEnabled()
    {
        return currentState == SamplingState.ENABLED || currentState == SamplingState.RECORDING;
    }

    public static boolean isDeferred()
    {
        return currentState == SamplingState.DEFERRED;
    }

    public static boolean isRecording()
    {
        return currentState == SamplingState.RECORDING;
    }

    private static boolean isInSample(UUID deviceUUID, SamplingState state)
    {
        // A persisted state of this kind forces membership, keeping the device's earlier result.
        if (previousState == state)
        {
            return true;
        }

        // The mask keeps the low 28 bits (0 to 268435455), scaling them to 0.0..1.0; low bits of
        // 134217728 give about 0.5, in sample only if the state's fraction exceeds that. Since
        // each state compares the same number, a device in a smaller-fraction sample is in every
        // larger one.
        return ((deviceUUID.getLeastSignificantBits() & 0xFFFFFFFL) / 268435455.0) < state.getFraction();
    }

    private static void loadPersistedState(Context context) {
        // A missing file or an unparsable value leaves previousState at NONE.
        previousState = SamplingState.NONE;
        long previousStateInt = previousState.getValue();
        String previousStateStr = DeviceInfo.readFile(new File(strings[1], strings[3]));
        if (previousStateStr != null) {
            try {
                previousStateInt = Long.parseLong(previousStateStr);
            }
            catch (Exception e) {
                Log.warn(logTag, strings[0] + previousStateStr, e);
            }
        }
        // A number that matches no state's value also leaves NONE.
        for (SamplingState state : SamplingState.values()) {
            if (state.getValue() != previousStateInt) continue;
            previousState = state;
            break;
        }

        if (previousStateStr != null) {
            Log.info(logTag, strings[2] + previousState.getValue());
        }
    }

    static {
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        logTag = SamplingStateManager.class.getSimpleName();
        currentState = SamplingState.NONE;
        previousState = SamplingState.NONE;
    }

    private static SamplingState currentState;
    private static SamplingState previousState;
}
