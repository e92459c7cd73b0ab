/*
 * Runs TCPSetupTask.executeForResult on a single-thread executor against local peers on port
 * 17744. DeviceStub serves the full exchange, while a listener that never answers covers interrupt
 * and timeout. The tests check the fields copied from the reply, the request's business code and
 * uid, that a task runs only once, that a silent device yields a result with no bind date and a
 * closed socket, and that the main thread is refused.
 */
package com.dalvevio.smartcofig_tcp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvevio.smartcofig_tcp.model.EGetDevice;
import com.dalvevio.smartcofig_tcp.protocol.ProtocolHeader;

import devicestub.DeviceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TCPSetupTaskTest {

    /**
     * Gives executeForResult a thread other than the main looper's. shutdownNow in tearDown
     * interrupts any run a failed test leaves behind.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    private static EGetDevice device(int uid, String name) {
        EGetDevice device = new EGetDevice();
        device.setIp("127.0.0.1");
        device.setUid(uid);
        device.setUserMarking("user-7");
        device.setOrderMarking("order-9");
        device.setDeviceName(name);
        return device;
    }

    @Test
    public void configuresDeviceThroughItsStandIn() throws Exception {
        DeviceStub stub = new DeviceStub();
        // serve loops on its own thread until close in the finally block releases the fixed port
        // for the next test.
        new Thread(stub::serve).start();
        try {
            TCPSetupTask task = new TCPSetupTask(device(42, "客厅灯"), RuntimeEnvironment.getApplication());
            EGetDevice result = worker.submit(task::executeForResult).get(20, TimeUnit.SECONDS);

            assertEquals("客厅灯", result.getDeviceName());
            assertEquals("user-7", result.getUserMarking());
            assertEquals("order-9", result.getOrderMarking());
            // The stub sends the bytes 5 and 12, which come back as "0512". Likewise 1,0 becomes
            // "1.0" and 2,3 becomes "2.3".
            assertEquals("0512", result.getDeviceType());
            assertEquals("LOOPBACK", result.getCompanyCode());
            assertEquals("1.0", result.getProtocolVersion());
            assertEquals("2.3", result.getFirmwareVersion());
            // Upper case, unlike the output of ByteUtils.getMacString.
            assertEquals("02:00:5E:AB:CD:EF", result.getDmac());
            assertEquals(4660, result.getDid());
            assertEquals("stand-in", result.getCustomModel());
            // The stub counts the request before replying, so the first exchange reports 1.
            assertEquals(1, result.getUseTimes());
        } finally {
            stub.close();
        }
    }

    @Test
    public void sendsTheUidThenStopsWhenInterruptedAndRunsOnlyOnce() throws Exception {
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            // Only 17744 is bound, so the connection arriving here shows the task dials that port.
            silent.bind(new InetSocketAddress("127.0.0.1", 17744));
            TCPSetupTask task = new TCPSetupTask(device(123456, "lamp"), RuntimeEnvironment.getApplication());
            Future<EGetDevice> run = worker.submit(task::executeForResult);

            try (Socket socket = silent.accept()) {
                byte[] header = new byte[40];
                // The 40-byte header is enough to check the request, and the body is left unread.
                new DataInputStream(socket.getInputStream()).readFully(header);
                ProtocolHeader request = new ProtocolHeader(header);
                assertEquals(0x00A3, request.getBusinessCode());
                assertEquals(123456, request.getIdFromRelationId());

                // Interrupting while the task waits for a reply must end the run within 10 s and
                // mark the task cancelled.
                task.interrupt();
                run.get(10, TimeUnit.SECONDS);
                assertTrue(task.isCancelled());
            }
            Future<EGetDevice> second = worker.submit(task::executeForResult);
            // Future.get wraps the failure in an ExecutionException, so the IllegalStateException
            // from reusing the task is checked through getCause.
            Exception e = assertThrows(Exception.class, () -> second.get(5, TimeUnit.SECONDS));
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    @Test
    public void givesUpAndClosesTheConnectionWhenTheDeviceNeverReplies() throws Exception {
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", 17744));
            TCPSetupTask task = new TCPSetupTask(device(5, "lamp"), RuntimeEnvironment.getApplication());
            Future<EGetDevice> run = worker.submit(task::executeForResult);

            try (Socket socket = silent.accept()) {
                // The task gives up on its own within 60 s and still returns a record, with no
                // bind date.
                assertNull(run.get(60, TimeUnit.SECONDS).getBindDate());
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                // Consumes the 204-byte configuration request. The following -1 shows the task
                // closed its end; the 5 s timeout turns a still-open socket into an exception
                // rather than a hang.
                in.readNBytes(204);
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void refusesTheMainThread() {
        TCPSetupTask task = new TCPSetupTask(device(1, "lamp"), RuntimeEnvironment.getApplication());
        // Robolectric runs the test on the main looper's thread, so ThreadUtil's check throws
        // before any connection is made.
        assertThrows(IllegalStateException.class, task::executeForResult);
    }
}
