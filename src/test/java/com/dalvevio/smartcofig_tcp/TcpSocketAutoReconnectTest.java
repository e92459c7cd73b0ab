/*
 * Checks that TcpSocketAutoReconnect, run as a Runnable on its own thread, keeps retrying after
 * losing its peer. It must hold data written while it is down, send it once a server listens on
 * the same port again, and end its thread on disconnect. tcp_disconnect releases a semaphore so
 * the test can count the drops.
 */
package com.dalvevio.smartcofig_tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcpSocketAutoReconnectTest {

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        // SO_REUSEADDR lets the second server bind the same port right after the first closes,
        // even while old connections linger in TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        return server;
    }

    @Test
    public void reconnectsAndSendsWhatWasQueuedMeanwhile() throws Exception {
        Semaphore disconnects = new Semaphore(0);
        TCPSocketCallback callback = new TCPSocketCallback() {
            public void tcp_connected() {
            }

            public void tcp_disconnect() {
                disconnects.release();
            }

            public void tcp_receive(byte[] buffer) {
            }

            public void tcp_timeout() {
            }
        };
        TcpSocketAutoReconnect client = new TcpSocketAutoReconnect(callback, RuntimeEnvironment.getApplication());
        ServerSocket first = listen(0);
        int port = first.getLocalPort();
        client.setAddress("127.0.0.1", port);
        Thread runner = new Thread(client);
        runner.start();

        Socket dropped = first.accept();
        // Closing the listener before the accepted socket means the next reconnect attempt is
        // refused, which gives the second disconnect counted below.
        first.close();
        dropped.close();
        // the dropped connection, then a refused retry
        assertTrue(disconnects.tryAcquire(2, 5, TimeUnit.SECONDS));
        byte[] data = {1, 2, 3, 4};
        // This write happens while no server is listening. The assertion below shows it is kept
        // and sent after reconnecting.
        client.write(data);

        try (ServerSocket second = listen(port); Socket peer = second.accept()) {
            byte[] got = new byte[data.length];
            // readFully blocks until all four bytes have arrived, so partial delivery cannot pass.
            new DataInputStream(peer.getInputStream()).readFully(got);
            assertArrayEquals(data, got);

            client.disconnect();
            runner.join(5000);
            // Shows that disconnect stops the retry loop instead of letting it dial again.
            assertFalse(runner.isAlive());
        }
    }
}
