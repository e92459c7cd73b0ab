/*
 * Two no-argument callbacks, one for a timeout and one for success.
 */
package com.dalvevio.smartcofig_tcp;

public interface TCPSocketTimeoutCallback {
    void tcp_timeout();
    void tcp_success();
}
