/*
 * Wraps one blocking TCP socket and turns its byte stream into packets for a TCPSocketCallback.
 * connect opens the socket and its data streams and reports the connection. read then blocks on
 * the calling thread and, depending on the type chosen at construction, hands each chunk on raw or
 * through one of two framers. The framers keep leftover bytes in their own fields between calls,
 * so a packet split across reads is joined before delivery. disconnect closes everything and
 * clears the fields, which stops a running read loop.
 */
package com.dalvevio.smartcofig_tcp;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TCPSocketFactory {
    private Context context;

    private Socket mSocket;
    private DataInputStream in;
    private DataOutputStream out;
    public static final String TAG = TCPSocketFactory.class.getSimpleName();


    private TCPSocketCallback callback;


    private byte[] buffer = new byte[1024 * 3];
    private byte[] tmpBuffer;
    private byte[] left = new byte[]{};
    private byte[] left2_0 = new byte[]{};
    private String ip;

    public static final int TCP_RECEIVER_TYPE = 1;
    public static final int TCP_OFFER_2_0_TYPE = 2;
    public static final int TCP_OFFER_3_0_TYPE = 3;

    /**
     * Selects how read hands on data; 0, set by the two-argument constructor, matches none of the
     * types below, so read then passes nothing to the callback.
     */
    private int type = 0;


    public TCPSocketFactory(TCPSocketCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public TCPSocketFactory(TCPSocketCallback callback, Context context,
                            int type) {
        this.callback = callback;
        this.context = context;
        this.type = type;
    }

    public void connect(String ip, int port) throws IOException {

        mSocket = new Socket();

        SocketAddress remoteAddr = new InetSocketAddress(ip, port);
        // Blocks up to 2000 ms; an unreachable host or a timeout throws to the caller before any
        // stream or callback is set up.
        mSocket.connect(remoteAddr, 2000);

        this.ip = ip;
        Log.i(TAG, "begin connect ip=" + ip + ";port=" + port);

        // A stream that fails to open is logged and left null, which makes write and read do
        // nothing; tcp_connected fires only if the socket is still connected afterwards.
        if (isConnected()) {
            try {
                out = new DataOutputStream(mSocket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in = new DataInputStream(mSocket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (isConnected()) {
                callback.tcp_connected();
            }
        }

    }

    public boolean isConnected() {
        if (mSocket == null || mSocket.isClosed()) {
            return false;
        }
        return mSocket.isConnected();
    }

    public void write(byte[] data) throws IOException {
        if (out != null) {
            out.write(data);
            out.flush();

        }
    }

    /**
     * Half-closes input and output before closing the streams and the socket; any error is only
     * logged.
     */
    public void disconnect() {
        try {
            if (mSocket != null) {
                if (mSocket != null && !mSocket.isInputShutdown())
                    mSocket.shutdownInput();
                if (mSocket != null && !mSocket.isOutputShutdown())
                    mSocket.shutdownOutput();
            }
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (mSocket != null && !mSocket.isClosed()) {
                mSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if closing failed or nothing was connected, so every call reports
            // tcp_disconnect; nulling the fields lets read and write see the connection as gone.
            callback.tcp_disconnect();
            out = null;
            in = null;
            mSocket = null;
        }
    }

    /**
     * Loops on the caller's thread until the peer closes (-1), disconnect clears the stream, or a
     * read throws; each chunk is copied to its exact size and delivered on this thread.
     */
    public void read() throws IOException {

        if (in != null) {
            while (true) {
                if (in == null)
                    return;
                int num = in
                        .read(buffer);
                if (num == -1)
                    return;
                tmpBuffer = new byte[num];
                System.arraycopy(buffer, 0, tmpBuffer, 0, num);
                if (type == TCP_RECEIVER_TYPE) {
                    callback.tcp_receive(tmpBuffer);
                } else if (type == TCP_OFFER_2_0_TYPE) {
                    getObjectByBytes2_0(tmpBuffer);
                } else if (type == TCP_OFFER_3_0_TYPE) {
                    getObjectByBytes(tmpBuffer);
                }

                tmpBuffer = null;
            }
        }

    }


    // Splits framed packets off the stream; incomplete data is kept in left for the next call
    public void getObjectByBytes(byte[] buffer) {

        // Leftover bytes come first, then the new chunk, so a frame split across reads is rebuilt
        // in order.
        byte[] _buffer;
        if (left != null && left.length > 0) {
            _buffer = new byte[left.length + buffer.length];
            int index = 0;
            for (; index < left.length; index++)
                _buffer[index] = left[index];
            for (index = 0; index < buffer.length; index++)
                _buffer[index + left.length] = buffer[index];
        } else {
            _buffer = buffer;
        }
        int index = _buffer.length;

        // Under 44 bytes the header and minimum payload are not all present yet, so everything
        // waits for more data.
        if (_buffer.length < ProtocolConstants.bufferMinLength) {
            left = _buffer;

        } else if (_buffer[ProtocolConstants.firstStartFlag] == (byte) 0xfe
                && _buffer[ProtocolConstants.secondStartFlag] == (byte) 0xf0
                && _buffer[ProtocolConstants.firstEndFlag] == (byte) 0xf0
                && _buffer[ProtocolConstants.secondEndFlag] == (byte) 0xfe) {
            // Frame length, little-endian over bytes 2 and 3, counting from the first start flag;
            // e.g. 0x30,0x00 gives 48.
            index = (_buffer[ProtocolConstants.firstLength] & 0xff)
                    + (_buffer[ProtocolConstants.secondLength] & 0xff) * 256;

            if (_buffer.length < ProtocolConstants.bufferMinLength) {
                left = _buffer;
            } else {

                // E.g. 10 leftover bytes plus a 50-byte chunk give 60; a length of 48 delivers
                // bytes 0–47 and keeps 12, and the recursive call then finds 12 < 44 and waits.
                if (index <= _buffer.length) {
                    byte[] firstBuffer = new byte[index];
                    for (int i = 0; i < index; i++) {
                        firstBuffer[i] = _buffer[i];
                    }
                    callback.tcp_receive(firstBuffer);
                    this.left = new byte[_buffer.length - index];
                    if (this.left.length > 0) {
                        for (int i = 0; i < this.left.length; i++) {
                            this.left[i] = _buffer[index + i];
                        }
                        // Recurses with no new data so several frames in one chunk are each
                        // delivered now, not on the next read.
                        getObjectByBytes(new byte[]{});
                    }

                } else {
                    left = _buffer;
                }
            }

        } else {
            // Flags do not match at their fixed offsets, so all buffered bytes are dropped rather
            // than scanned for a later start flag.
            left = new byte[0];
        }

    }

    /**
     * Same joining and splitting as getObjectByBytes, using left2_0: markers 0x5c,0x6c,0x5c,0x6c
     * at offsets 12–15, a little-endian length at bytes 4–5, and delivery only once at least 56
     * bytes are buffered.
     */
    public void getObjectByBytes2_0(byte[] buffer) {

        byte[] _buffer;
        if (left2_0 != null && left2_0.length > 0) {
            _buffer = new byte[left2_0.length + buffer.length];
            int index = 0;
            for (; index < left2_0.length; index++)
                _buffer[index] = left2_0[index];
            for (index = 0; index < buffer.length; index++)
                _buffer[index + left2_0.length] = buffer[index];
        } else {
            _buffer = buffer;
        }
        int index = _buffer.length;
        if (_buffer.length < 16) {
            left2_0 = _buffer;

        } else if (_buffer[12] == (byte) 0x5c
                && _buffer[13] == (byte) 0x6c
                && _buffer[14] == (byte) 0x5c
                && _buffer[15] == (byte) 0x6c) {
            index = (_buffer[4] & 0xff)
                    + (_buffer[5] & 0xff) * 256;

            if (_buffer.length < 56) {
                left2_0 = _buffer;
            } else {
                if (index <= _buffer.length) {
                    byte[] firstBuffer = new byte[index];
                    for (int i = 0; i < index; i++) {
                        firstBuffer[i] = _buffer[i];
                    }
                    callback.tcp_receive(firstBuffer);
                    this.left2_0 = new byte[_buffer.length - index];
                    if (this.left2_0.length > 0) {
                        for (int i = 0; i < this.left2_0.length; i++) {
                            this.left2_0[i] = _buffer[index + i];
                        }
                        getObjectByBytes2_0(new byte[]{});
                    }
                } else {
                    left2_0 = _buffer;
                }
            }

        } else {
            // No marker at offsets 12–15, so the buffered bytes are discarded.
            left2_0 = new byte[0];
        }

    }

}
