/*
 * Contract for a one-shot device setup run that callers can cancel and query.
 */
package com.dalvevio.smartcofig_tcp.task;

import com.dalvevio.smartcofig_tcp.model.EGetDevice;

public interface ITcpSetupTask {
    public EGetDevice executeForResult() throws RuntimeException;

    public boolean isCancelled();

    public void interrupt();
}
