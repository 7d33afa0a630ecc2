// Stand-in for the SDK core that hosts the plug-in (not served by any registry): only what the plug-in calls.
package com.ey.sdk.base.common.log;

/** The SDK's log, on Android's. */
public final class Log {
    private static final String TAG = "EasySDK";

    private Log() {
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }
}
