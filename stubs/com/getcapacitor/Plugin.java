/*
 * Stand-in for Capacitor's Android bridge: the base of a plugin that BridgeActivity loads.
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    /** Set by BridgeActivity before load(). */
    Context context;

    public void load() {}

    public Context getContext() {
        return context;
    }

    protected void handleOnDestroy() {}
}
