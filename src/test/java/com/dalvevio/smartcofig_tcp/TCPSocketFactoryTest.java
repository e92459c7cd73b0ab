/*
 * Checks that TCPSocketFactory delivers whole frames to tcp_receive however the bytes were split
 * across writes. A loopback ServerSocket plays the peer: it sends each piece in a separate write
 * and then closes, while the factory's read loop runs on its own thread. One test uses the current
 * format with split, noisy and back-to-back frames; the other uses a hand-built frame of the older
 * format.
 */
package com.dalvevio.smartcofig_tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvevio.smartcofig_tcp.protocol.ProtocolFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TCPSocketFactoryTest {

    /**
     * Connects a factory of the given type to a loopback peer that sends each piece in its own
     * write, then closes; returns what reached tcp_receive.
     */
    private static List<byte[]> receive(int type, byte[]... pieces) throws Exception {
        // tcp_receive runs on the reader thread while the test thread reads the list afterwards,
        // so the list must be thread-safe.
        List<byte[]> received = new CopyOnWriteArrayList<>();
        TCPSocketCallback callback = new TCPSocketCallback() {
            public void tcp_connected() {
            }

            public void tcp_disconnect() {
            }

            public void tcp_receive(byte[] buffer) {
                received.add(buffer);
            }

            public void tcp_timeout() {
            }
        };
        // Port 0 picks a free port, backlog 1 is enough for the single client, and binding to
        // loopback keeps the test local.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TCPSocketFactory socket = new TCPSocketFactory(callback, RuntimeEnvironment.getApplication(), type);
            // The connection completes through the listen backlog, so connect returns before
            // accept is called below.
            socket.connect("127.0.0.1", server.getLocalPort());
            Thread reader = new Thread(() -> {
                try {
                    socket.read();
                } catch (IOException ignored) {
                }
            });
            reader.start();
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                for (byte[] piece : pieces) {
                    out.write(piece);
                    out.flush();
                    // The pause makes it likely that each piece arrives in a separate read, which
                    // exercises reassembly across reads. Timing alone does not guarantee this.
                    Thread.sleep(200);
                }
            }
            // The wait is capped at 5 s so that a read that never returns after the peer closes
            // cannot stall the test.
            reader.join(5000);
            socket.disconnect();
        }
        return received;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void framesAreSplitOffTheStream() throws Exception {
        // A configuration request, then an 0x00A4 response with a 10-byte body, then a second
        // request.
        byte[] first = ProtocolFactory.buildOx00A3(7, "user", "order", "lamp");
        byte[] second = ProtocolFactory.buildDatagram(ProtocolFactory.buildHeader(10, 0x00A4, 0, 0,
                ProtocolFactory.RESPONSE_TYPE, 0, 0, null, null), new byte[10], null);
        byte[] third = ProtocolFactory.buildOx00A3(8, "u", "o", "fan");
        // Fifty zero bytes contain no frame start, and the size check below shows they produce no
        // callback.
        byte[] noFlags = new byte[50];

        // The first frame is split at byte 30, inside its 40-byte header, and is followed by
        // noise. The last write carries two whole frames, which must come out as two callbacks.
        List<byte[]> received = receive(TCPSocketFactory.TCP_OFFER_3_0_TYPE,
                Arrays.copyOfRange(first, 0, 30), Arrays.copyOfRange(first, 30, first.length),
                noFlags, concat(second, third));

        assertEquals(3, received.size());
        assertArrayEquals(first, received.get(0));
        assertArrayEquals(second, received.get(1));
        assertArrayEquals(third, received.get(2));
    }

    @Test
    public void olderFormatIsReassembledToo() throws Exception {
        // The length 60 goes at index 4 and the pair 0x5c, 0x6c twice at indexes 12 to 15, the
        // bytes this test relies on the 2.0 reader to recognise.
        byte[] frame = new byte[60];
        frame[4] = 60;
        frame[12] = frame[14] = 0x5c;
        frame[13] = frame[15] = 0x6c;
        frame[59] = 1;

        // Split at byte 20, neither piece alone is a whole frame.
        List<byte[]> received = receive(TCPSocketFactory.TCP_OFFER_2_0_TYPE,
                Arrays.copyOfRange(frame, 0, 20), Arrays.copyOfRange(frame, 20, 60));

        assertEquals(1, received.size());
        assertArrayEquals(frame, received.get(0));
    }
}
