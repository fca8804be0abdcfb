/*
 * Builds an SdkManager from the first context, cast to Application, and the class loader of the
 * second, then publishes it through the atomic reference. A first context that is not an
 * Application makes the cast throw ClassCastException.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends Task
{

    @Override
    public void run()
    {
        managerReference.set(new SdkManager((Application)appContext, ctx.getClassLoader()));
    }

    final Context appContext;
    final Context ctx;
    final AtomicReference managerReference;

    ManagerInitTask(Context context, Context context1, AtomicReference atomicreference)
    {
        super();
        appContext = context;
        ctx = context1;
        managerReference = atomicreference;
    }
}
