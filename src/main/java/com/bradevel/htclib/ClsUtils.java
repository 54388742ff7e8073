package com.bradevel.htclib;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Pairing calls on a BluetoothDevice, reached by reflection through the class the caller passes.
 */
public class ClsUtils {

    /** Sets the PIN the next pairing with the device answers with. */
    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
        Method setPin = btClass.getMethod("setPin", byte[].class);
        return (Boolean) setPin.invoke(btDevice, new Object[]{pin.getBytes(StandardCharsets.UTF_8)});
    }

    /** Starts bonding with the device; false when it cannot start. */
    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBond = btClass.getMethod("createBond");
        return (Boolean) createBond.invoke(btDevice);
    }
}
