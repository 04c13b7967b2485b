/*
 * Static checks. Readable accepts a mounted or read-only external storage, while available needs a
 * writable mount. The network check scans the device's interfaces for any that is up and not
 * loopback.
 */
package com.SoldeDex.andapps16;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Checks of the external storage, where downloads live, and of the network.
 */
public class StorageChecker {

    public static boolean isExternalStorageReadable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Downloads can be saved: the external storage is mounted writable. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            // getNetworkInterfaces can return null when none are found, which Collections.list
            // would reject. The catch turns that, and a SocketException, into false.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Up only means the interface is active, not that any server can be reached
                // through it.
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            return false;
        }
        return false;
    }
}
