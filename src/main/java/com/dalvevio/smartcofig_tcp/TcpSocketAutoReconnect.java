/*
 * Keeps one TCPSocketFactory connection alive and sends queued packets on a separate thread.
 * setAddress must be called before run, which connects, retries every second on failure, and
 * starts a writer thread. run then blocks in read until the connection ends, resets it, and
 * connects again while isConnect holds. write only queues packets, and the writer drains the
 * shared datas vector, spacing sends about 200 ms apart. disconnect clears isConnect and the queue
 * and wakes a pending retry so run ends.
 */
package com.dalvevio.smartcofig_tcp;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public class TcpSocketAutoReconnect implements Runnable {

    public static final String TAG = TcpSocketAutoReconnect.class.getSimpleName();
    private TCPSocketFactory mSocket;
    private Context context;
    private boolean isConnect = false;
    private boolean isWrite = false;
    private Vector<byte[]> datas = new Vector<byte[]>();
    private Object lock = new Object();
    private WriteRunnable writeRunnable;

    private static final int THREADTIME = 200;

    private String ip = null;
    private int port = -1;
    TCPSocketCallback tcpSocketCallback;

    public TcpSocketAutoReconnect(TCPSocketCallback callback, Context context) {

        this.tcpSocketCallback = callback;
        mSocket = new TCPSocketFactory(callback, context);
        this.context = context;
        writeRunnable = new WriteRunnable();

    }

    public TcpSocketAutoReconnect(TCPSocketCallback callback, Context context,
                                  int type) {
        mSocket = new TCPSocketFactory(callback, context, type);
        this.context = context;
        writeRunnable = new WriteRunnable();
    }

    @Override
    public void run() {
        if (ip == null || port == -1) {
            return;
        }

        isConnect = true;

        while (isConnect) {

            synchronized (lock) {
                try {
                    mSocket.connect(ip, port);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        Log.e(TAG, "TCP auto connect fail,retry after 1 second ");
                        resetConnect();
                        // Waits on lock so disconnect's notify can cut the one-second pause short;
                        // resetConnect first clears any half-open socket.
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            }

            // A new writer thread starts for each connection, since resetConnect's stop ended the
            // previous one; packets queued in the meantime stay in datas for it.
            isWrite = true;
            new Thread(writeRunnable).start();
            try {
                mSocket.read();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Whether read ended normally or threw, the writer is stopped and the socket
                // closed before the next connect attempt.
                resetConnect();
            }

        }

    }

    public void disconnect() {
        synchronized (lock) {
            isConnect = false;
            lock.notify();
            datas.clear();
            resetConnect();
        }
    }

    public void resetConnect() {
        writeRunnable.stop();
        mSocket.disconnect();
    }

    public void write(byte[] bs) {
        writeRunnable.write(bs);
    }

    public boolean getconnect() {
        return isConnect;
    }

    public void setAddress(String host, int port) {
        this.ip = host;
        this.port = port;
    }

    /**
     * Time of the last send; starting at 200 makes the first send skip the wait.
     */
    private long time = THREADTIME;

    private boolean writes(byte[] bs) {
        try {
            // E.g. last send at 1000 ms, now 1100: 100 < 250, so sleep 200 before sending. This
            // runs while the writer holds wlock, so callers of write block during the sleep.
            if (System.currentTimeMillis() - time < THREADTIME + 50) {
                Thread.sleep(THREADTIME);
                mSocket.write(bs);
            } else {
                mSocket.write(bs);
            }
            time = System.currentTimeMillis();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // A failed send tears the connection down, which also ends the read in run and leads
            // to a reconnect while isConnect holds.
            resetConnect();
            return false;

        }
    }

    private class WriteRunnable implements Runnable {

        private Object wlock = new Object();

        @Override
        public void run() {
            while (isWrite) {
                synchronized (wlock) {
                    // Sleeps only while running with an empty queue; write and stop both notify
                    // wlock.
                    if (isWrite && datas.size() <= 0) {
                        try {
                            wlock.wait();
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }

                    while (datas.size() > 0) {
                        try {
                            byte[] bs = datas.remove(0);
                            // Once stopped, the remaining queued packets are still removed but not
                            // sent, so they are lost.
                            if (isWrite) {
                                writes(bs);
                            } else {
                                wlock.notify();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("error", "TCP auto 发送线程异常");
                        }

                    }

                }
            }
            Log.e(TAG, "TCP auto 发送线程结束 thread_id=" + Thread.currentThread().getId());
        }

        public void write(byte[] bs) {
            synchronized (wlock) {
                datas.add(bs);
                wlock.notify();
            }
        }

        public void stop() {
            synchronized (wlock) {
                isWrite = false;
                wlock.notify();
            }
        }

    }

}
