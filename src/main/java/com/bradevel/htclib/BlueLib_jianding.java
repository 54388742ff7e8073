/*
 * Drives a Bluetooth Low Energy GATT link to one device through static fields shared by every
 * call. initBle must run first to store the context and adapter. Connect clears existing bonds,
 * bonds the target, opens GATT with GattCallback and waits for the callback to report a state and
 * store the write characteristic. Transmit and AsynTramit write a request in chunks of up to 20
 * bytes. Notifications are reassembled by the callback into result, which Transmit or
 * AsynGetResult poll for.
 */
package com.bradevel.htclib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BlueLib_jianding {
    /**
     * Set through setBleDisCallBack; nothing in this class calls it.
     */
    public static  bleclose discallback;
    private static final String TAG = "BlueLibs";
    private static BluetoothAdapter mBluetoothAdapter;
    private static Context mContext;
    private static BluetoothGatt mGatt;
    private static BluetoothGattCharacteristic mCharacteristic;

    /**
     * Holds the latest complete reply, set by GattCallback once a whole frame has arrived.
     * Transmit and AsynTramit clear it before writing, so polling only sees a reply that came
     * after the latest request.
     */
    private static byte[] result = null;

    public static void setBleDisCallBack(bleclose discallback1){

        discallback=discallback1;
    }

    /**
     * The stored context is needed later by connectGatt, the disconnect broadcast and
     * isSupportBle. Enabling the adapter is only requested here, not awaited.
     */
    public static void initBle(Context context) {
        mContext = context;
        BluetoothManager manager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Count of reply bytes received so far, shared between the sending thread and GattCallback.
     * Zero tells the callback that the next notification starts a new frame.
     */
    private static int tag;
    static byte[] all;

    static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Returns the whole reassembled frame, its 3-byte header included. It returns null if not
     * connected, if data is null, or if no complete reply arrives within about 4 s (40 polls of
     * 100 ms).
     */
    public static byte[] Transmit(byte[] data) {
            L.e("Transmit=="+Util.byteToHexString(data));
        if (mGatt != null && mCharacteristic != null && data != null) {
            result = null;
            // write in chunks of at most 20 bytes
            if (data.length > 20) {
                // For 45 bytes, i is 2 and j is 5, so chunks cover offsets 0–19 and 20–39, then a
                // 5-byte tail from 40.
                int i = data.length / 20;
                int j = data.length % 20;
                byte[] temp = new byte[20];
                for (int a = 0; a < i; a++) {
                    System.arraycopy(data, a * 20, temp, 0, 20);
                    mCharacteristic.setValue(temp);
                    boolean b = mGatt.writeCharacteristic(mCharacteristic);
                    // A failed chunk write is retried once after 150 ms, and each chunk is
                    // followed by a 10 ms pause.
                    if (b == false) {
                        SystemClock.sleep(150);
                        b = mGatt.writeCharacteristic(mCharacteristic);
                    }
                    SystemClock.sleep(10);
                }
                if (j != 0) {
                    byte[] temp1 = new byte[j];
                    System.arraycopy(data, i * 20, temp1, 0, j);
                    mCharacteristic.setValue(temp1);
                    mGatt.writeCharacteristic(mCharacteristic);
                }
            } else {
                mCharacteristic.setValue(data);
                mGatt.writeCharacteristic(mCharacteristic);
            }

            tag = 0;
            for (int x = 0; x < 40; x++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    break;
                }
            }

            // For one fixed request, a missing reply also tears the link down.
            if (("0000058050000000".equals(Util.byteToHexString(data)))
                    && result == null) {
                DisConnect();
            }
            if (result != null)
                return result;

            return null;
        }
        return null;
    }

    public static int getErrorCode()
    {
        return -1;
    }


    private static int mStatus;

    private static boolean isBond = false;

    /**
     * Does nothing and always returns 0.
     */
    public static int Connect1(String mac)
    {
       return 0;
    }

    /**
     * Returns 0 once the callback has reported a connected state, and -1 if bonding fails, the
     * bond never forms, or the wait is interrupted. Otherwise it returns mStatus as the callback
     * left it, or -1 if no state was reported within about 3 s.
     */
    public static int Connect(String mac)
    {
        if (mCharacteristic != null) {
            mCharacteristic = null;
        }
        isBond=false;
        mStatus = -1;
        BluetoothAdapter badapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dev = badapter.getRemoteDevice(mac);

        if (dev == null) {
            // 判断蓝牙是否可用
            return -1;
        }
        // 解除之前可能有未取消的绑定
        Set<BluetoothDevice> bondedDevices = badapter.getBondedDevices();
        // Tries to remove the bond of every bonded device, not only the target, through the hidden
        // removeBond method found by reflection. A failure on one device is printed and the loop
        // goes on.
        for (BluetoothDevice device : bondedDevices) {
            try {
                Method removeBond = BluetoothDevice.class
                        .getMethod("removeBond");
                removeBond.invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        SystemClock.sleep(500);
        // A refused bond request is retried once after another 500 ms.
        if (!dev.createBond()) {
            SystemClock.sleep(500);
            if (!dev.createBond()) {
                return -1;
            }
        }

        // Waits up to 200 polls of 100 ms, about 20 s, for the bond to form.
        for (int i = 0; i < 200; i++) {
            SystemClock.sleep(100);
            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                isBond = true;
                break;
            }
        }

        if (!isBond) {
            return -1;
        }
        // 连接设备前先关闭原连接
        if (mGatt != null) {
            mGatt.close();
            mGatt.disconnect();
            mGatt = null;
        }
        // 连接设备
        if (mGatt == null)
            mGatt = dev.connectGatt(mContext, false, new GattCallback());
        // 连接
        mGatt.connect();

        // Leaves early only once the callback has set both a state and the write characteristic;
        // otherwise it waits about 3 s.
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                return -1;
            }
            if (mStatus != -1 && mCharacteristic != null)
                break;
        }
        // The extra 500 ms pause comes before reporting success.
        if (mStatus == BluetoothProfile.STATE_CONNECTED) {
            mStatus = 0;
            SystemClock.sleep(500);
            return 0;
        } else {
            return mStatus;
        }

    }

    /**
     * Uses the same chunking as Transmit but does not wait for a reply. It always returns 0, even
     * when nothing could be written.
     */
    public static int AsynTramit(byte[] data) {
        if (mGatt != null && mCharacteristic != null && data != null) {
            result = null;
            tag = 0;
            if (data.length > 20) {
                int i = data.length / 20;
                int j = data.length % 20;
                byte[] temp = new byte[20];
                for (int a = 0; a < i; a++) {
                    System.arraycopy(data, a * 20, temp, 0, 20);
                    mCharacteristic.setValue(temp);
                    boolean b = mGatt.writeCharacteristic(mCharacteristic);
                    SystemClock.sleep(10);
                    if (b == false) {
                        mGatt.writeCharacteristic(mCharacteristic);
                    }
                }

                if (j != 0) {
                    byte[] temp1 = new byte[j];
                    System.arraycopy(data, i * 20, temp1, 0, j);
                    mCharacteristic.setValue(temp1);
                    mGatt.writeCharacteristic(mCharacteristic);
                }
            } else {
                mCharacteristic.setValue(data);
                mGatt.writeCharacteristic(mCharacteristic);
            }
        }
        return 0;
    }

    /**
     * Polls up to 30 times at 100 ms. It does not clear result, so a second call returns the same
     * array until a new request is sent.
     */
    public static byte[] AsynGetResult() {
        for (int x = 0; x < 30; x++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (result != null) {
                break;
            }
        }
        if (result != null)
            return result;
        return null;
    }

    /**
     * Drops the write characteristic and releases the GATT connection. Returns 0, or -1 only if
     * one of these calls throws.
     */
    public static int DisConnect() {

        try {

            if(mCharacteristic!=null){
            mCharacteristic = null;
            }

            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public interface  bleclose{
        public void bleDisconned();
    }

    /**
     * Relies on mContext, so initBle must have run first.
     */
    public static boolean isSupportBle() {
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * The all and length fields of this instance hold the frame being assembled across
     * notifications. The progress counter is the static tag, which the senders reset.
     */
    static class GattCallback extends BluetoothGattCallback {

        byte[] all;
        int length;
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Service discovery starts only after a connected state. The mStatus written here is
            // what Connect polls.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                mStatus = newState;
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                mStatus = newState;
                Log.e(TAG, "连接失败");
                if (mContext == null) {
                    return;
                }
                // A lost connection is announced as an ordered ACL_DISCONNECTED broadcast from the
                // stored context.
                Intent intent = new Intent();// 创建Intent对象
                intent.setAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                mContext.sendOrderedBroadcast(intent, null);// 发送广播

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // 遍历服务列表
            List<BluetoothGattService> services = gatt.getServices();
            // Notifications are enabled for both matching characteristics, but only the first one
            // is stored as the write target.
            for (BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> characteristics = service
                        .getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if (characteristic
                            .getUuid()
                            .toString()
                            .equals("0783b03e-8535-b5a0-7140-a304d2495cba")) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        mCharacteristic = characteristic;
                    }
                    if (characteristic
                            .getUuid()
                            .toString()
                            .equals("0783b03e-8535-b5a0-7140-a304d2495cb8")) {
                        gatt.setCharacteristicNotification(characteristic, true);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // 特征值改变的回调
            byte[] value = characteristic.getValue();
            if (value == null) {
                return;
            }

            // first packet: total length is the 3-byte header plus the payload length it carries
            if (tag == 0) {
                // A first packet too short to hold the header is ignored, and tag stays 0.
                if (value.length < 3) {
                    return;
                }
                // Frame length is the 3 header bytes plus the big-endian length in bytes 1 and 2.
                // For example, 0b 00 0a gives 13.
                length = ((value[1] & 0xff) * 256) + ((value[2] & 0xff)) + 3;
                all = new byte[length];
            }
            // Packets after a frame is complete are dropped until a new request resets tag.
            if (all == null || tag >= length) {
                return;
            }
            // Clamping drops any bytes beyond the declared length. For example, with 13 expected
            // and 10 held, a 20-byte packet adds only 3.
            int count = Math.min(value.length, length - tag);
            System.arraycopy(value, 0, all, tag, count);

            tag += count;

            // result is published only once the whole frame is filled, which is what the polling
            // loops wait for.
            if (length == tag) {
                result = all;
                L.e("onCharacteristicChanged=="+Util.byteToHexString(result));
            }


        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();

        }

    }

    /**
     * Same filter as in BlueLib2: semicolon-separated addresses of bonded devices named "HT…" in
     * any case, or an empty string when none match.
     */
    public static String List() {
        String result = "";
        BluetoothAdapter badapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = badapter.getBondedDevices();
        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
        while (iterator.hasNext()) {
            BluetoothDevice pdevice = iterator.next();
            String tmp = pdevice.getName();
            if (tmp != null && tmp.regionMatches(true, 0, "HT", 0, 2)) {
                if (result.equals("")) {
                    result += pdevice.getAddress();
                } else {
                    result += ";" + pdevice.getAddress();
                }
            }
        }
        return result;
    }


        /**
         * Same steps as the pairing in BlueLib2, but it polls 50 times at 100 ms, about 5 s,
         * before giving up with false.
         */
        public static boolean pair(BluetoothDevice device,String str) throws Exception
        {
            int bondState = device.getBondState();
            if (bondState == BluetoothDevice.BOND_BONDED) {
                return true;
            } else {
                Boolean Rtn = null;
                String pin = str;
                ClsUtils.setPin(device.getClass(), device, pin);
                Rtn = ClsUtils.createBond(device.getClass(), device);
                if (Rtn == false) {
                    throw new Exception("createBond Fail");
                }

                int i;
                for (i = 0; i < 50; i++) {
                    Thread.sleep(100);
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Rtn = true;
                        break;
                    }
                }
                if (i == 50) {
                    Rtn = false;
                }

                return Rtn;
            }
        }

}
