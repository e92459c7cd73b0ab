/*
 * Runs one real configuration from the JVM. It fills an EGetDevice from system properties and
 * calls TCPSetupTask.executeForResult on a separate thread, because ThreadUtil refuses the test's
 * main-looper thread. It then prints the returned record.
 */
package com.dalvevio.smartcofig_tcp;

import com.dalvevio.smartcofig_tcp.model.EGetDevice;
import com.dalvevio.smartcofig_tcp.task.TCPSetupTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calling app's part: configures the device named by the system properties ip, uid,
 * userMarking, orderMarking and deviceName, and prints the record it answers. Run it as README
 * says; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureExample {

    @Test
    public void configure() throws Exception {
        EGetDevice device = new EGetDevice();
        device.setIp(System.getProperty("ip"));
        // uid defaults to 0 and a non-numeric value throws NumberFormatException. ip has no
        // default, so a missing property leaves it null.
        device.setUid(Integer.parseInt(System.getProperty("uid", "0")));
        device.setUserMarking(System.getProperty("userMarking", ""));
        device.setOrderMarking(System.getProperty("orderMarking", ""));
        device.setDeviceName(System.getProperty("deviceName", ""));

        TCPSetupTask task = new TCPSetupTask(device, RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda hand back the result, since captured locals must be
        // effectively final. join makes the worker's write visible before the print.
        EGetDevice[] result = new EGetDevice[1];
        Thread worker = new Thread(() -> result[0] = task.executeForResult());
        worker.start();
        worker.join();
        System.out.println(result[0]);
    }
}
