/*
 * Drives the reader transports the way a caller does, on Robolectric's Bluetooth shadows: BlueLib,
 * BleBlueLib, BlueLib_jianding and BlueLib_newbluetooth over GATT, and BlueLib2 over an SPP
 * socket. Each test first marks the phone's bonded devices with listed, then builds the reader's
 * side, and both sides answer with reply(command). On GATT, the reader's side is a BleReader
 * callback hooked in when the app opens GATT. On SPP, it is a thread or pre-fed bytes on the
 * socket shadow. The Phone shadow, set for the whole class, bonds at once, and NoDevice replaces
 * the adapter in one test.
 */
package com.bradevel.htclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

/** Each transport as a caller uses it, against Robolectric's Bluetooth with a reader on the other end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransportsTest.Phone.class)
public class TransportsTest {
    /**
     * Write and notify characteristic UUIDs. The OLD pair serves the readers of three transports
     * and the NEW pair serves BlueLib_newbluetooth.
     */
    static final String OLD_W = "0783b03e-8535-b5a0-7140-a304d2495cba", OLD_R = "0783b03e-8535-b5a0-7140-a304d2495cb8";
    static final String NEW_W = "49535343-8841-43f4-a8d4-ecbe34729bb3", NEW_R = "49535343-1e4d-4bd9-ba61-23c647249616";
    /** A 33-byte command frame [c][lenHi][lenLo]+payload, so it goes out in two writes. */
    static final byte[] CMD = frame((byte) 0x80, "select the signing key file".getBytes());

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bluetoothOn() {
        // Enabled before every test, since each one starts from the default adapter.
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void blueLib() {
        BlueLib.initBle(context);
        String[] closed = new String[1];
        // The disconnect callback stores its code and message, so DisConnect's report can be
        // checked after the round.
        BlueLib.setBleDisCallBack((code, msg) -> closed[0] = code + " " + msg);
        listConnectTransmitDisconnect(bleReader("00:11:22:33:44:01", OLD_W, OLD_R, true),
                BlueLib::List, BlueLib::Connect, BlueLib::Transmit, BlueLib::DisConnect);
        assertEquals("100 连接断开", closed[0]);
        // After DisConnect there is no link, and Transmit returns null.
        assertNull(BlueLib.Transmit(CMD));
    }

    @Test
    public void bleBlueLib() {
        BleBlueLib.initBle(context);
        listConnectTransmitDisconnect(bleReader("00:11:22:33:44:02", OLD_W, OLD_R, true),
                BleBlueLib::List, BleBlueLib::Connect, BleBlueLib::Transmit, BleBlueLib::DisConnect);
    }

    @Test
    public void blueLibJianding() {
        BluetoothDevice reader = bleReader("00:11:22:33:44:03", OLD_W, OLD_R, true);
        BlueLib_jianding.initBle(context);
        listConnectTransmitDisconnect(reader, BlueLib_jianding::List, BlueLib_jianding::Connect,
                BlueLib_jianding::Transmit, BlueLib_jianding::DisConnect);
        // The reader is still bonded after BlueLib_jianding's round, whatever bonding calls went
        // through the Phone shadow.
        assertEquals(BluetoothDevice.BOND_BONDED, reader.getBondState());
    }

    @Test
    public void blueLibNewBluetooth() {
        BlueLib_newbluetooth.initBle(context);
        listConnectTransmitDisconnect(bleReader("00:11:22:33:44:04", NEW_W, NEW_R, true), BlueLib_newbluetooth::List,
                BlueLib_newbluetooth::Connect, BlueLib_newbluetooth::Transmit, BlueLib_newbluetooth::DisConnect);
    }

    /** A caller's round over BLE: the bonded "HT" reader listed, connected, a command answered whole, the link closed. */
    private void listConnectTransmitDisconnect(BluetoothDevice reader, Supplier<String> list,
            ToIntFunction<String> connect, UnaryOperator<byte[]> transmit, IntSupplier disConnect) {
        // Called before list.get, so List sees the bonded set that holds this reader.
        String mac = listed(reader);
        assertEquals(mac, list.get());
        assertEquals(0, connect.applyAsInt(mac));
        // For CMD the BleReader notifies a 32-byte frame, 20 bytes then 12, and Transmit must
        // return that frame whole, header included.
        assertArrayEquals(reply(CMD), transmit.apply(CMD));
        assertEquals(0, disConnect.getAsInt());
        // DisConnect must close the GATT object that Connect opened.
        assertTrue(gatt(reader).isClosed());
    }

    @Test
    public void blueLib2FramesOverSppAndReturnsThePayload() throws Exception {
        String mac = listed(adapter.getRemoteDevice("00:11:22:33:44:05"));
        assertEquals(mac, BlueLib2.List());
        assertEquals(0, BlueLib2.Connect(mac));
        // bsocket is the socket BlueLib2 opened in Connect. Its shadow gives the reader thread the
        // other end.
        ShadowBluetoothSocket link = shadowOf(BlueLib2.bsocket);
        // Started before Transmit, so the frame that Transmit writes has a reader waiting.
        Thread reader = sppReader(link);
        byte[] payload = "select".getBytes();
        // BlueLib2 returns the reply without its 3-byte header: for "select" that is the 6 payload
        // bytes, then 0x90 and 0x00.
        byte[] expected = Arrays.copyOf(payload, payload.length + 2);
        expected[payload.length] = (byte) 0x90;
        assertArrayEquals(expected, BlueLib2.Transmit(payload));
        // Waits for the reader thread to finish its one command before disconnecting.
        reader.join(5000);
        assertEquals(0, BlueLib2.DisConnect());
    }

    @Test
    public void blueLib2PairsAnUnpairedReaderWithItsPin() {
        // Never passed to listed, so this reader is unbonded when Connect runs. The assertions
        // show that Connect bonds it with pin 000000.
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:06");
        assertEquals(0, BlueLib2.Connect(reader.getAddress()));
        assertEquals(BluetoothDevice.BOND_BONDED, reader.getBondState());
        assertEquals("000000", new String(shadowOf(reader).getPin()));
    }

    @Test
    public void blueLib2RefusesAMacCommandForAReaderWhoseLinkClosedUntilItIsUpAgain() throws Exception {
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:07");
        listed(reader);
        assertEquals(0, BlueLib2.Connect(reader.getAddress()));
        byte[] command = ("MAC:" + reader.getAddress()).getBytes();
        // The answer is fed into the socket before the disconnect broadcast, so a reply would be
        // there to read if Transmit sent anyway.
        shadowOf(BlueLib2.bsocket).getInputStreamFeeder().write(reply(frame((byte) 0x0b, command)));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        // Idling the main looper delivers the broadcast to receivers registered on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BlueLib2.Transmit(command));
        // No byte reached the socket, so the command was refused before sending.
        assertEquals(0, shadowOf(BlueLib2.bsocket).getOutputStreamSink().available());
        // the reader connects again: its link is up and the command goes out
        assertEquals(0, BlueLib2.Connect(reader.getAddress()));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        shadowOf(Looper.getMainLooper()).idle();
        // The reply is fed into whatever socket bsocket holds after the second Connect.
        shadowOf(BlueLib2.bsocket).getInputStreamFeeder().write(reply(frame((byte) 0x0b, command)));
        byte[] expected = Arrays.copyOf(command, command.length + 2);
        expected[command.length] = (byte) 0x90;
        assertArrayEquals(expected, BlueLib2.Transmit(command));
    }

    @Test
    public void bleBlueLibReturnsNullWhenTheReaderDoesNotAnswer() {
        // With answers false, the reader never notifies, so Transmit gets no reply.
        String mac = listed(bleReader("00:11:22:33:44:08", OLD_W, OLD_R, false));
        BleBlueLib.initBle(context);
        assertEquals(0, BleBlueLib.Connect(mac));
        assertNull(BleBlueLib.Transmit(CMD));
    }

    @Test
    @Config(shadows = NoDevice.class)
    public void blueLibConnectWithoutADeviceIsMinus3() {
        BlueLib.initBle(context);
        // With no device for the address, Connect returns -3.
        assertEquals(-3, BlueLib.Connect("00:11:22:33:44:09"));
    }

    /** Puts the reader, named "HT…", among the phone's bonded devices beside a headset, a watch named "H" and an unnamed one. */
    private String listed(BluetoothDevice reader) {
        BluetoothDevice[] bonded = {reader, adapter.getRemoteDevice("00:11:22:33:44:F0"),
                adapter.getRemoteDevice("00:11:22:33:44:F1"), adapter.getRemoteDevice("00:11:22:33:44:F2")};
        // The name ends with the address's last two characters, for example HT-01 for the reader
        // ending in 01.
        shadowOf(reader).setName("HT-" + reader.getAddress().substring(15));
        shadowOf(bonded[1]).setName("Headset");
        shadowOf(bonded[2]).setName("H");
        for (BluetoothDevice d : bonded) {
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        }
        // Replaces the adapter's whole bonded set on each call, so exactly these four devices are
        // bonded.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        return reader.getAddress();
    }

    private static ShadowBluetoothGatt gatt(BluetoothDevice reader) {
        // The first GATT object opened for the device, which is the one a round opens.
        return shadowOf(shadowOf(reader).getBluetoothGatts().get(0));
    }

    /** A BLE reader: one service with the given write and notify characteristics. */
    private BluetoothDevice bleReader(String mac, String write, String notify, boolean answers) {
        BluetoothDevice reader = adapter.getRemoteDevice(mac);
        // The interceptor runs when the app opens GATT to this device, so the service is in place
        // before discovery.
        shadowOf(reader).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int props = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(UUID.fromString(write), props, 0);
            BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(UUID.fromString(notify), props, 0);
            service.addCharacteristic(w);
            service.addCharacteristic(n);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            // The app's own callback is wrapped, so every event still reaches it and BleReader
            // sees each write.
            shadow.setGattCallback(new BleReader(shadow.getGattCallback(), n, answers));
        });
        return reader;
    }

    /**
     * The reader's end of a GATT link: gathers the written packets into a command frame and, if it
     * answers, notifies the reply frame in 20-byte packets.
     */
    static class BleReader extends BluetoothGattCallback {
        /**
         * The callback the app registered, to which every event is passed on.
         */
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final boolean answers;
        /**
         * Bytes written so far for the current command, across several writes.
         */
        private final ByteArrayOutputStream got = new ByteArrayOutputStream();

        BleReader(BluetoothGattCallback app, BluetoothGattCharacteristic notify, boolean answers) {
            this.app = app;
            this.notify = notify;
            this.answers = answers;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The app hears of its write before any notification follows.
            app.onCharacteristicWrite(gatt, c, status);
            got.write(c.getValue(), 0, c.getValue().length);
            byte[] cmd = got.toByteArray();
            // Waits until the 3-byte header and the payload length it declares have arrived. CMD's
            // header declares 27, so the answer comes once 30 bytes are gathered.
            if (!answers || cmd.length < 3 || cmd.length < 3 + ((cmd[1] & 0xff) << 8 | cmd[2] & 0xff)) {
                return;
            }
            // Emptied so the next command is gathered from scratch.
            got.reset();
            byte[] reply = reply(cmd);
            // Notified in 20-byte slices, and the last slice may be shorter.
            for (int i = 0; i < reply.length; i += 20) {
                notify.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                app.onCharacteristicChanged(gatt, notify);
            }
        }
    }

    /** An SPP reader on the link's other end: reads one command frame and writes its reply frame. */
    private static Thread sppReader(ShadowBluetoothSocket link) {
        Thread t = new Thread(() -> {
            try {
                // Reads what the app wrote to its socket.
                DataInputStream in = new DataInputStream(link.getOutputStreamSink());
                byte[] head = new byte[3];
                in.readFully(head);
                // Sizes the frame from the big-endian length held in header bytes 1 and 2.
                byte[] cmd = Arrays.copyOf(head, 3 + ((head[1] & 0xff) << 8 | head[2] & 0xff));
                in.readFully(cmd, 3, cmd.length - 3);
                // The reply goes into the socket's input, where the app reads it.
                link.getInputStreamFeeder().write(reply(cmd));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        return t;
    }

    /**
     * Only the low 16 bits of the payload length fit the two length bytes, high byte first.
     */
    static byte[] frame(byte first, byte[] payload) {
        byte[] f = new byte[3 + payload.length];
        f[0] = first;
        f[1] = (byte) (payload.length >> 8);
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        return f;
    }

    /** The reader's answer to a command frame: its payload echoed with status word 90 00. */
    static byte[] reply(byte[] cmd) {
        // Copying two bytes past the end pads with zeros, so the body is the payload followed by
        // 0x90 and 0x00. For the payload "select" this gives an 8-byte body and an 11-byte frame
        // whose first byte is 0x00.
        byte[] body = Arrays.copyOfRange(cmd, 3, cmd.length + 2);
        body[body.length - 2] = (byte) 0x90;
        return frame((byte) 0x00, body);
    }

    /** The phone's bonding: removeBond unpairs and createBond pairs at once. */
    @Implements(BluetoothDevice.class)
    public static class Phone extends ShadowBluetoothDevice {
        @Implementation
        protected boolean removeBond() {
            setBondState(BluetoothDevice.BOND_NONE);
            return true;
        }

        @Implementation
        protected boolean createBond() {
            setBondState(BluetoothDevice.BOND_BONDED);
            return true;
        }
    }

    /** An adapter that finds no device for the address. */
    @Implements(BluetoothAdapter.class)
    public static class NoDevice extends ShadowBluetoothAdapter {
        @Implementation
        protected synchronized BluetoothDevice getRemoteDevice(String address) {
            return null;
        }
    }
}
