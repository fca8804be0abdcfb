/*
 * Passes one held message to the transport's logMessage when the task runs.
 */
package com.apptimize;

import android.os.Message;

class LogMessageTask extends Task
{

    @Override
    public void run()
    {
        outer.logMessage(msg);
    }

    final ServiceTransport outer;
    final Message msg;

    LogMessageTask(ServiceTransport serviceconnector, Message message)
    {
        super();
        outer = serviceconnector;
        msg = message;
    }
}
