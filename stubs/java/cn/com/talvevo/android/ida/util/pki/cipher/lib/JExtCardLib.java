// Stand-in for the hardware card library ("JHARD_ANDROID"): a plain in-memory card, not a device (see below).
package cn.com.talvevo.android.ida.util.pki.cipher.lib;

import cn.com.talvevo.android.ida.util.pki.cipher.JKey_Android;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.SoftLib;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The card of this process (one, kept in memory): containers of key pairs (signing, and encryption once one is
 * put there) and their certificates under a container id (CKID); a user PIN "123456" with 6 tries and an admin
 * PIN with 6 tries that unblocks it, empty as the SDK's unlock (CertSupport.unLockUserPin) passes it. Key pairs
 * are made on the card after the PIN is verified; their
 * private halves leave it only as JKey_Android handles (key type and CKID) and, for a backup, encrypted under
 * the backup password. Signing and decryption with a handle are done by the soft library with the card's key.
 * A session opened on the soft library is one of these without a card and does soft work (see JCrypto).
 */
public class JExtCardLib extends SoftLib {
    public static final String USER_PIN = "123456", ADMIN_PIN = "";
    public static final int MAX_TRIES = 6;

    private static final Map<String, JKeyPair[]> CONTAINERS = new LinkedHashMap<>();
    private static final Map<String, byte[][]> CERTS = new LinkedHashMap<>();
    private static String pin = USER_PIN, adminPin = ADMIN_PIN;
    private static int pinTries = MAX_TRIES, adminTries = MAX_TRIES;
    private static boolean verified;

    private final boolean card;

    /** The card library itself. */
    public JExtCardLib() { this(true); }

    /** card=false: the soft session that JCrypto hands out for "JSOFT_LIB". */
    public JExtCardLib(boolean card) { this.card = card; }

    public static PKIException noCard() {
        return new PKIException(PKIException.NO_DEVICE, "hardware card library not available");
    }

    /** The card as it comes new: no containers, default PINs, full tries. */
    public static synchronized void resetCard() {
        CONTAINERS.clear();
        CERTS.clear();
        pin = USER_PIN;
        adminPin = ADMIN_PIN;
        pinTries = adminTries = MAX_TRIES;
        verified = false;
    }

    private void onCard() throws PKIException {
        if (!card) throw noCard();
    }

    /** Checks the user PIN: false (one try less) when wrong; a blocked PIN fails without using a try. */
    public boolean verifyPin(byte[] p) throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) {
            if (pinTries == 0) throw new PKIException(PKIException.BAD_PASSWORD, "PIN blocked");
            verified = pin.equals(new String(p, StandardCharsets.UTF_8));
            pinTries = verified ? MAX_TRIES : pinTries - 1;
            return verified;
        }
    }

    /** Sets a new user PIN after checking the old one (as verifyPin). */
    public boolean changePin(byte[] oldPin, byte[] newPin) throws PKIException {
        if (!verifyPin(oldPin)) return false;
        synchronized (JExtCardLib.class) {
            pin = new String(newPin, StandardCharsets.UTF_8);
            return true;
        }
    }

    /** With the admin PIN, sets a new user PIN and gives back its tries; a wrong admin PIN uses an admin try. */
    public boolean unblockPin(byte[] admin, byte[] newPin) throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) {
            if (adminTries == 0) throw new PKIException(PKIException.BAD_PASSWORD, "admin PIN blocked");
            if (!adminPin.equals(new String(admin, StandardCharsets.UTF_8))) {
                adminTries--;
                return false;
            }
            adminTries = pinTries = MAX_TRIES;
            pin = new String(newPin, StandardCharsets.UTF_8);
            verified = false;
            return true;
        }
    }

    public int getPinTries() throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) { return pinTries; }
    }

    public int getAdminPinTries() throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) { return adminTries; }
    }

    /** On the card: a new container with a signing key pair; the private half is a handle holding its CKID. */
    @Override
    public JKeyPair generateKeyPair(Mechanism m, int bits) throws PKIException {
        if (!card) return super.generateKeyPair(m, bits);
        JKeyPair kp = super.generateKeyPair(m, bits);
        synchronized (JExtCardLib.class) {
            checkVerified();
            String ckid;
            do {
                ckid = Long.toHexString(Double.doubleToLongBits(Math.random())).toUpperCase();
            } while (CONTAINERS.containsKey(ckid));
            CONTAINERS.put(ckid, new JKeyPair[] {kp, null});
            return new JKeyPair(kp.getPublicKey(), handle(kp.getPrivateKey(), ckid));
        }
    }

    /** The container ids on the card. */
    public List<String> getContainers() throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) { return new ArrayList<>(CONTAINERS.keySet()); }
    }

    /**
     * Puts an encryption key pair into a container from an SM2EnvelopedKey {symAlgID, SM2Cipher of the SM4 key to
     * the container's signing key, BIT STRING public key, BIT STRING SM4-ECB-encrypted private value (its last 32
     * bytes)}, opened on the card.
     */
    public void importEnvelopedKeyPair(String ckid, byte[] envelope) throws PKIException {
        onCard();
        JKey signKey;
        synchronized (JExtCardLib.class) {
            checkVerified();
            signKey = container(ckid)[0].getPrivateKey();
        }
        JKey encKey;
        try {
            org.bouncycastle.asn1.ASN1Sequence s = org.bouncycastle.asn1.ASN1Sequence.getInstance(envelope);
            byte[] sk = super.decrypt(new Mechanism("SM2"), signKey, s.getObjectAt(1).toASN1Primitive().getEncoded("DER"));
            byte[] d = super.decrypt(new Mechanism("SM4_ECB").setPad2This(false), new JKey("SM4", sk),
                    org.bouncycastle.asn1.DERBitString.getInstance(s.getObjectAt(3)).getBytes());
            encKey = sm2PrivateKey(new java.math.BigInteger(1, Arrays.copyOfRange(d, Math.max(0, d.length - 32), d.length)));
        } catch (java.io.IOException | RuntimeException e) {
            throw new PKIException(PKIException.BAD_DATA, "not an SM2 key envelope", e);
        }
        synchronized (JExtCardLib.class) {
            container(ckid)[1] = new JKeyPair(publicOf(encKey), encKey);
        }
    }

    /** Writes the signing (enc=false) or encryption certificate of a container. */
    public void writeCert(String ckid, boolean enc, byte[] der) throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) {
            container(ckid);
            CERTS.computeIfAbsent(ckid, k -> new byte[2][])[enc ? 1 : 0] = der;
        }
    }

    /** The signing or encryption certificate of a container, or null. */
    public byte[] readCert(String ckid, boolean enc) throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) {
            byte[][] c = CERTS.get(ckid);
            return c == null ? null : c[enc ? 1 : 0];
        }
    }

    /** The public key of a container's signing (enc=false) or encryption key pair, or null. */
    public JKey getPublicKey(String ckid, boolean enc) throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) {
            JKeyPair[] c = CONTAINERS.get(ckid);
            return c == null || c[enc ? 1 : 0] == null ? null : c[enc ? 1 : 0].getPublicKey();
        }
    }

    public boolean deleteContainer(String ckid) throws PKIException {
        onCard();
        synchronized (JExtCardLib.class) {
            checkVerified();
            CERTS.remove(ckid);
            return CONTAINERS.remove(ckid) != null;
        }
    }

    /** The container's signing private key as PKCS#8, SM4-encrypted under the first 16 bytes of SM3(password). */
    public byte[] backupKeyPair(String ckid, byte[] password) throws PKIException {
        onCard();
        JKey key;
        synchronized (JExtCardLib.class) {
            checkVerified();
            key = container(ckid)[0].getPrivateKey();
        }
        return encrypt(new Mechanism("SM4_ECB"), backupKey(password), key.getKey());
    }

    /** A container ckid (new or replaced) with the key pair of a backup. */
    public void restoreKeyPair(String ckid, byte[] password, byte[] backup) throws PKIException {
        onCard();
        JKey key = SoftLib.privateKey(decrypt(new Mechanism("SM4_ECB"), backupKey(password), backup));
        synchronized (JExtCardLib.class) {
            checkVerified();
            CONTAINERS.put(ckid, new JKeyPair[] {new JKeyPair(publicOf(key), key), null});
        }
    }

    private JKey backupKey(byte[] password) throws PKIException {
        return new JKey("SM4", Arrays.copyOf(digest(new Mechanism("SM3"), password), 16));
    }

    @Override
    public byte[] sign(Mechanism m, JKey privateKey, byte[] data) throws PKIException {
        return super.sign(m, cardKey(privateKey), data);
    }

    @Override
    public byte[] decrypt(Mechanism m, JKey key, byte[] data) throws PKIException {
        return super.decrypt(m, cardKey(key), data);
    }

    /** Asymmetric decryption with a private key (the symmetric mechanism is what the card would keep the result under). */
    public byte[] asyDecrypt(Mechanism asym, JKey privateKey, byte[] data, Mechanism sym) throws PKIException {
        return decrypt(asym, privateKey, data);
    }

    public byte[] safeModelCal(byte[] data) throws PKIException {
        throw noCard();
    }

    /** A handle's key on the card (signing key; the encryption key for an "...Enc..." key type); other keys as they are. */
    private JKey cardKey(JKey key) throws PKIException {
        if (!(key instanceof JKey_Android)) return key;
        onCard();
        synchronized (JExtCardLib.class) {
            checkVerified();
            JKeyPair kp = container(new String(key.getKey(), StandardCharsets.UTF_8))[key.getKeyType().contains("Enc") ? 1 : 0];
            if (kp == null) throw new PKIException(PKIException.BAD_DATA, "no such key in the container");
            return kp.getPrivateKey();
        }
    }

    private static JKeyPair[] container(String ckid) throws PKIException {
        JKeyPair[] c = CONTAINERS.get(ckid);
        if (c == null) throw new PKIException(PKIException.BAD_DATA, "no container " + ckid + " on the card");
        return c;
    }

    private static void checkVerified() throws PKIException {
        if (!verified) throw new PKIException(PKIException.BAD_PASSWORD, "PIN not verified");
    }

    private static JKey_Android handle(JKey key, String ckid) {
        return new JKey_Android(isSM2(key) ? "SM2_PrivateID" : "RSA_PrivateID", ckid.getBytes(StandardCharsets.UTF_8));
    }
}
