/*
 * Routes an incoming handler message to the agent by its what code. Code 1 registers, 2 handles a
 * remote message, 3 broadcasts a bundle, 4 and 5 request and release ownership, and 6 stops all.
 * Any other code goes to the handler's default path.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Task
{

    @Override
    public void run()
    {
        // Each case returns unless this snapshot is true. Then control falls through every later
        // case in order and ends at the default path.
        boolean flag = ApptimizeAgent.enabled;
        switch (msg.what)
        {
        default:
            IncomingHandler.handleOther(handler, msg);
            return;

        case 1:
            handler.agent.onRegister(msg);
            if (!flag)
            {
                return;
            }
            // fall through

        case 2:
            handler.agent.onRemoteMessage(msg);
            if (!flag)
            {
                return;
            }
            // fall through

        case 3:
            handler.agent.broadcastBundle(msg);
            if (!flag)
            {
                return;
            }
            // fall through

        case 4:
            handler.agent.requestOwnership(msg);
            if (!flag)
            {
                return;
            }
            // fall through

        case 5:
            handler.agent.releaseOwnership(msg);
            if (!flag)
            {
                return;
            }
            // fall through

        case 6:
            handler.agent.stopAll();
            if (!flag)
            {
                return;
            }
            IncomingHandler.handleOther(handler, msg);
        }
    }

    final IncomingHandler handler;
    final Message msg;

    MessageDispatchTask(IncomingHandler incominghandler, Message message)
    {
        super();
        handler = incominghandler;
        msg = message;
    }
}
