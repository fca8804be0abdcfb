/*
 * Handles a message from the connector handler on the task's thread, chosen by its what code. Code
 * 1 reports a value change, 2 applies the message, 4 refreshes state, 3 reports enable or disable
 * to the status listener and 5 disables the owner and the SDK. Any other code goes to the
 * handler's default path.
 */
package com.apptimize;

import android.os.Message;

class HandlerMessageTask extends Task
{

    @Override
    public void run()
    {
        // Each case returns unless this snapshot of ApptimizeAgent.enabled is true. Only then does
        // control fall into the next case below, so with the flag false each code runs just its
        // own branch.
        boolean flag = ApptimizeAgent.enabled;
        switch (msg.what)
        {
        default:
            ConnectorHandler.handleOther(handler, msg);
            return;

        case 1:
            ServiceTransport.onValueChanged(handler.owner, msg);
            if (!flag)
            {
                return;
            }
            // fall through

        case 2:
            handler.owner.applyMessage(msg);
            if (!flag)
            {
                return;
            }
            // fall through

        case 4:
            handler.owner.refreshState();
            if (!flag)
            {
                return;
            }
            // fall through

        case 3:
            // With no status listener, the path stops here whatever the flag.
            if (handler.owner.statusListener == null)
            {
                return;
            }
            // A nonzero arg1 calls onEnabled; a zero arg1 calls only onDisabled.
            if (msg.arg1 != 0)
            {
                handler.owner.statusListener.onEnabled();
                if (!flag)
                {
                    return;
                }
            }
            handler.owner.statusListener.onDisabled();
            if (!flag)
            {
                return;
            }
            // fall through

        case 5:
            handler.owner.disabled = true;
            Apptimize.disable();
            if (!flag)
            {
                return;
            }
            ConnectorHandler.handleOther(handler, msg);
        }
    }

    final ConnectorHandler handler;
    final Message msg;

    HandlerMessageTask(ConnectorHandler connectorhandler, Message message)
    {
        super();
        handler = connectorhandler;
        msg = message;
    }
}
