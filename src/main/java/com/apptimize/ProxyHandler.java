/*
 * Acts as the invocation handler of a dynamic proxy. It calls the target's onProxyInvoked when the
 * invoked method's name equals any of three names from a string table. An exception from the
 * target is logged under names[3] instead of reaching the proxy's caller, and each call returns
 * null.
 */
package com.apptimize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ProxyHandler implements InvocationHandler {

    final ProxyTarget target;

    private static final String[] names;

    static {
        names = StringTables.proxyHandler();
    }

    ProxyHandler(ProxyTarget target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            if (method.getName().equals(names[1])) {
                target.onProxyInvoked();
            } else if (method.getName().equals(names[0])) {
                target.onProxyInvoked();
            } else if (method.getName().equals(names[2])) {
                target.onProxyInvoked();
            }
        } catch (Exception e) {
            Log.logError(ProxyTarget.TAG, names[3]);
        }
        return null;
    }
}
