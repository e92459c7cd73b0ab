/*
 * Throws IllegalStateException when called on the thread that runs Android's main looper, so
 * blocking work is refused there.
 */
package com.dalvevio.smartcofig_tcp;

import android.os.Looper;

public class ThreadUtil {

    /**
     * Blocking work such as TCPSetupTask.executeForResult must not run on the main thread.
     */
    public static void assertBackgroundThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("must not be called on the main thread");
        }
    }
}
