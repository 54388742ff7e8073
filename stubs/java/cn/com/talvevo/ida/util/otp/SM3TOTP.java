// Replacement (real work): SM3 time-based one-time passwords after GM/T 0021, over the session's SM3.
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * 60-second steps, SM3(seed || step as 8 bytes), the eight 32-bit words summed modulo 2^32, then modulo 10^digits.
 */
public class SM3TOTP {
    private final byte[] seed;
    private final Session session;
    private int digits = 6;

    public SM3TOTP(byte[] seed) { this(seed, null); }

    /** The SM3 is computed through the session (the soft one when null). */
    public SM3TOTP(byte[] seed, Session session) {
        this.seed = seed;
        this.session = session;
    }

    public void setDigits(int digits) { this.digits = digits; }

    /** The password for the time step of time, moved by offset steps. */
    public String generateSM3TOTP(Date time, int offset) throws PKIException {
        long step = time.getTime() / 60000L + offset;
        byte[] msg = ByteBuffer.allocate(seed.length + 8).put(seed).putLong(step).array();
        ByteBuffer h = ByteBuffer.wrap((session != null ? session : JCrypto.getSoftSession()).digest(new Mechanism("SM3"), msg));
        long sum = 0;
        while (h.remaining() >= 4) sum += h.getInt() & 0xffffffffL;
        long mod = 1;
        for (int i = 0; i < digits; i++) mod *= 10;
        return String.format("%0" + digits + "d", (sum & 0xffffffffL) % mod);
    }
}
