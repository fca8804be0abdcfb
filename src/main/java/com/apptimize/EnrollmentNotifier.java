/*
 * Delivers one test enrollment event to the registered listener on the task's thread, first
 * marking the trace with a tag built once in the static block.
 */
package com.apptimize;

class EnrollmentNotifier extends Task
{

    @Override
    public void run()
    {
        // The mark comes before the callback, so it is recorded even if the listener throws.
        Trace.mark(tag);
        listener.onEnrolledInTest(testInfo);
    }

    final Apptimize.OnTestEnrollmentChangedListener listener;
    final DataStore outer;
    final ApptimizeTestInfo testInfo;
    /**
     * Assigned once by the static initializer, before any instance can run.
     */
    private static final String tag;

    static
    {
        // Decodes the tag string
        char chars[] = "".toCharArray();
        // The tag is built one character per pass: each character is XORed with a key chosen by
        // its position mod 5, and the finished array is interned into tag.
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
                    switch (pos % 5)
                    {
                    case 0:
                        key = 13;
                        break;
                    case 1:
                        key = 113;
                        break;
                    case 2:
                        key = 9;
                        break;
                    case 3:
                        key = 10;
                        break;
                    default:
                        key = 76;
                        break;
                    }
                    chars[index] = (char)(c ^ key);
                    pos++;
                    // For a non-empty array this exits after one character, and control goes back
                    // to the done check at the outer loop.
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
                tag = new String(chars).intern();
                break;
            }
            mode = 0;
        }
    }

    EnrollmentNotifier(DataStore datastore, Apptimize.OnTestEnrollmentChangedListener ontestenrollmentchangedlistener, ApptimizeTestInfo apptimizetestinfo)
    {
        super();
        outer = datastore;
        listener = ontestenrollmentchangedlistener;
        testInfo = apptimizetestinfo;
    }
}
