/*
 * Stand-in for the smart device, which is not here: a small TCP server on 127.0.0.1:17744 that
 * answers each 0x00A3 configuration request with one 0x00A3 response frame carrying its own
 * identity and the name and markings it was just given. It serves until stopped.
 */
package devicestub;

import com.dalvevio.smartcofig_tcp.ProtocolConstants;
import com.dalvevio.smartcofig_tcp.protocol.BytesIO;
import com.dalvevio.smartcofig_tcp.protocol.ProtocolFactory;
import com.dalvevio.smartcofig_tcp.protocol.ProtocolHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DeviceStub {

    public static final int PORT = 17744;
    private static final int CONTENT_LENGTH = 280;
    private static final byte[] MAC = {0x02, 0x00, 0x5e, (byte) 0xab, (byte) 0xcd, (byte) 0xef};
    private static final int DEVICE_ID = 4660;

    private final ServerSocket server;
    private int served;

    public DeviceStub() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
    }

    public static void main(String[] args) throws IOException {
        DeviceStub stub = new DeviceStub();
        System.out.println("device stand-in listening on 127.0.0.1:" + PORT);
        stub.serve();
    }

    /**
     * Serves one request per connection until close() is called.
     */
    public void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket);
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void answer(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[ProtocolConstants.headerLength];
        in.readFully(header);
        ProtocolHeader requestHeader = new ProtocolHeader(header);
        byte[] body = new byte[requestHeader.getProtocolLength() - header.length];
        in.readFully(body);
        BytesIO content = new BytesIO(body);
        String userMarking = content.getString(64);
        String orderMarking = content.getString(64);
        String deviceName = content.getString(32);
        served++;
        System.out.println("bound to uid " + requestHeader.getIdFromRelationId() + ": name=" + deviceName
                + ", userMarking=" + userMarking + ", orderMarking=" + orderMarking);

        OutputStream out = socket.getOutputStream();
        out.write(buildReply(deviceName, userMarking, orderMarking));
        out.flush();
    }

    // Field order and widths as TCPSetupTask reads them.
    private byte[] buildReply(String deviceName, String userMarking, String orderMarking) {
        byte[] body = new byte[CONTENT_LENGTH];
        BytesIO io = new BytesIO(body);
        io.put((byte) 5);
        io.put((byte) 12);
        io.put("LOOPBACK", 8);
        io.put((byte) 1);
        io.put((byte) 0);
        io.put("STUBFW", 8);
        io.put((byte) 2);
        io.put((byte) 3);
        io.put(MAC);
        io.put(DEVICE_ID);
        io.put(deviceName, 32);
        io.put(1);
        io.put("2026W50", 8);
        io.put(new byte[32]);
        io.put(new byte[8]);
        io.put("SC-T1", 8);
        io.put("00000001", 8);
        io.put("stand-in", 16);
        io.put((short) served);
        io.put((short) served);
        io.put(userMarking, 64);
        io.put(orderMarking, 64);
        byte[] head = ProtocolFactory.buildHeader(CONTENT_LENGTH, 0x00A3, 0, 0, ProtocolFactory.RESPONSE_TYPE, 0, 0,
                MAC, null);
        return ProtocolFactory.buildDatagram(head, body, null);
    }
}
