// Stand-in for the hardware card library ("JHARD_ANDROID"): there is no card, so every card operation fails.
package cn.com.talvevo.android.ida.util.pki.cipher.lib;

import cn.com.talvevo.android.ida.util.pki.cipher.JKey_Android;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.SoftLib;

/**
 * A session opened on the soft library is one of these without a card and does soft work (see JCrypto).
 */
public class JExtCardLib extends SoftLib {
    private final boolean card;

    /** The card library itself. */
    public JExtCardLib() { this(true); }

    /** card=false: the soft session that JCrypto hands out for "JSOFT_LIB". */
    public JExtCardLib(boolean card) { this.card = card; }

    public static PKIException noCard() {
        return new PKIException(PKIException.NO_DEVICE, "hardware card library not available");
    }

    public boolean verifyPin(byte[] pin) throws PKIException {
        throw noCard();
    }

    /** Asymmetric decryption with a private key (the symmetric mechanism is what the card would keep the result under). */
    public byte[] asyDecrypt(Mechanism asym, JKey privateKey, byte[] data, Mechanism sym) throws PKIException {
        if (card || privateKey instanceof JKey_Android) throw noCard();
        return decrypt(asym, privateKey, data);
    }

    public byte[] safeModelCal(byte[] data) throws PKIException {
        throw noCard();
    }
}
