/*
 * Keeps one static Bluetooth LE GATT connection and exchanges framed byte commands over it.
 * initBle stores the Context and enables the adapter, and it must run before Connect and
 * isSupportBle, which use that Context. Connect opens the GATT link and polls until GattCallback
 * reports a state and stores the write characteristic found during service discovery. Transmit and
 * AsynTramit split a payload into 20-byte writes, and GattCallback rebuilds the reply from
 * notifications into the static result field. Transmit polls result itself, and AsynGetResult
 * polls it after AsynTramit.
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

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BlueLib_newbluetooth {
	private static final String TAG = "BlueLibs";
	private static BluetoothGatt mGatt;
	private static Context mContext;
	private static BluetoothGattCharacteristic mCharacteristic;
	/**
	 * Holds a complete reply frame published by GattCallback; senders clear it to null before
	 * writing, and pollers wait for it to become non-null.
	 */
	private static byte[] result;// 返回结果
	/**
	 * Write offset into the frame being rebuilt; 0 means the next notification starts a new frame.
	 */
	private static int tag;// 控制指令命令位置的标识位
	/**
	 * -1 while Connect is waiting, otherwise the last BluetoothProfile state from the callback (2
	 * is STATE_CONNECTED, 0 is STATE_DISCONNECTED).
	 */
	private static int mStatus;// 蓝牙连接标示位
	public static bleclose discallback;// 蓝牙断开回调接口
	private static BluetoothAdapter mBluetoothAdapter;// 蓝牙适配器
	static byte all[];// 合成数组

	private String OLDWRITEUUID = "0783b03e-8535-b5a0-7140-a304d2495cba";// 老写服务UUID
	private static String OLDREADUUID = "0783b03e-8535-b5a0-7140-a304d2495cb8";// 老读服务UUID
	/**
	 * Compared with equals against UUID.toString(), which yields lowercase, so these constants
	 * must stay lowercase.
	 */
	private static String NEWWRITEUUID = "49535343-8841-43f4-a8d4-ecbe34729bb3";// 新写服务UUID
	private static String NEWREADUUID = "49535343-1e4d-4bd9-ba61-23c647249616";// 新读服务UUID

	/**
	 * 蓝牙关闭回调接口
	 */
	public interface bleclose {
		/**
		 * Called by GattCallback with status 100 when the link reaches STATE_DISCONNECTED.
		 */
		public void onResult(int status, String reason);
	}

	/**
	 * 设置回调
	 */
	public static void setBleDisCallBack(bleclose back) {
		discallback = back;
	}

	/**
	 * 初始化蓝牙
	 * 
	 * @param context
	 */
	public static void initBle(Context context) {
		// Stored statically because connectGatt, isSupportBle and the disconnect callback all
		// depend on it.
		mContext = context;
		BluetoothManager mBluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		// 打开蓝牙
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.enable();
		}
	}

	/**
	 * 异步连接
	 */
	public static int Connect1(String resv) {
		return 0;
	}

	static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};

	/**
	 * 异步拿取数据
	 */
	public static byte[] AsynGetResult() {
		// Polls up to 30 times at 100 ms, about 3 s, and returns result or null; result is not
		// cleared, so a second call returns the same frame.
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
	 * 直接返回结果
	 */
	public static byte[] Transmit(byte[] resv) {
		L.e("Transmit==" + Util.byteToHexString(resv));
		if (mGatt == null || mCharacteristic == null)
			return null;
		if (resv == null) {
			return null;
		}
		// Cleared so that the poll below only sees a frame completed after this send.
		result = null;
		// Payloads longer than 20 bytes go out as 20-byte chunks plus one remainder; for 45 bytes,
		// count is 2 and remain is 5, giving writes of 20, 20 and 5 bytes.
		if (resv.length > 20) {
			int count = resv.length / 20;
			int remain = resv.length % 20;
			boolean status = false;
			byte[] temp;
			// One buffer is reused for every full chunk, with setValue called again before each
			// write.
			temp = new byte[20];
			for (int i = 0; i < count; i++) {
				System.arraycopy(resv, i * 20, temp, 0, 20);
				mCharacteristic.setValue(temp);
				status = mGatt.writeCharacteristic(mCharacteristic);
				L.e("发送数据======" + status);
				// A rejected chunk is written once more after 50 ms, and the next chunk follows a
				// 20 ms pause.
				if (!status) {
					SystemClock.sleep(50);
					mGatt.writeCharacteristic(mCharacteristic);
				}
				SystemClock.sleep(20);
			}
			if (remain != 0) {
				temp = new byte[remain];
				System.arraycopy(resv, count * 20, temp, 0, remain);
				mCharacteristic.setValue(temp);
				mGatt.writeCharacteristic(mCharacteristic);
			}
		} else {
			mCharacteristic.setValue(resv);
			boolean success = mGatt.writeCharacteristic(mCharacteristic);
			L.e("发送数据======" + success);
		}
		tag = 0;// 每次发送完数据后，开始从原位进行数据存储
		// Waits up to 40 × 100 ms, about 4 s, for GattCallback to publish a full reply.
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
		String command = "0000058050000000";
		// If this exact command, compared by its hex string, gets no reply in time, the link is
		// torn down.
		if (command.equals(Util.byteToHexString(resv)) && (result == null)) {
			DisConnect();
		}
		if (result != null) {
			return result;
		}
		return null;
	}

	/**
	 * 设备连接
	 */
	public static int Connect(String devId) {
		// -1 marks the attempt as pending until onConnectionStateChange overwrites it.
		mStatus = -1;
		// Cleared so the wait loop below only succeeds after a new service discovery finds the
		// write characteristic.
		if (mCharacteristic != null) {
			mCharacteristic = null;
		}
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		final BluetoothDevice mDevice = mBluetoothAdapter
				.getRemoteDevice(devId);
		if (mDevice == null) {
			return -1;
		}
		// Any earlier GATT object is released before a new connection is opened.
		if (mGatt != null) {
			mGatt.close();
			mGatt.disconnect();
			mGatt = null;
		}
		if (mGatt == null) {
			// A fresh GattCallback per connection starts with an empty reassembly buffer.
			mGatt = mDevice.connectGatt(mContext, false, new GattCallback());
		}
		mGatt.connect();// 尝试连接
		// Polls up to 50 × 100 ms, about 5 s, until a state is reported and the write
		// characteristic is stored; an interrupted sleep returns -1.
		for (int i = 0; i < 50; i++) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				return -1;
			}
			if (mStatus != -1 && mCharacteristic != null) {
				break;
			}
		}
		// Only STATE_CONNECTED (2) is turned into 0 and followed by a 500 ms pause; any other
		// value of mStatus is returned unchanged, -1 if no state arrived.
		if (mStatus == 2) {
			mStatus = 0;
			SystemClock.sleep(500);// 连接成功停滞一段时间
			return 0;
		}
		return mStatus;
	}

	/**
	 * Fields all and length hold the frame being rebuilt across notifications, while the offset
	 * tag and the finished result are shared statics.
	 */
	static class GattCallback extends BluetoothGattCallback {
		byte all[];
		int length;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mStatus = newState;
				// mCharacteristic is filled in only later, in onServicesDiscovered, which is why
				// Connect waits for it as well.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mStatus = newState;
				Log.e(TAG, "连接失败");
				// Without a Context from initBle, the disconnect callback is not invoked.
				if (mContext == null)
					return;
				if (discallback != null) {
					discallback.onResult(100, "连接断开");
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Scans every characteristic of every service, keeps the one matching NEWWRITEUUID for
			// writes, and calls setCharacteristicNotification on both the write and the read UUID.
			List<BluetoothGattService> service = gatt.getServices();
			for(BluetoothGattService SS:service){
				List<BluetoothGattCharacteristic> cha = SS.getCharacteristics();
				for (BluetoothGattCharacteristic bl : cha) {
					L.e("服务-------------------" + bl.getUuid().toString());
					if (bl.getUuid().toString().equals(NEWWRITEUUID)) {
						gatt.setCharacteristicNotification(bl, true);
						L.e("发现到写服务-------------------");
						mCharacteristic = bl;
					}
					if (bl.getUuid().toString().equals(NEWREADUUID)) {
						boolean success = gatt.setCharacteristicNotification(bl,
								true);
						L.e("发现到读服务-------------------" + success);
					}
				}
			}
			
			
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			byte[] value = characteristic.getValue();
			L.e("onCharacteristicRead=value=" + Util.byteToHexString(value));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (value == null) {
				return;
			}
			L.e("onCharacteristicChanged=value=" + Util.byteToHexString(value));
			// The first fragment carries a big-endian body length in bytes 1 and 2, and 3 is added
			// for the header; with bytes 0x00 and 0x05, length becomes 8.
			if (tag == 0) {
				// A first fragment shorter than 3 bytes is ignored and tag stays 0.
				if (value.length < 3) {
					return;
				}
				length = (value[1] & 0xff) * 256 + (value[2] & 0xff);
				length += 3;
				all = new byte[length];
				L.e("onCharacteristicChanged=-------length------=" + length);
			}
			// A fragment that would overrun the buffer is dropped, and tag is reset so the next
			// notification starts a new frame.
			if (all == null || tag < 0 || value.length > all.length - tag) {
				tag = 0;
				return;
			}
			System.arraycopy(value, 0, all, tag, value.length);
			tag += value.length;
			// After completion tag stays equal to length, so a later notification is dropped and
			// resets tag unless a sender has already set tag to 0.
			if (length == tag) {
				result = all;
				L.e("onCharacteristicChanged=-------all------="
						+ Util.byteToHexString(all));
				L.e("onCharacteristicChanged=-------指令接受成功------=");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			characteristic.getValue();
			L.e("onCharacteristicWrite=value=" + Util.byteToHexString(characteristic.getValue()));
		}

	}

	/**
	 * 异步发送
	 */
	public static int AsynTramit(byte[] resv) {
		// Returns 0 in every case, including when there is no connection, and does not wait for
		// the reply; AsynGetResult polls for it.
		if (mGatt == null || mCharacteristic == null)
			return 0;
		if (resv == null)
			return 0;
		// result and tag are reset before writing so the reply is rebuilt from offset 0.
		result = null;
		tag = 0;
		if (resv.length > 20) {
			int count = resv.length / 20;
			int remain = resv.length % 20;
			boolean status = false;
			byte[] temp = new byte[20];
			for (int i = 0; i < count; i++) {
				System.arraycopy(resv, i * 20, temp, 0, 20);
				mCharacteristic.setValue(temp);
				status = mGatt.writeCharacteristic(mCharacteristic);
				// Each chunk is followed by a 10 ms pause, and a rejected chunk is written once
				// more.
				SystemClock.sleep(10);
				if (!status) {
					mGatt.writeCharacteristic(mCharacteristic);
				}
			}
			if (remain != 0) {
				temp = new byte[remain];
				System.arraycopy(resv, count * 20, temp, 0, remain);
				mCharacteristic.setValue(temp);
				mGatt.writeCharacteristic(mCharacteristic);
			}
		} else {
			mCharacteristic.setValue(resv);
			mGatt.writeCharacteristic(mCharacteristic);
		}
		return 0;
	}

	/**
	 * 获取错误码
	 */
	public static int getErrorCode() {
		return -1;
	}

	/**
	 * 断开蓝牙连接
	 */
	public static int DisConnect() {
		try {
			// With the characteristic cleared, Transmit and AsynTramit return early until Connect
			// succeeds again.
			if (mCharacteristic != null) {
				mCharacteristic = null;
			}
			if (mGatt != null) {
				mGatt.disconnect();
				mGatt.close();
				mGatt = null;
			}
		} catch (Exception e) {
			// Any exception during teardown is reported as -1 instead of 0.
			return -1;
		}
		return 0;
	}

	/**
	 * 判断手机是否支持蓝牙4.0
	 */
	public static boolean isSupportBle() {
		// Depends on mContext, which is set by initBle.
		if (mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 配对
	 * 
	 * @throws Exception
	 */
	public static boolean pair(BluetoothDevice device, String strPsw)
			throws Exception {
		boolean result = false;
		// An already bonded device returns true without setting a PIN.
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			ClsUtils.setPin(device.getClass(), device, strPsw); // 手机和蓝牙采集器配对
			result = ClsUtils.createBond(device.getClass(), device);
			// Throws when ClsUtils.createBond returns false, and otherwise polls the bond state up
			// to 50 × 100 ms before returning false.
			if (!result)
				throw new Exception("createBond Fail");
			result = false;
			for (int i = 0; i < 50; i++) // 5秒时间
			{
				Thread.sleep(100);
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					result = true;
					break;
				}
			}
			if (!result) // 5秒后判断
			{
				return result;
			}
		} else {
			result = true;
		}
		return result;

	}

	/**
	 * 获取已配对设备号
	 */
	public static String List() {
		// Returns the addresses of bonded devices whose names start with "HT", ignoring case,
		// joined by ';', or an empty string when none match.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
		String name_BDADDR = "";
		BluetoothDevice device;
		while (iterator.hasNext()) {
			device = iterator.next();
			String name = device.getName();
			if (name != null && name.regionMatches(true, 0, "HT", 0, 2)) {
				// The separator is added only before the second and later addresses, so the string
				// neither starts nor ends with ';'.
				if (!name_BDADDR.equals("")) {
					name_BDADDR = name_BDADDR + ";";
				}
				name_BDADDR = name_BDADDR + device.getAddress();
			}
		}
		return name_BDADDR;
	}
}
