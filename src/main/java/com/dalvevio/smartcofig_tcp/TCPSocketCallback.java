/*
 * Events raised by a TCP connection: connect, disconnect, received bytes, timeout.
 */
package com.dalvevio.smartcofig_tcp;

public interface TCPSocketCallback {
    void tcp_connected();
    void tcp_disconnect();
    void tcp_receive(byte[] buffer);
    void tcp_timeout();
}
