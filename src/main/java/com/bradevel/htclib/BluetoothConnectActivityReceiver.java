package com.bradevel.htclib;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Notes the MAC of each device whose link closed (ACTION_ACL_DISCONNECTED, declared in the manifest) until its link
 * is up again (ACTION_ACL_CONNECTED). BlueLib2 refuses "MAC:" commands that name a noted reader.
 */
public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
    public static final Collection<String> noteMacLists = new CopyOnWriteArraySet<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && device != null) {
            noteMacLists.add(device.getAddress());
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) && device != null) {
            noteMacLists.remove(device.getAddress());
        }
    }
}
