/*
 * Flushes the trace's primary stream and then its secondary stream, each while holding that
 * stream's own monitor, and then clears the trace's pending-flush flag. A failing flush is logged
 * and does not stop the other stream or the flag reset. The static block builds the two warning
 * messages used here.
 */
package com.apptimize;

class FlushLogsTask extends Task
{

    @Override
    public void run()
    {
        // Either stream may be null, and a null stream is skipped.
        if (outer.primaryStream != null)
        {
            synchronized (outer.primaryStream)
            {
                try
                {
                    outer.primaryStream.flush();
                }
                catch (Exception exception)
                {
                    Log.warn(Trace.TAG, STRINGS[1], exception);
                }
            }
        }
        if (outer.secondaryStream != null)
        {
            synchronized (outer.secondaryStream)
            {
                try
                {
                    outer.secondaryStream.flush();
                }
                catch (Exception exception)
                {
                    Log.warn(Trace.TAG, STRINGS[0], exception);
                }
            }
        }
        // Reset after both attempts whatever their outcome, and outside both stream locks.
        outer.flushPending = false;
    }

    final Trace outer;
    private static final String STRINGS[];

    static
    {
        // Decodes the string table
        String table[] = new String[2];
        // The first pass has current -1, fills slot 0 and moves to slot 1. The pass with current 0
        // fills slot 1 and publishes the table.
        String target[] = table;
        int slot = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true)
        {
            int current = next;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int mode;
            if (length == 1)
            {
                mode = 0;
            } else
            {
                mode = 1;
            }
            while (true)
            {
                if (mode == 0)
                {
                    int index = pos;
                    while (true)
                    {
                        char c = chars[index];
                        int key;
                        // The key depends only on position mod 5, so positions 0 and 5 share a
                        // key.
                        switch (pos % 5)
                        {
                        case 0:
                            key = 127;
                            break;
                        case 1:
                            key = 72;
                            break;
                        case 2:
                            key = 60;
                            break;
                        case 3:
                            key = 91;
                            break;
                        default:
                            key = 19;
                            break;
                        }
                        chars[index] = (char)(c ^ key);
                        pos++;
                        // One character is changed per pass before control returns to the done
                        // check.
                        if (length != 0)
                        {
                            break;
                        }
                        index = length;
                    }
                    mode = 1;
                    continue;
                }
                if (length <= pos)
                {
                    String value = new String(chars).intern();
                    switch (current)
                    {
                    case 0:
                        target[slot] = value;
                        STRINGS = table;
                        break decode;
                    default:
                        target[slot] = value;
                        target = table;
                        slot = 1;
                        encoded = "";
                        next = 0;
                        continue decode;
                    }
                }
                mode = 0;
            }
        }
    }

    FlushLogsTask(Trace trace)
    {
        super();
        outer = trace;
    }
}
