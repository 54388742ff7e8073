/*
 * Keeps a classic Bluetooth RFCOMM link to a paired device in one static socket that every method
 * shares. Connect pairs with a fixed PIN and opens that socket, retrying once. Transmit and
 * AsynTramit then wrap a payload in a 3-byte header and write it, and Transmit or AsynGetResult
 * read back a reply framed the same way. Connect must succeed before any send or read, and
 * DisConnect closes the shared socket. List reports bonded devices whose names start with "HT".
 */
package com.bradevel.htclib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BlueLib2 {
    /**
     * Shared socket used by Connect, Transmit, AsynTramit, AsynGetResult and DisConnect. It stays
     * null until Connect gets past pairing and creates a socket.
     */
    static BluetoothSocket bsocket;
    /**
     * These three fields are only reset, in Transmit after a complete reply; nothing in this class
     * starts the timer.
     */
    private static Timer timer;
    private static TimerTask task;
    private static boolean isDoTwice;
    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff makes a negative byte such as -1
     * print as "ff". An empty array gives an empty string.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(byte b: a)
            sb.append(String.format("%02x", b&0xff));
        return sb.toString();
    }
    static int isd=1;
    /**
     * Returns 0 when connected, -1 with no adapter, -2 if the first pairing or socket creation
     * throws, and -5 if the retry fails.
     */
    public static int Connect(String mac)
    {
        Log.e("mac==============", mac+"----------------------------------");
        BluetoothAdapter badapter = BluetoothAdapter.getDefaultAdapter();
        if(badapter==null)
        {
            Log.e("conn", "getDefaultAdapter Error!");
            return -1;
        }

        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        try
        {
            BluetoothDevice rdevice = badapter.getRemoteDevice(mac);
            // pair returns true at once for a device that is already bonded, so a repeated connect
            // does not pair again.
            boolean ret = pair(rdevice,"000000");
            if (ret == false)
                throw new Exception("pair return false");
            Log.e("conn", "getDefa---2--pter Error!");
            BluetoothSocket socket = rdevice.createInsecureRfcommSocketToServiceRecord(uuid);
            // The socket is stored before connect is tried, so the static field is replaced even
            // when the connect below fails.
            bsocket = socket;
        }
        catch (Exception e)
        {
            return -2;
        }

        try
        {
            bsocket.connect();
            return 0;
        }
        catch (Exception e)
        {
            Log.e("e----", "connect Error!"+e.getMessage());
        }
        // first attempt failed: pair again and retry once
        try
        {
            Thread.sleep(1);
            BluetoothDevice rdevice = badapter.getRemoteDevice(mac);
            Log.e("conn", "getDefa---3--pter Error!");
            boolean ret = pair(rdevice,"000000");
            if (ret == false) {
                throw new Exception("pair return false");
            }
            // The retry builds a fresh socket instead of calling connect again on the one that
            // just failed.
            bsocket = rdevice.createInsecureRfcommSocketToServiceRecord(uuid);
            bsocket.connect();
        }
        catch (Exception e)
        {
            Log.e("e1", "connect Error!"+e.getMessage());
            return -5;
        }
        return 0;
    }

    /**
     * Uses the first UUID the device reports, or the fixed UUID if it reports none. If the
     * insecure socket throws IOException, it tries a secure socket instead. Returns 0, or -3 if
     * both fail. The socket is not stored in bsocket.
     */
    private static int ConnectBluetoothDevice(BluetoothAdapter adapter,
                                              BluetoothDevice device) {
        ParcelUuid[] uuids = device.getUuids();
        int ret = 0;
        try {
            BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(
                    ((uuids != null) && (uuids.length > 0)) ? uuids[0].getUuid()
                            : UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            // close discovery if it is running
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            if ((socket != null) && !socket.isConnected()) {
                socket.connect();
            }
        } catch (IOException e) {
            Log.e("ConnectBluetoothDevice", "createInsecureRfcommSocketToServiceRecord Error!"+e.getMessage());
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                        ((uuids != null) && (uuids.length > 0)) ? uuids[0].getUuid()
                                : UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                if ((socket != null) && !socket.isConnected()) {
                    socket.connect();
                }
            } catch (IOException e1) {
                ret = -3;
                Log.e("ConnectBluetoothDevice", "createRfcommSocketToServiceRecord Error!"+e1.getMessage());
            }
        }
        return ret;
    }

    /**
     * Returns 0 on close and -1 on any exception; with bsocket still null the resulting
     * NullPointerException is caught and gives -1. The field is not cleared afterwards.
     */
    public static int DisConnect()
    {
        try
        {
            bsocket.close();
            return 0;
        }
        catch(Exception e)
        {
            Log.e("BLUELIB", "bsocket Close Error!"+e.getMessage());
            return -1;
        }
    }

    /**
     * Builds a semicolon-separated list of addresses of bonded devices whose names start with "HT"
     * in any letter case. It returns an empty string when none match.
     */
    public static String List()
    {
        String result = "";
        BluetoothAdapter badapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = badapter.getBondedDevices();
        Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
        while (iterator.hasNext())
        {
            BluetoothDevice pdevice =  iterator.next();
            String tmp = pdevice.getName();
            if (tmp != null && tmp.regionMatches(true, 0, "HT", 0, 2))
            {
                if (result.equals(""))
                {
                    result += pdevice.getAddress();
                }
                else
                {
                    result += ";"+pdevice.getAddress();
                }
            }
        }
        return result;
    }



    /**
     * Returns true at once if the device is already bonded. Otherwise it sets the PIN and requests
     * bonding through ClsUtils, and throws if createBond reports false. It then polls the bond
     * state 20 times at 500 ms, about 10 s in all.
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
            for (i = 0; i < 20; i++) {
                Thread.sleep(500);
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Rtn = true;
                    break;
                }
            }
            // i only reaches 20 when the loop ran out without seeing the bonded state.
            if (i == 20) {
                Rtn = false;
            }

            return Rtn;
        }
    }

    /**
     * Sends one framed request and blocks until a full framed reply is read. It returns the reply
     * payload without its header, or null on a refused command or an I/O error.
     */
    public static byte[] Transmit(byte[] data)
    {
        Log.e("cmd===", Arrays.toString(data));
        Log.e("spp transmit ==", Util.byte2HexStr(data) );
        // A 21-byte payload starting with "MAC:" carries a 17-character address after the prefix.
        // If noteMacLists holds that address, nothing is sent.
        if(data.length==21)
        {
            String scmd = new String(data);
            Log.e("BLUELIB", "scmd="+scmd);
            if(scmd.startsWith("MAC:"))
            {
                String tmpmac = scmd.substring(4, 21);
                if (BluetoothConnectActivityReceiver.noteMacLists.contains(tmpmac))
                {

                    Log.e("BLUELIB", "BluetoothConnectActivityReceiver Closed Error!");

                    return null;
                }
            }
        }
        // frame: 0x0b, 2-byte big-endian length, payload
        byte[] tmpdata = new byte[data.length+3];
        tmpdata[0] = (byte)0x0b;
        // The length goes out big-endian in two bytes, so only its low 16 bits fit. For example, a
        // 300-byte payload gets the header 0b 01 2c.
        tmpdata[1] = (byte) (data.length >> 8);
        tmpdata[2] = (byte) (data.length);
        System.arraycopy(data, 0, tmpdata, 3, data.length);
        try
        {
            bsocket.getOutputStream().write(tmpdata);

        }
        catch(IOException e)
        {
            Log.e("BLUELIB", "bsocket Write Error!"+e.getMessage());
            return null;
        }
        try
        {
            InputStream is = bsocket.getInputStream();
            byte[] leng = new byte[3];
            byte[] respData;
            int readed = 0;

            // A single read may return fewer than 3 header bytes. One more read is tried, and a
            // still-short header becomes an IOException and a null result.
            readed = is.read(leng);
            if (readed != 3)
            {
                readed += is.read(leng,readed,3-readed);
                if (readed != 3)
                    throw new IOException("Header Length Error");
            }
            int RespLen;
            // Reply length comes from header bytes 1 and 2, big-endian; byte 0 is not checked. For
            // example, 0b 00 05 means a 5-byte payload follows.
            RespLen = ((leng[1]&0xff)*256)+(leng[2]&0xff);
            respData = new byte[RespLen];
            readed = 0;
            // Reads repeat because the stream may deliver the payload in partial chunks.
            while (readed < RespLen){

                readed += is.read(respData,readed,RespLen-readed);
            }
            // These fields are cleared only after a complete reply has been read.
            if (timer != null) {
                timer.cancel();
            }
            timer=null;
            task = null;
            isDoTwice = false;
            return respData;
        }
        catch(IOException e)
        {
            Log.e("BLUELIB", "bsocket Read Error!"+e.getMessage());
            return null;
        }
    }

    /**
     * Checks and frames the payload exactly like Transmit but only writes it. Returns 0 on write,
     * -1 on a refused command or write error. The reply is collected later by AsynGetResult.
     */
    public static int AsynTramit(byte[] data)
    {

        if(data.length==21)
        {
            String scmd = new String(data);
            Log.e("BLUELIB", "scmd="+scmd);
            if(scmd.startsWith("MAC:"))
            {
                String tmpmac = scmd.substring(4, 21);
                if (BluetoothConnectActivityReceiver.noteMacLists.contains(tmpmac))
                {
                    Log.e("BLUELIB", "BluetoothConnectActivityReceiver Closed Error!");
                    return -1;
                }
            }
        }
        byte[] tmpdata = new byte[data.length+3];
        tmpdata[0] = (byte)0x0b;
        tmpdata[1] = (byte) (data.length >> 8);
        tmpdata[2] = (byte) (data.length);
        System.arraycopy(data, 0, tmpdata, 3, data.length);

        try
        {
            bsocket.getOutputStream().write(tmpdata);
            return 0;
        }
        catch(IOException e)
        {
            Log.e("BLUELIB", "bsocket Write Error!"+e.getMessage());
            return -1;
        }
    }

    /**
     * Blocks reading one framed reply from the shared socket and returns its payload without the
     * header. Returns null on an I/O error.
     */
    public static byte[] AsynGetResult()
    {
        try
        {
            InputStream is = bsocket.getInputStream();
            byte[] leng = new byte[3];
            byte[] respData;
            int readed = 0;

            readed = is.read(leng);
            if (readed != 3)
            {
                readed += is.read(leng,readed,3-readed);
                if (readed != 3)
                    throw new IOException("Header Length Error");
            }
            int RespLen;
            RespLen = ((leng[1]&0xff)*256)+(leng[2]&0xff);
            respData = new byte[RespLen];
            readed = 0;
            while (readed < RespLen){
                readed += is.read(respData,readed,RespLen-readed);
            }
            return respData;
        }
        catch(IOException e)
        {
            Log.e("BLUELIB", "bsocket Read Error!"+e.getMessage());
            return null;
        }
    }
}
