/*
 * Drives a single BLE connection through static state. initBle stores the context and turns the
 * adapter on. Connect opens a GATT link and polls until GattCallback reports a state, and service
 * discovery then picks the write characteristic and enables notifications on the read one.
 * Transmit and AsynTramit split a command into 20-byte writes, and onCharacteristicChanged
 * reassembles the notified reply into result, which Transmit and AsynGetResult poll for. The
 * static fields are shared between callers and the GATT callbacks, so calls go in order: initBle,
 * Connect, sends, DisConnect.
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

import java.util.Set;

public class BleBlueLib {

    private static final String TAG = "BlueLibs";
    /**
     * 写通道UUID
     */
    private static final String WRITEUUID =  "0783b03e-8535-b5a0-7140-a304d2495cba" ;
    /**
     * 读通道UUID
     */
    private static final String READUUID = "0783b03e-8535-b5a0-7140-a304d2495cb8";

     /**
     * 写通道
     */
    private static BluetoothGattCharacteristic mCharacteristic;

    private static Context mContext;
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothGatt mGatt;
    /**
     * The reassembled reply, cleared before each send. onCharacteristicChanged sets it only once a
     * whole frame has arrived, which is what ends the polling loops.
     */
    private static byte[] result;
    /**
     * Reply bytes counted so far for the current frame; zero tells onCharacteristicChanged that
     * the next packet starts a frame and carries the length header.
     */
    private static int tag;
    /**
     * Last connection state written by GattCallback; -1 means no callback has arrived yet, and
     * Connect polls for it to change.
     */
    private static int mStatus;

    /**
     * 初始化BLE，并开启蓝牙适配器
     * @param context 应用程序上下文
     */
    public static void initBle(Context context) {
        // Connect and isSupportBle both read this context, so initBle must run first.
        mContext = context;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            // enable only starts switching Bluetooth on and returns before the adapter is ready;
            // its result is not used.
            mBluetoothAdapter.enable();
        }
    }

    /**
     * 发送数据并返回结果
     * @param cmd 要写入的数据
     * @return 应答，超时返回null
     */
    public static byte[] Transmit(byte[] cmd){

        // mCharacteristic is set only when onServicesDiscovered finds the write UUID, so a send
        // before discovery finishes returns null, the same as a timeout.
        if (mGatt==null||mCharacteristic==null||cmd==null)
            return null;
        // Cleared before writing so a reply left over from an earlier command is not returned for
        // this one.
        result=null;
        if(cmd.length>20){
            // 按20字节分包写入
            int arynumber=cmd.length/20;
            int lastnumber=cmd.length%20;
            // One 20-byte buffer is reused for every full chunk, and setValue is called on it
            // again before each write.
            byte[]ary=new byte[20];
            for (int i = 0; i < arynumber; i++) {
                System.arraycopy(cmd, i*20, ary, 0, 20);

                mCharacteristic.setValue(ary);

                mGatt.writeCharacteristic(mCharacteristic);
                SystemClock.sleep(10);

            }
            // The tail write happens only when the length is not a multiple of 20; for exactly 40
            // bytes, the two full chunks cover everything.
            if(lastnumber!=0){
                byte[]lastary=new byte[lastnumber];
                System.arraycopy(cmd, arynumber*20, lastary, 0, lastnumber);
                mCharacteristic.setValue(lastary);
                mGatt.writeCharacteristic(mCharacteristic);
            }
        }else{
            mCharacteristic.setValue(cmd);
            mGatt.writeCharacteristic(mCharacteristic);
        }

        // Resets the frame byte count so the next notification is parsed as the start of a reply,
        // with its length header.
        tag=0;
        // Polls up to 30 × 100 ms, about 3 s, for the callback to publish result.
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(result!=null){
                break;
            }
        }

        if(result!=null){
            return result;
        }

        return null;

    }

    /**
     * 强制连接蓝牙设备
     * @param address 蓝牙设备mac地址
     * @return  0 成功 -1 失败
     */
    public static int Connect(String address) {
        // -1 stands for "no callback yet"; any state GattCallback writes ends the wait below.
        mStatus = -1;
        // This local adapter shadows the static field set by initBle; getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mDevice == null){
            return -1;
        }
        // autoConnect false asks for a direct connection; state changes arrive in GattCallback,
        // which writes mStatus.
        mGatt = mDevice.connectGatt(mContext,false, new GattCallback());
        mGatt.connect();
        // Waits up to 40 × 100 ms = 4 s; an interrupt during the sleep returns -1 at once.
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                return -1;

            }
            if (mStatus != -1) {

                break;
            }
        }

        // 0 is returned as soon as the link is up; the write characteristic that the sends need is
        // set only later, in onServicesDiscovered.
        if (mStatus == BluetoothProfile.STATE_CONNECTED) {
            mStatus = 0;
            return 0;
        }

        if (mStatus == BluetoothProfile.STATE_DISCONNECTED) {
            return -1;
        }

        // GattCallback writes only the connected or disconnected state, so this line is reached
        // only when no callback came in time, and it returns -1.
        return mStatus;
    }

    /**
     * 发送但不等待应答
     * @param cmd 要写入的数据
     * @return 始终返回0
     */
    public static int AsynTramit(byte[] cmd){

        // Chunks the same way as Transmit but returns 0 even when nothing was sent; the reply is
        // fetched afterwards with AsynGetResult.
        if (mGatt==null||mCharacteristic==null||cmd==null)
            return 0;
        result=null;
        // Both result and tag are reset before the first write, so the reply to this command is
        // counted from its first byte.
        tag=0;
        if(cmd.length>20){
            int arynumber=cmd.length/20;
            int lastnumber=cmd.length%20;
            byte[]ary=new byte[20];
            for (int i = 0; i < arynumber; i++) {
                System.arraycopy(cmd, i*20, ary, 0, 20);
                mCharacteristic.setValue(ary);
                mGatt.writeCharacteristic(mCharacteristic);
                SystemClock.sleep(10);
            }
            if(lastnumber!=0){
                byte[]lastary=new byte[lastnumber];
                System.arraycopy(cmd, arynumber*20, lastary, 0, lastnumber);
                mCharacteristic.setValue(lastary);
                mGatt.writeCharacteristic(mCharacteristic);
            }
            return 0;
        }else{
             mCharacteristic.setValue(cmd);
            mGatt.writeCharacteristic(mCharacteristic);
             return 0;
        }
    }

    /**
     * 等待应答
     * @return 应答，超时返回null
     */
    public static byte[] AsynGetResult() {

        // Does not clear result. A reply still stored from an earlier send is returned at once;
        // otherwise it waits up to 3 s.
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
    public static int DisConnect(){
        // Returns -1 only if disconnect or close throws; it also returns 0 when no connection was
        // ever made.
        try {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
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
         * Only the connected and disconnected states are stored; intermediate states leave mStatus
         * unchanged. Discovery is started on connect and finishes in onServicesDiscovered.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) { // 连接成功
                Log.e(TAG, "连接成功");
                mStatus = newState;
                gatt.discoverServices(); // 查找服务
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 连接失败或断开连接
                mStatus = newState;
                Log.e(TAG, "连接失败");
            }
        }

        /**
         * Write completions are ignored; the senders space their chunks with sleeps instead.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
        }

        /*
         * 找到服务后回调的方法
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // gatt这里可取BluetoothGattService
            Log.d(TAG, "发现服务" + gatt.getServices().size());
            // Scans every characteristic of every service; a later match for the write UUID
            // replaces an earlier one.
            for (BluetoothGattService bts : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : bts
                        .getCharacteristics()) {

                    // UUID.toString yields lower-case hex, which is why the constants are in lower
                    // case for this exact comparison.
                    if (characteristic.getUuid().toString().equals(WRITEUUID)) {
                        mCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals(READUUID)) {
                        // 打开notify
                        gatt.setCharacteristicNotification(characteristic, true);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        /**
         * Frame buffer and expected size, kept across notifications. They belong to the callback
         * instance, while tag is static and reset by the senders.
         */
        byte[] all;
        int length;

        /*
         * 接收数据回调
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            /*****
             * 有可能会分包蓝牙返回的数据
             */
            byte[] data = characteristic.getValue();
            if (data == null) {
                return;
            }
            // At the start of a frame, bytes 1 and 2 form a big-endian body length plus 3 header
            // bytes: 0x01, 0x04 gives 260 + 3 = 263 bytes.
            if (tag == 0) {
                // A first packet shorter than 3 bytes cannot hold the header and is dropped
                // without touching tag.
                if (data.length < 3) {
                    return;
                }
                length = (data[1] & 0x00FF) * 256 + (data[2] & 0x00FF);
                length = 3 + length;
                all = new byte[length];
            }
            // A packet that would run past the frame end is not copied, but tag still grows, so
            // the count can no longer equal length.
            if (all != null && (tag + data.length) <= length) {
                System.arraycopy(data, 0, all, tag, data.length);
            }
            tag = tag + data.length;
            // Published only when the count hits length exactly; a 263-byte frame sent as 20-byte
            // packets completes on packet 14 (13 × 20 + 3).
            if (length == tag) {
                result = all;
            }



        }

    }


    /**
     * 判断是否支持BLE
     * @return 是否支持
     */
	public static boolean isSupportBle(){
           // Reads mContext, so initBle must have been called first.
           boolean re = mContext.getPackageManager().hasSystemFeature(
                   PackageManager.FEATURE_BLUETOOTH_LE);
     return re;
	}

	
	 /**
	  * When the device is not already bonded, sets the PIN and starts bonding through ClsUtils,
	  * then polls 50 × 100 ms = 5 s for the bond. Returns false on timeout, throws if bonding
	  * cannot start, and returns true once bonded.
	  */
	 public static boolean pair(BluetoothDevice btDev,String pinStr) throws Exception
	    {
	        boolean result = true;
	        if(btDev.getBondState() != BluetoothDevice.BOND_BONDED)
	        {
	            ClsUtils.setPin(btDev.getClass(), btDev, pinStr);
	            result = ClsUtils.createBond(btDev.getClass(), btDev);
	            if(result == false)
	            {
	            	throw new Exception("createBond Fail");
	            }
	            else
	            {
	            	
	            	int i;
	            	
	            	for(i = 0; i < 50;i++){
		            	  Thread.sleep(100);
		                  if(btDev.getBondState() == BluetoothDevice.BOND_BONDED)
		            	 break;
	            	}
	            	// i reaches 50 only when the loop ran out without hitting the break.
	            	if (i == 50){
	            		return false;
	            	}
	            }
	            
	        }
	        else
	        {
	        	result =  true;
	        }
	    	return result;
	    }


    /**
     * Joins with ';' the addresses of bonded devices whose names start with "HT" in any letter
     * case; returns an empty string when none match.
     */
    public  static  String List(){

        Set<BluetoothDevice> dev = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
       String macs="";
        for (BluetoothDevice d : dev) {

            String name = d.getName();
            if(name != null && name.regionMatches(true, 0, "HT", 0, 2)){
                // The separator goes before every address except the first.
                if(!macs.equals(""))
                macs+=";";
                macs+=d.getAddress();
            }

        }

      return  macs;

    }
    /**
     * Returns -1 no matter what has happened; it reads no state.
     */
    public static int getErrorCode(){
    	
    	return -1;
    }




}
