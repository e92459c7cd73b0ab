/*
 * Configures one device over TCP: a socket object, run on its own thread, connects to the device's
 * IP on port 17744, sends a setup command built from the device's uid, markings and name, and
 * parses the reply into the same device object. executeForResult blocks the caller until a reply
 * arrives, interrupt() is called, or the timeout passes. All three paths set the shared
 * mIsInterrupt flag through __interrupt, which sets it under the object lock. Each instance may be
 * executed only once.
 */
package com.dalvevio.smartcofig_tcp.task;

import android.content.Context;
import android.util.Log;

import com.dalvevio.smartcofig_tcp.ProtocolConstants;
import com.dalvevio.smartcofig_tcp.TCPSocketCallback;
import com.dalvevio.smartcofig_tcp.TcpSocketAutoReconnect;
import com.dalvevio.smartcofig_tcp.ThreadUtil;
import com.dalvevio.smartcofig_tcp.model.EGetDevice;
import com.dalvevio.smartcofig_tcp.protocol.ByteUtils;
import com.dalvevio.smartcofig_tcp.protocol.BytesIO;
import com.dalvevio.smartcofig_tcp.protocol.ProtocolFactory;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class TCPSetupTask implements ITcpSetupTask {
    public static final String TAG = TCPSetupTask.class.getSimpleName();
    //定义一个是否成功的立即可见的变量
    private volatile boolean mIsSuc = false;
    // the task is interrupt or not
    private volatile boolean mIsInterrupt = false;
    //task is executed or not
    private volatile boolean mIsExecuted = false;
    //是否取消
    private AtomicBoolean mIsCancelled;
    //配网超时时间，默认40秒
    private int executeTime = 40 * 1000;
    /**
     * The caller's device object, which the reply parser fills in place; if no reply is parsed, it
     * is returned with its fields unchanged.
     */
    EGetDevice mDevice;
    TcpSocketAutoReconnect mTcpSocketAutoReconnect;
    Thread executeThread;
    //等待结果的线程
    private volatile Thread waitThread;

    /**
     * Constructor of TCPSetupTask
     *
     * @param mDevice  the device to configure
     * @param mContext the Context of the Application
     */
    public TCPSetupTask(EGetDevice mDevice, Context mContext) {
        this.mDevice = mDevice;
        mIsCancelled = new AtomicBoolean(false);
        // The callback is an inner class, so it reaches this task's flags, device and socket
        // directly.
        mTcpSocketAutoReconnect = new TcpSocketAutoReconnect(new ConfigTcpCallback(mDevice), mContext, 1);
        // The port is fixed; only the IP comes from the device.
        mTcpSocketAutoReconnect.setAddress(mDevice.getIp(), 17744);

    }


    /**
     * 设置断开标志为true，并interrupt线程
     */
    private synchronized void __interrupt() {

        // The reply callback, interrupt() and the end of executeForResult may all call this; the
        // guard makes later calls do nothing, so the waiting thread is interrupted at most once.
        if (!mIsInterrupt) {
            mIsInterrupt = true;
            if (waitThread != null) {
                waitThread.interrupt();
            }

        }
    }

    @Override
    public void interrupt() {
        // Only this method sets the cancelled flag; a reply or a timeout sets mIsInterrupt but
        // never this.
        mIsCancelled.set(true);
        if (mTcpSocketAutoReconnect != null) {
            // Asks the socket to disconnect before the waiting thread is woken.
            mTcpSocketAutoReconnect.disconnect();
        }
        __interrupt();

    }


    @Override
    public EGetDevice executeForResult() throws RuntimeException {
        // The call blocks for up to executeTime, so it must not run on the main thread.
        ThreadUtil.assertBackgroundThread();
        // !!!NOTE: the esptouch task could be executed only once

        __checkTaskValid();
        executeThread = new Thread(mTcpSocketAutoReconnect);
        // Recorded before the socket thread starts, so a reply that arrives at once can already
        // interrupt this thread.
        waitThread = Thread.currentThread();
        executeThread.start();
        // Polls once a second and swallows interrupts during sleep. The wait ends when the
        // mIsInterrupt flag is set, by interrupt() or by a received reply, or after executeTime.
        long deadline = System.currentTimeMillis() + executeTime;
        while (!mIsInterrupt && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(1 * 1000);
                Log.i(TAG, "mIsInterrupt=" + mIsInterrupt);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        if (!mIsInterrupt) {
            // No reply in time: stop the socket thread's connect and retry loop.
            mTcpSocketAutoReconnect.disconnect();
        }
        // Sets the flag after a timeout; after a reply or interrupt() the guard makes this do
        // nothing.
        __interrupt();
        // Clears the wake-up interrupt, so none is left on the caller's thread.
        Thread.interrupted();

        return mDevice;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled.get();
    }


    /**
     * check the esptouch task is valid
     */
    private void __checkTaskValid() {
        // !!!NOTE: the esptouch task could be executed only once
        if (mIsExecuted) {
            throw new IllegalStateException(
                    "the Esptouch task could be executed only once");
        }
        // Set only after the check passes, so a second call throws before another socket thread is
        // started.
        mIsExecuted = true;
    }


    /**
     * Socket events for this run; only connect and receive act, so a disconnect or timeout never
     * ends the wait early.
     */
    class ConfigTcpCallback implements TCPSocketCallback {
        EGetDevice device;
        int uid;
        String userMarking;
        String orderMarking;
        String deviceName;

        public ConfigTcpCallback(EGetDevice device) {
            this.device = device;
            // The request fields are copied once here, so later changes to the device, including
            // those from the reply parser, do not alter the command built in tcp_connected.
            this.uid = device.getUid();
            this.userMarking = device.getUserMarking();
            this.orderMarking = device.getOrderMarking();
            this.deviceName = device.getDeviceName();
        }

        @Override
        public void tcp_connected() {
            Log.e("ConfigTcpCallback", "tcp_connected");
            // Sends the setup request as soon as the link is up; the device's answer comes back
            // through tcp_receive.
            byte[] cmd = ProtocolFactory.buildOx00A3(uid, userMarking, orderMarking, deviceName);
            mTcpSocketAutoReconnect.write(cmd);

        }

        @Override
        public void tcp_disconnect() {
        }

        @Override
        public void tcp_timeout() {
        }

        @Override
        public void tcp_receive(byte[] buffer) {
            Log.e("ConfigTcpCallback", "receiver from device--" + ByteUtils.get16FromBytes(buffer));
            // Parses into the shared device before waking the waiter, so executeForResult returns
            // the filled fields.
            mDevice = dealSendDataSuccess(device, buffer);
            mIsSuc = true;
            __interrupt();
            if (mTcpSocketAutoReconnect != null) {
                mTcpSocketAutoReconnect.disconnect();
            }

        }
    }

    //处理解析数据
    private EGetDevice dealSendDataSuccess(EGetDevice result, byte[] data) {
        BytesIO in = new BytesIO(data);
        // Skips the protocol header; each read below advances the same stream, so adding, removing
        // or resizing one field shifts all later fields.
        in.getBytes(ProtocolConstants.headerLength);
        int type1 = in.get() & 0xFF;
        int type2 = in.get() & 0xFF;
        // Each type byte is written in decimal and padded to two digits: bytes 0x01 and 0x0A give
        // "01" + "10" = "0110"; a byte of 200 stays three digits.
        result.setDeviceType(concat(type1 + "") + concat(type2 + ""));
        result.setCompanyCode(in.getString(8));
        int protocolVersion1 = in.get() & 0xFF;
        int protocolVersion2 = in.get() & 0xFF;
        // For example, bytes 2 and 5 give "2.5".
        result.setProtocolVersion(protocolVersion1 + "." + protocolVersion2);
        result.setFirmwareMarking(in.getString(8));
        int firmwareVersion1 = in.get() & 0xFF;
        int firmwareVersion2 = in.get() & 0xFF;
        result.setFirmwareVersion(firmwareVersion1 + "." + firmwareVersion2);
        result.setDmac(in.getMacString().toUpperCase());
        result.setDid(in.getInt());
        result.setDeviceName(in.getString(32));
        result.setConfigFlag(in.getInt());
        result.setProductionBatch(in.getString(8));
        // Skips 32 bytes that are not stored.
        in.getBytes(32);
        result.setDeviceSpecial(in.getBytes(8));
        result.setDeviceModel(in.getString(8));
        result.setCompanySerialNum(in.getString(8));
        result.setCustomModel(in.getString(16));
        result.setUseTimes(in.getShort());
        result.setSuccessTimes(in.getShort());
        result.setUserMarking(in.getString(64));
        result.setOrderMarking(in.getString(64));
        // The bind date is the local clock at parse time, not a value from the reply.
        result.setBindDate(new Date());
        return result;
    }

    private String concat(String str) {
        // Pads a one-digit string with a leading zero, so "7" gives "07"; longer strings are
        // returned unchanged.
        if (str.length() < 2) {
            return 0 + str;
        }
        return str;
    }
}
