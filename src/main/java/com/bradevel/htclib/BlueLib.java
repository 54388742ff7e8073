/*
 * Runs the same static BLE link as BleBlueLib, but it accepts two pairs of write/read
 * characteristic UUIDs, the first pair replaceable through setUuid. Connect clears the previous
 * characteristic and GATT, opens a new connection and waits until a state and a write
 * characteristic have both arrived. A disconnect sets mStatus to -2 and notifies an optional
 * bleclose listener. Transmit splits commands into 20-byte writes, retrying a rejected chunk once,
 * then polls result, which onCharacteristicChanged builds from notifications using the length in
 * bytes 1-2. All state is shared statically, so initBle, Connect, sends and DisConnect run in that
 * order.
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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.Set;

public class BlueLib {


    /**
     * The NEW pair is fixed. The OLD pair can be replaced by setUuid and must be lower-case to
     * match UUID.toString in onServicesDiscovered.
     */
    private static String NEWWRITEUUID =  "49535343-8841-43f4-a8d4-ecbe34729bb3" ;
    private static String  OLDWRITEUUID =  "0783b03e-8535-b5a0-7140-a304d2495cba" ;
    private static String  OLDREADUUID = "0783b03e-8535-b5a0-7140-a304d2495cb8";
    private static final String NEWREADUUID = "49535343-1e4d-4bd9-ba61-23c647249616";

    private static final String TAG = "BlueLibs";
    private static Context mContext;
    private static BluetoothAdapter mBluetoothAdapter;
    private static byte[] result;
    private static int tag;
    private static int mStatus;
    /**
     * Listener for disconnections, called by GattCallback; it stays null unless setBleDisCallBack
     * is called.
     */
    public static bleclose discallback;

    public static void setBleDisCallBack(bleclose disCallBack){
        discallback=disCallBack;
    }

    /**
     * 写通道
     */
    private static BluetoothGattCharacteristic mCharacteristic;
    /**
     * Connect and DisConnect set this to null after closing it, so later sends return null until a
     * new link is opened.
     */
    private static BluetoothGatt mGatt;

    /***
     * 设置旧模块的写/读特征UUID
     * @param oldwriteuuid  旧的写特征uuid
     * @param oldreaduuid 旧的读特征uuid
     */

    public static void setUuid(String oldwriteuuid, String oldreaduuid){

        // The new values are read only during service discovery, so call this before Connect.
        OLDWRITEUUID= oldwriteuuid;
        OLDREADUUID= oldreaduuid;

    }

    /**
     * 初始化BLE，并开启蓝牙适配器
     *
     * @param context 应用程序上下文
     */
    public static void initBle(Context context) {
        mContext = context;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * 发送数据并返回结果
     *
     * @param cmd 要写入的数据
     * @return 应答，超时返回null
     */
    public static byte[] Transmit(byte[] cmd) {
        // The length header is read only when cmd has at least 3 bytes, so shorter commands are
        // logged without it.
        if (cmd != null) {
            if (cmd.length > 2)
                L.e("发送指令长度===" + ((cmd[1] & 0x00FF) * 256 + (cmd[2] & 0x00FF)) + "---cmd--" + cmd.length);
            L.e(Arrays.toString(cmd));
            L.e("Transmit==" + Util.byteToHexString(cmd));
        }
        // Returns null when there is no GATT, when discovery has not yet found a write
        // characteristic, or when cmd is null.
        if (mGatt == null || mCharacteristic == null || cmd == null)
            return null;
        result = null;
        // result and tag are reset before writing, so a reply arriving while chunks are still
        // going out is counted from its first byte.
        tag = 0;
        if (cmd.length > 20) {
            // 按20字节分包写入，写入失败时重试一次
            int arynumber = cmd.length / 20;
            int lastnumber = cmd.length % 20;
            byte[] ary = new byte[20];
            for (int i = 0; i < arynumber; i++) {
                System.arraycopy(cmd, i * 20, ary, 0, 20);

                mCharacteristic.setValue(ary);

                boolean w = mGatt.writeCharacteristic(mCharacteristic);
                L.e("发送数据======" + w + Util.byteToHexString(ary));
                // A rejected chunk is retried once after 50 ms. The retry's outcome is logged
                // but not checked.
                if (!w) {
                    SystemClock.sleep(50);
                    w = mGatt.writeCharacteristic(mCharacteristic);
                    L.e("重新发送数据======" + w + Util.byteToHexString(ary));
                }
                // Each full chunk is followed by a 20 ms pause, twice the 10 ms used in
                // AsynTramit.
                SystemClock.sleep(20);

            }
            if (lastnumber != 0) {
                byte[] lastary = new byte[lastnumber];
                System.arraycopy(cmd, arynumber * 20, lastary, 0, lastnumber);
                mCharacteristic.setValue(lastary);
                boolean b = mGatt.writeCharacteristic(mCharacteristic);
                L.e("发送数据最后一包======" + b + Util.byteToHexString(lastary));
            }
        } else {
            mCharacteristic.setValue(cmd);
            L.e("发送数据======" + mGatt.writeCharacteristic(mCharacteristic));


        }


        // Waits up to 40 × 100 ms = 4 s for the callback to publish result.
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (result != null) {
                break;
            }
        }

        if ("0000058050000000".equals(Util.byteToHexString(cmd))) {

        }

        if (result != null) {
            return result;
        }

        return null;

    }


    /**
     * 强制连接蓝牙设备
     *
     * @param address 蓝牙设备mac地址
     * @return 0 成功，-1 超时或中断，-2 连接断开，-3 无设备
     */
    public static int Connect(String address) {
        L.e("mac===" + address);

        // Clears the previous write characteristic so the wait below ends only after this
        // connection's discovery sets a new one.
        if (mCharacteristic != null) {
            mCharacteristic = null;
        }

        // -1 stands for "no callback yet"; GattCallback replaces it with STATE_CONNECTED or -2.
        mStatus = -1;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mDevice == null) {
            return -3;
        }

        // The old GATT is closed and dropped before a new one is opened, so only one link at a
        // time feeds the shared static state.
        if (mGatt != null) {
            mGatt.close();
            mGatt.disconnect();
            mGatt = null;
        }

        if (mGatt == null) {
            mGatt = mDevice.connectGatt(mContext, false, new GattCallback());
        }
        mGatt.connect();
        // Waits up to 70 × 100 ms = 7 s. A disconnect sets mStatus to -2, but while
        // mCharacteristic is still null the loop keeps waiting until time runs out.
        for (int i = 0; i < 70; i++) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                return -1;

            }
            if (mStatus != -1&&mCharacteristic!=null) {

                break;
            }
        }

        // Returns 0 after a further 500 ms pause whenever the state is connected, including when
        // the time ran out before a characteristic was found.
        if (mStatus == BluetoothProfile.STATE_CONNECTED) {
            mStatus = 0;
            SystemClock.sleep(500);
            return 0;
        }

        // Otherwise returns -1 when no callback came in time, or -2 after a disconnect; an
        // interrupted sleep returned -1 earlier.
        return mStatus;
    }

    /**
     * 发送但不等待应答
     *
     * @param cmd 要写入的数据
     * @return 始终返回0
     */
    public static int AsynTramit(byte[] cmd) {

        // Returns 0 in every case. A rejected chunk is written once more right after the 10 ms
        // pause, and the result of that second write is not kept.
        if (mGatt == null || mCharacteristic == null || cmd == null)
            return 0;
        // Clears any earlier reply and frame count so AsynGetResult waits for the reply to this
        // command.
        result = null;
        tag = 0;
        if (cmd.length > 20) {
            int arynumber = cmd.length / 20;
            int lastnumber = cmd.length % 20;
            byte[] ary = new byte[20];
            for (int i = 0; i < arynumber; i++) {
                System.arraycopy(cmd, i * 20, ary, 0, 20);
                mCharacteristic.setValue(ary);
                boolean b = mGatt.writeCharacteristic(mCharacteristic);
                SystemClock.sleep(10);
                if (!b) {

                    mGatt.writeCharacteristic(mCharacteristic);
                }
            }
            if (lastnumber != 0) {
                byte[] lastary = new byte[lastnumber];
                System.arraycopy(cmd, arynumber * 20, lastary, 0, lastnumber);
                mCharacteristic.setValue(lastary);
                mGatt.writeCharacteristic(mCharacteristic);
            }
            return 0;
        } else {
            mCharacteristic.setValue(cmd);
            mGatt.writeCharacteristic(mCharacteristic);
            return 0;
        }
    }

    /**
     * 等待应答
     *
     * @return 应答，超时返回null
     */
    public static byte[] AsynGetResult() {

        // Does not clear result, so it relies on AsynTramit having done so; it waits up to 3 s.
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (result != null) {
                break;
            }
        }
        if (result != null) {
            return result;
        }

        return null;
    }

    /**
     * 断开连接
     */
    public static int DisConnect() {
        try {
            // Dropping the characteristic and the closed GATT makes later sends return early until
            // Connect runs again.
            if (mCharacteristic != null) {
                mCharacteristic = null;
            }

            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
        } catch (Exception e) {
            return -1;
        }

        return 0;
    }

    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * 蓝牙连接监听
     */
    static class GattCallback extends BluetoothGattCallback {

        /**
         * A connection stores STATE_CONNECTED and starts discovery. A disconnect stores -2, which
         * Connect returns as is, and passes code 100 to discallback only when initBle has set a
         * context.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);


            Log.e(TAG, "---------------" + newState + "address==" + gatt.getDevice().getName());

            if (newState == BluetoothProfile.STATE_CONNECTED) { // 连接成功
                mStatus = newState;
                gatt.discoverServices(); // 查找服务
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 连接失败或断开连接
                mStatus = -2;
                Log.e(TAG, "连接失败");
                if (mContext == null)
                    return;
                L.e("断开连接--------------");
                if (discallback != null) {
                    discallback.onResult(100, "连接断开");
                }
            }
        }

        /**
         * Only logs the written value; the senders pace their chunks with sleeps, not with this
         * completion.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {

            characteristic.getValue();
            L.e("onCharacteristicWrite=value=" + Util.byteToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            L.e("onCharacteristicRead=value=" + Util.byteToHexString(characteristic.getValue()));
        }

        /*
         * 找到服务后回调的方法
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // gatt这里可取BluetoothGattService

            for (BluetoothGattService bts : gatt.getServices()) {
                // Any of the four UUIDs may match. If a device exposes both write characteristics,
                // the one met last becomes mCharacteristic. Notification is enabled on the write
                // and read characteristics alike, so replies can come from either.
                for (BluetoothGattCharacteristic characteristic : bts
                        .getCharacteristics()) {
                    L.e("服务-------------------" + characteristic.getUuid().toString());

                    if (characteristic.getUuid().toString().equals(OLDWRITEUUID)) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        L.e("发现到写服务-------------------");
                        mCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals(OLDREADUUID)) {
                        // 打开notify
                        boolean a = gatt.setCharacteristicNotification(characteristic, true);

                        L.e("发现到读服务-------------------" + a);
                    }


                    if (characteristic.getUuid().toString().equals(NEWWRITEUUID)) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        L.e("发现到写服务-------------------");
                        mCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals(NEWREADUUID)) {
                        boolean a = gatt.setCharacteristicNotification(characteristic, true);
                        L.e("发现到读服务-------------------" + a);
                    }

                }
            }
        }

        /**
         * Connect creates a new GattCallback each time, so these start as null and 0 for every
         * connection, while tag is static and reset by the senders.
         */
        byte[] all;
        int length;


        /*
         * 接收数据回调，数据可能分包返回
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            byte[] data = characteristic.getValue();
            L.e("蓝牙返回每包的数据---onCharacteristicChanged=value=" + Util.byteToHexString(data));
            L.e("蓝牙返回每包的数据---====onCharacteristicChanged=value=" + Arrays.toString(data));

            // A frame start is recognised only in a packet longer than 3 bytes. With bytes 1-2 of
            // 0x00, 0x11, length is 0 × 256 + 17 + 3 = 20, so the frame fits in a single packet.
            if (tag == 0) {
                if (data.length > 3) {
                    length = (data[1] & 0x00FF) * 256 + (data[2] & 0x00FF);
                    length = 3 + length;
                    all = new byte[length];
                    L.e("蓝牙返回指令头=======" + Arrays.toString(data));
                    L.e("蓝牙返回的指令长度onCharacteristicChanged=-------value[1]=" + data[1] + "value[2]==" + data[2]);
                    L.e("蓝牙返回的指令长度onCharacteristicChanged=-------length------=" + length);
                }
            }

            // arraycopy throws if all was never allocated; the catch then copies all into result.
            try {
                if ((tag + data.length) <= length) {// 超出指令长度的数据不拷贝
                    System.arraycopy(data, 0, all, tag, data.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = all;
            }

            // tag grows even for a packet that was not copied, so an overlong packet keeps the
            // count from ever equalling length.
            tag = tag + data.length;

            // The frame is published only when the byte count equals length exactly; 43 bytes sent
            // as 20 + 20 + 3 completes on the third packet.
            if (length == tag) {
                result = all;

                L.e("蓝牙返回总的数据onCharacteristicChanged=-------alldata------=" + Util.byteToHexString(result) + "----alllength--------" + result.length);
                L.e("onCharacteristicChanged=-------指令接受成功------=");
            }

        }
    }

    /**
     * Disconnect listener; GattCallback passes code 100 with a text message.
     */
    public interface bleclose {
        public void onResult(int result, String msg);
    }


    /**
     * 判断是否支持BLE
     *
     * @return 是否支持
     */
    public static boolean isSupportBle() {
        // Reads mContext, so initBle must have been called first.
        boolean re = mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
        return re;
    }


    /**
     * When not yet bonded, sets the PIN and starts bonding through ClsUtils, then polls 50 × 100
     * ms = 5 s. Returns false on timeout, throws if bonding cannot start, and returns true when
     * bonded.
     */
    public static boolean pair(BluetoothDevice btDev, String pinStr) throws Exception {
        boolean result = true;
        if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {
            ClsUtils.setPin(btDev.getClass(), btDev, pinStr);
            result = ClsUtils.createBond(btDev.getClass(), btDev);
            if (result == false) {
                throw new Exception("createBond Fail");
            } else {

                int i;

                for (i = 0; i < 50; i++) {
                    Thread.sleep(100);
                    if (btDev.getBondState() == BluetoothDevice.BOND_BONDED)
                        break;
                }
                // i is 50 only when the loop finished without the break.
                if (i == 50) {
                    return false;
                }
            }

        } else {
            result = true;
        }
        return result;
    }


    /**
     * Returns the addresses of bonded devices whose names start with "HT" in any letter case,
     * joined with ';', or an empty string when none match.
     */
    public static String List() {

        Set<BluetoothDevice> dev = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        String macs = "";
        for (BluetoothDevice d : dev) {

            String name = d.getName();
            if (name != null && name.regionMatches(true, 0, "HT", 0, 2)) {
                if (!macs.equals(""))
                    macs += ";";
                macs += d.getAddress();
            }

        }

        return macs;

    }

    /**
     * Returns -1 regardless of any earlier failure.
     */
    public static int getErrorCode() {

        return -1;
    }

    /**
     * Opens no connection and returns 0 for any address.
     */
    public static int Connect1(String address) {
        return 0;
    }
}
