// Replacement (real work): the soft key store, handing on to BouncyCastle (PKCS#8/PBES2, SM2, RSA) and the JDK.
package cn.com.talvevo.android.ida.util.pki.keystore;

import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.SoftLib;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * RSA keys and certificates live in a key-store file at the path the caller gives (own format: DER entries
 * {alias, certificate, PKCS#8 key encrypted with PBES2/AES-256}, with an HMAC-SHA256 under the store password);
 * SM2 keys live in SM2 key files (SMFileTool, SmSplitFile) beside a .cer. Keys made for a request wait, until
 * their certificate comes, in the store (RSA) or in this process (SM2, and keys written to request files).
 */
public class KeyStoreManager implements StorageManager {
    /** SM2 keys made for a request, by alias, until their certificate is saved. */
    private static final Map<String, JKey> PENDING = new ConcurrentHashMap<>();
    private final SoftLib lib = new SoftLib();
    private String privateKeyPassword;

    /** The password that protects private keys stored from now on (the store password when none is set). */
    public void setPrivateKeyPassWord(String pwd) { privateKeyPassword = pwd; }

    private String keyPwd(String ksPwd) { return privateKeyPassword != null ? privateKeyPassword : ksPwd; }

    // ---- requests ----

    public String genP10RequestWithSoftLib(String ks, String ksPwd, String dn, String alg, int keyLen, Object ext) throws PKIException {
        return newKeyRequest(ks, ksPwd, dn, alg, alg, keyLen, ext);
    }

    public String genP10Request4UpdateWithSoftLib(String ks, String ksPwd, String dn, String alg, int keyLen, Object ext) throws PKIException {
        return newKeyRequest(ks, ksPwd, dn, alg, alg, keyLen, ext);
    }

    public String genSM2P10RequestWithSoftLib(String ks, String dn, String signAlg, int keyLen, Object ext) throws PKIException {
        return newKeyRequest(ks, null, dn, "SM2", signAlg, keyLen, ext);
    }

    /** A new key pair and its request; the private key waits in the store at ks, or in this process when ks is empty. */
    private String newKeyRequest(String ks, String ksPwd, String dn, String keyAlg, String sigAlg, int keyLen, Object ext) throws PKIException {
        JKeyPair kp = lib.generateKeyPair(new Mechanism(keyAlg), keyLen);
        String p10 = request(dn, sigAlg, kp.getPublicKey(), kp.getPrivateKey(), ext);
        String alias = aliasOf(kp.getPublicKey());
        if (ks == null || ks.isEmpty()) {
            PENDING.put(alias, kp.getPrivateKey());
        } else {
            Store s = Store.load(ks, ksPwd);
            s.put(alias, null, kp.getPrivateKey(), keyPwd(ksPwd));
            s.save();
        }
        return p10;
    }

    public String genP10RequestWithSubject(String pubFile, String priFile, String pin, String dn, String alg, int keyLen) throws PKIException {
        return genP10RequestWithSubject(pubFile, priFile, pin, dn, alg, keyLen, null);
    }

    /**
     * A new key pair and its request: pubFile gets the request (one Base64 line), priFile the key encrypted with pin;
     * the key also waits in this process for its certificate.
     */
    public String genP10RequestWithSubject(String pubFile, String priFile, String pin, String dn, String alg, int keyLen, Object ext)
            throws PKIException {
        JKeyPair kp = lib.generateKeyPair(new Mechanism(alg), keyLen);
        String p10 = request(dn, alg, kp.getPublicKey(), kp.getPrivateKey(), ext);
        PENDING.put(aliasOf(kp.getPublicKey()), kp.getPrivateKey());
        write(pubFile, (p10 + "\n").getBytes(StandardCharsets.US_ASCII));
        write(priFile, encryptKey(kp.getPrivateKey(), pin));
        return p10;
    }

    /** A request for renewal, made with the entry's own key. */
    public String genUpdatedP10Request(String dn, String alg, KeyEntry old, String ks, String ksPwd, Object ext) throws PKIException {
        return request(dn, alg, SoftLib.publicOf(old.getKey()), old.getKey(), ext);
    }

    private String request(String dn, String alg, JKey pub, JKey priv, Object ext) throws PKIException {
        String sigAlg = alg.toUpperCase().contains("WITH") ? alg
                : SoftLib.isSM2(pub) ? "SM3withSM2Encryption" : "SHA256withRSAEncryption";
        return new String(new PKCS10(lib).generateCertificationRequestData_B64(sigAlg, dn, pub, ext, priv), StandardCharsets.US_ASCII);
    }

    // ---- the key-store file ----

    /** All entries that have a certificate (keys left out; see getKeyEntry), or null when there is no store file. */
    public List<KeyEntry> getKeyEntryList(String ks, String ksPwd) throws PKIException {
        if (!new File(ks).exists()) return null;
        Store s = Store.load(ks, ksPwd);
        List<KeyEntry> out = new ArrayList<>();
        for (String alias : s.entries.keySet()) if (s.cert(alias) != null) out.add(entry(alias, s.cert(alias), null));
        return out;
    }

    /** The entry with its key opened by keyPwd (null: the current key password), or null when the alias is absent. */
    public KeyEntry getKeyEntry(String ks, String ksPwd, String alias, String keyPwd) throws PKIException {
        Store s = Store.load(ks, ksPwd);
        if (!s.entries.containsKey(alias)) return null;
        return entry(alias, s.cert(alias), s.key(alias, keyPwd != null ? keyPwd : keyPwd(ksPwd)));
    }

    public X509Cert getCertEntry(String ks, String ksPwd, String alias) throws PKIException {
        return Store.load(ks, ksPwd).cert(alias);
    }

    /** Deletes alias and alias+suffix (and a key still waiting under alias); true when something was deleted. */
    public boolean delAlias(String ks, String ksPwd, String alias, String suffix) throws PKIException {
        boolean done = PENDING.remove(alias) != null;
        if (!new File(ks).exists()) return done;
        Store s = Store.load(ks, ksPwd);
        done |= s.entries.remove(alias) != null;
        done |= s.entries.remove(alias + suffix) != null;
        s.save();
        return done;
    }

    public void saveEnvCertToKeyStore(String ks, String ksPwd, KeyEntry e, String alias) throws PKIException {
        Store s = Store.load(ks, ksPwd);
        s.put(alias, e.getCert(), e.getKey(), keyPwd(ksPwd));
        s.save();
    }

    /** Puts the certificate with the key it belongs to: one waiting in this process, else the stored one. */
    public void setKeyCertWithSoftLib(String ks, String ksPwd, X509Cert cert) throws PKIException {
        Store s = Store.load(ks, ksPwd);
        String alias = aliasOf(cert.getPublicKey());
        JKey waiting = PENDING.remove(alias);
        if (waiting != null) {
            s.put(alias, cert, waiting, keyPwd(ksPwd));
        } else {
            s.setCert(alias, cert, true);
        }
        s.save();
    }

    public void addKeyCertWithPfx(String ks, String ksPwd, JKey key, X509Cert[] chain) throws PKIException {
        addKeyCertWithPfxWithalias(ks, ksPwd, key, chain, aliasOf(chain[0].getPublicKey()));
    }

    public void addKeyCertWithPfxWithalias(String ks, String ksPwd, JKey key, X509Cert[] chain, String alias) throws PKIException {
        Store s = Store.load(ks, ksPwd);
        s.put(alias, chain[0], key, keyPwd(ksPwd));
        s.save();
    }

    /**
     * A signing certificate for its stored key, and the encryption certificate with its key as the CA sent it:
     * encSessionKey (Base64) is the session key encrypted to the signing key, encPrivKey (Base64) the PKCS#8 (or
     * PKCS#1) encryption key encrypted under sessionKeyAlg (see unwrapKey). keyPair, when given, holds the signing key.
     */
    public void setDoubleKeyCertWithSoftLib(String ks, String suffix, String ksPwd, X509Cert sign, X509Cert enc,
            String encSessionKey, String sessionKeyAlg, String encPrivKey, JKeyPair keyPair) throws PKIException {
        Store s = Store.load(ks, ksPwd);
        String alias = aliasOf(sign.getPublicKey());
        JKey signKey = keyPair != null && keyPair.getPrivateKey() != null ? keyPair.getPrivateKey() : s.key(alias, keyPwd(ksPwd));
        if (signKey == null) throw new PKIException(PKIException.BAD_DATA, "no private key for the signing certificate");
        s.put(alias, sign, signKey, keyPwd(ksPwd));
        s.put(alias + suffix, enc, unwrapKey(signKey, encSessionKey, sessionKeyAlg, encPrivKey), keyPwd(ksPwd));
        s.save();
    }

    /** Both certificates for keys already in the store (the encryption one is kept alone when it has no key). */
    public void setDoubleKeyCertWithSoftLibByDelay(String ks, String suffix, String ksPwd, X509Cert sign, X509Cert enc) throws PKIException {
        Store s = Store.load(ks, ksPwd);
        String alias = aliasOf(sign.getPublicKey());
        s.setCert(alias, sign, true);
        s.setCert(alias + suffix, enc, false);
        s.save();
    }

    /** The certificate with the key of priFile (made by genP10RequestWithSubject, opened with pin). */
    public void setKeyCertWithP7b(String ks, String ksPwd, String priFile, X509Cert cert, String pin) throws PKIException {
        JKey key = readKeyFile(priFile, pin, cert);
        Store s = Store.load(ks, ksPwd);
        s.put(aliasOf(cert.getPublicKey()), cert, key, pin);
        s.save();
    }

    public void setDoubleKeyCertWithP7b(String ks, String suffix, String ksPwd, X509Cert sign, X509Cert enc, String encSessionKey,
            String sessionKeyAlg, String encPrivKey, String pin, String priFile) throws PKIException {
        JKey signKey = readKeyFile(priFile, pin, sign);
        Store s = Store.load(ks, ksPwd);
        String alias = aliasOf(sign.getPublicKey());
        s.put(alias, sign, signKey, pin);
        s.put(alias + suffix, enc, unwrapKey(signKey, encSessionKey, sessionKeyAlg, encPrivKey), pin);
        s.save();
    }

    // ---- SM2 key files ----

    /** The certificate with the SM2 key made for its request: writes jFile (whole and in pieces) and cerFile. */
    public void setSM2KeyCertWithSoftLib(String jFile, String cerFile, String pwd, X509Cert cert, Object unused1, Object unused2)
            throws PKIException {
        String alias = aliasOf(cert.getPublicKey());
        writeSM2(jFile, cerFile, pwd, cert, pending(alias));
        PENDING.remove(alias);
    }

    /** The certificate with the key of the existing SM2 key file p12; writes the .jit files beside it and cerFile. */
    public void setSM2KeyCertWithSoftLibByDelay(String p12, String cerFile, String pwd, X509Cert cert) throws PKIException {
        writeSM2(jitOf(p12), cerFile, pwd, cert, readSM2(p12, pwd));
    }

    public void setSplitSM2KeyCertByDelay(String jFile, JKey key, String cerFile, String pwd, X509Cert cert) throws PKIException {
        writeSM2(jFile, cerFile, pwd, cert, key);
    }

    /** Signing certificate with its waiting key, encryption certificate with the key unwrapped from envelope. */
    public void setDoubleSM2KeyCertWithSoftLib(String jFile, String cerFile, String dJFile, String dCerFile, String pwd,
            X509Cert sign, X509Cert enc, byte[] envelope) throws PKIException {
        String alias = aliasOf(sign.getPublicKey());
        JKey signKey = pending(alias);
        JKey encKey = unwrapSM2(signKey, envelope);
        writeSM2(jFile, cerFile, pwd, sign, signKey);
        writeSM2(dJFile, dCerFile, pwd, enc, encKey);
        PENDING.remove(alias);
    }

    public void setDoubleSM2KeyCertWithSoftLibByDelay(String p12, String cerFile, String dP12, String dCerFile, String pwd,
            X509Cert sign, X509Cert enc) throws PKIException {
        JKey signKey = readSM2(p12, pwd), encKey = readSM2(dP12, pwd);
        writeSM2(jitOf(p12), cerFile, pwd, sign, signKey);
        writeSM2(jitOf(dP12), dCerFile, pwd, enc, encKey);
    }

    public void setSplitDoubleSM2KeyCertWithDelay(JKey signKey, JKey encKey, String jFile, String cerFile, String dJFile,
            String dCerFile, String pwd, X509Cert sign, X509Cert enc) throws PKIException {
        writeSM2(jFile, cerFile, pwd, sign, signKey);
        writeSM2(dJFile, dCerFile, pwd, enc, encKey);
    }

    public void setSM2KeyCertWithP7b(String jFile, String cerFile, String pin, X509Cert cert, String priFile) throws PKIException {
        writeSM2(jFile, cerFile, pin, cert, readKeyFile(priFile, pin, cert));
    }

    public void setDoubleSM2KeyCertWithP7b(String jFile, String cerFile, String dJFile, String dCerFile, String pin,
            X509Cert sign, X509Cert enc, byte[] envelope, String priFile) throws PKIException {
        JKey signKey = readKeyFile(priFile, pin, sign);
        JKey encKey = unwrapSM2(signKey, envelope);
        writeSM2(jFile, cerFile, pin, sign, signKey);
        writeSM2(dJFile, dCerFile, pin, enc, encKey);
    }

    private static JKey pending(String alias) throws PKIException {
        JKey k = PENDING.get(alias);
        if (k == null) throw new PKIException(PKIException.BAD_DATA, "no private key was made for this certificate");
        return k;
    }

    private static String jitOf(String p12) { return p12.endsWith("p12") ? p12.substring(0, p12.length() - 3) + "jit" : p12 + ".jit"; }

    private static JKey readSM2(String file, String pwd) throws PKIException {
        SMFileTool.parseSMFile(file, pwd);
        return SMFileTool.getPrvKey();
    }

    private static void writeSM2(String jFile, String cerFile, String pwd, X509Cert cert, JKey key) throws PKIException {
        checkPair(cert, key);
        try {
            SmSplitFile.genAllSm2File(SMFileTool.genSM2FileFromJIT(pwd, cert, key), jFile);
            SmSplitFile.createsm2File(cert.getEncoded(), cerFile);
        } catch (IOException e) {
            throw new PKIException(PKIException.IO, "write " + jFile, e);
        }
    }

    // ---- keys ----

    /** Base64 of the SHA-1 of the public key: the alias the SDK also computes for a certificate or a request. */
    private String aliasOf(JKey publicKey) throws PKIException {
        return Base64.encodeToString(lib.digest(new Mechanism("SHA1"), publicKey.getKey()));
    }

    private static void checkPair(X509Cert cert, JKey key) throws PKIException {
        if (!Arrays.equals(cert.getPublicKey().getKey(), SoftLib.publicOf(key).getKey()))
            throw new PKIException(PKIException.BAD_DATA, "the certificate does not belong to this private key");
    }

    private static JKey readKeyFile(String priFile, String pin, X509Cert cert) throws PKIException {
        try {
            JKey key = decryptKey(Files.readAllBytes(new File(priFile).toPath()), pin);
            checkPair(cert, key);
            return key;
        } catch (IOException e) {
            throw new PKIException(PKIException.IO, "read " + priFile, e);
        }
    }

    private static byte[] encryptKey(JKey key, String pwd) throws PKIException {
        try {
            return new PKCS8EncryptedPrivateKeyInfoBuilder(SoftLib.privateKeyInfo(key))
                    .build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(SoftLib.BC)
                            .build(pwd == null ? new char[0] : pwd.toCharArray())).getEncoded();
        } catch (Exception e) {
            throw e instanceof PKIException ? (PKIException) e : new PKIException(PKIException.CRYPTO, "encrypt private key", e);
        }
    }

    private static JKey decryptKey(byte[] data, String pwd) throws PKIException {
        try {
            return SoftLib.privateKey(new PKCS8EncryptedPrivateKeyInfo(data).decryptPrivateKeyInfo(
                    new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(SoftLib.BC)
                            .build(pwd == null ? new char[0] : pwd.toCharArray())).getEncoded());
        } catch (Exception e) {
            throw new PKIException(PKIException.BAD_PASSWORD, "wrong password or damaged key", e);
        }
    }

    /**
     * The CA's encryption key: the session key is decrypted with the signing key (SM2 or RSA PKCS#1 v1.5), then
     * encPrivKey with it under sessionKeyAlg ("SM4", "DESede", "AES", ... as ECB with PKCS#7 padding, or a full
     * mechanism name; with CBC the IV is the first block of encPrivKey).
     */
    private JKey unwrapKey(JKey signKey, String encSessionKey, String sessionKeyAlg, String encPrivKey) throws PKIException {
        byte[] sk = lib.decrypt(new Mechanism(SoftLib.isSM2(signKey) ? "SM2_RAW" : "RSA/ECB/PKCS1PADDING"), signKey, Base64.decode(encSessionKey));
        String alg = sessionKeyAlg.replace('_', '/');
        String name = alg.contains("/") ? alg : alg + "/ECB/PKCS7Padding";
        byte[] data = Base64.decode(encPrivKey);
        Mechanism m = new Mechanism(name);
        if (name.toUpperCase().contains("/CBC")) {
            int block = name.toUpperCase().startsWith("DES") ? 8 : 16;
            cn.com.talvevo.ida.util.pki.cipher.param.CBCParam iv = new cn.com.talvevo.ida.util.pki.cipher.param.CBCParam();
            iv.setIv(Arrays.copyOf(data, block));
            m.setParam(iv);
            data = Arrays.copyOfRange(data, block, data.length);
        }
        byte[] der = lib.decrypt(m, new JKey(name.split("/")[0], sk), data);
        try {
            return SoftLib.privateKey(PrivateKeyInfo.getInstance(der).getEncoded());
        } catch (Exception notPkcs8) {
            try {
                return SoftLib.privateKey(new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                        RSAPrivateKey.getInstance(der)).getEncoded());
            } catch (Exception e) {
                throw new PKIException(PKIException.BAD_DATA, "the encryption key is neither PKCS#8 nor PKCS#1", e);
            }
        }
    }

    /**
     * The SM2 encryption key from the CA's envelope: a GM/T 0009 SM2EnvelopedKey {symAlgID, symEncryptedKey SM2Cipher,
     * publicKey BIT STRING, encryptedPrivateKey BIT STRING}, or a PKCS#7 SignedAndEnvelopedData whose first recipient
     * holds the SM2-encrypted session key and whose content is the encrypted key. The session key is SM2-decrypted
     * with the signing key; the private value is SM4-ECB-decrypted (no padding) and is its last 32 bytes.
     */
    private JKey unwrapSM2(JKey signKey, byte[] envelope) throws PKIException {
        byte[] keyCipher, encPriv;
        try {
            ASN1Sequence s = ASN1Sequence.getInstance(envelope);
            if (s.getObjectAt(0) instanceof ASN1Integer) {
                ASN1Sequence ri = ASN1Sequence.getInstance(org.bouncycastle.asn1.ASN1Set.getInstance(s.getObjectAt(1)).getObjectAt(0));
                keyCipher = ASN1OctetString.getInstance(ri.getObjectAt(3)).getOctets();
                ASN1Sequence eci = ASN1Sequence.getInstance(s.getObjectAt(3));
                encPriv = ASN1OctetString.getInstance((ASN1TaggedObject) eci.getObjectAt(2), false).getOctets();
            } else {
                keyCipher = s.getObjectAt(1).toASN1Primitive().getEncoded("DER");
                encPriv = DERBitString.getInstance(s.getObjectAt(3)).getBytes();
            }
        } catch (IOException | RuntimeException e) {
            throw new PKIException(PKIException.BAD_DATA, "not an SM2 key envelope", e);
        }
        byte[] sk = lib.decrypt(new Mechanism("SM2_RAW"), signKey, keyCipher);
        byte[] d = lib.decrypt(new Mechanism("SM4_ECB").setPad2This(false), new JKey("SM4", sk), encPriv);
        return SoftLib.sm2PrivateKey(new BigInteger(1, Arrays.copyOfRange(d, Math.max(0, d.length - 32), d.length)));
    }

    private static KeyEntry entry(String alias, X509Cert cert, JKey key) {
        KeyEntry e = new KeyEntry();
        e.setAilas(alias);
        e.setCert(cert);
        e.setKey(key);
        return e;
    }

    private static void write(String path, byte[] data) throws PKIException {
        try {
            SmSplitFile.createsm2File(data, path);
        } catch (IOException e) {
            throw new PKIException(PKIException.IO, "write " + path, e);
        }
    }

    /** The key-store file: alias -> {certificate DER, encrypted PKCS#8}, either part may be absent. */
    private static final class Store {
        final String path, pwd;
        final Map<String, byte[][]> entries = new LinkedHashMap<>();

        private Store(String path, String pwd) {
            this.path = path;
            this.pwd = pwd == null ? "" : pwd;
        }

        static Store load(String path, String pwd) throws PKIException {
            Store s = new Store(path, pwd);
            File f = new File(path);
            if (!f.exists()) return s;
            try {
                ASN1Sequence top = ASN1Sequence.getInstance(Files.readAllBytes(f.toPath()));
                ASN1Sequence list = ASN1Sequence.getInstance(top.getObjectAt(0));
                if (!Arrays.equals(s.mac(list.getEncoded("DER")), ASN1OctetString.getInstance(top.getObjectAt(1)).getOctets()))
                    throw new PKIException(PKIException.BAD_PASSWORD, "wrong key store password or damaged key store");
                for (ASN1Encodable e : list) {
                    ASN1Sequence en = ASN1Sequence.getInstance(e);
                    s.entries.put(DERUTF8String.getInstance(en.getObjectAt(0)).getString(),
                            new byte[][] {opt(en.getObjectAt(1)), opt(en.getObjectAt(2))});
                }
                return s;
            } catch (IOException | RuntimeException e) {
                throw new PKIException(PKIException.BAD_DATA, "damaged key store " + path, e);
            }
        }

        private static byte[] opt(ASN1Encodable e) {
            byte[] b = ASN1OctetString.getInstance(e).getOctets();
            return b.length == 0 ? null : b;
        }

        void save() throws PKIException {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (Map.Entry<String, byte[][]> e : entries.entrySet()) {
                byte[][] b = e.getValue();
                v.add(new DERSequence(new ASN1Encodable[] {new DERUTF8String(e.getKey()),
                        new DEROctetString(b[0] == null ? new byte[0] : b[0]), new DEROctetString(b[1] == null ? new byte[0] : b[1])}));
            }
            try {
                DERSequence list = new DERSequence(v);
                write(path, new DERSequence(new ASN1Encodable[] {list, new DEROctetString(mac(list.getEncoded("DER")))}).getEncoded("DER"));
            } catch (IOException e) {
                throw new PKIException(PKIException.IO, "encode key store", e);
            }
        }

        private byte[] mac(byte[] data) {
            SHA256Digest d = new SHA256Digest();
            byte[] k = new byte[32], p = pwd.getBytes(StandardCharsets.UTF_8);
            d.update(p, 0, p.length);
            d.doFinal(k, 0);
            HMac mac = new HMac(new SHA256Digest());
            mac.init(new KeyParameter(k));
            mac.update(data, 0, data.length);
            byte[] out = new byte[32];
            mac.doFinal(out, 0);
            return out;
        }

        void put(String alias, X509Cert cert, JKey key, String keyPwd) throws PKIException {
            entries.put(alias, new byte[][] {cert == null ? null : cert.getEncoded(), key == null ? null : encryptKey(key, keyPwd)});
        }

        /** Sets the certificate of an entry; with needKey the entry must exist and hold a key. */
        void setCert(String alias, X509Cert cert, boolean needKey) throws PKIException {
            byte[][] b = entries.get(alias);
            if (needKey && (b == null || b[1] == null)) throw new PKIException(PKIException.BAD_DATA, "no private key for this certificate");
            entries.put(alias, new byte[][] {cert.getEncoded(), b == null ? null : b[1]});
        }

        X509Cert cert(String alias) throws PKIException {
            byte[][] b = entries.get(alias);
            return b == null || b[0] == null ? null : new X509Cert(b[0]);
        }

        JKey key(String alias, String keyPwd) throws PKIException {
            byte[][] b = entries.get(alias);
            return b == null || b[1] == null ? null : decryptKey(b[1], keyPwd);
        }
    }
}
