package com.apptimize;

import android.os.Message;

class LogMessageTask extends Task
{

    @Override
    public void run()
    {
        outer.logMessage(msg);
    }

    final ServiceConnector outer;
    final Message msg;

    LogMessageTask(ServiceConnector serviceconnector, Message message)
    {
        super();
        outer = serviceconnector;
        msg = message;
    }
}
