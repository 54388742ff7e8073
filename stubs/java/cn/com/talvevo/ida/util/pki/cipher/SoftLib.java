// Replacement (real work): the soft "JSOFT_LIB" session over the BouncyCastle lightweight API, and the shared key codec.
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

/**
 * Never uses the provider registered under the name BC (on Android it lacks SM2/SM3/SM4); where JCA is needed
 * the private provider instance {@link #BC} is passed.
 */
public class SoftLib implements Session {
    /** A private full BouncyCastle provider for the JCA-based parts (PKCS#12); never looked up by name. */
    public static final Provider BC = new BouncyCastleProvider();
    public static final ECNamedDomainParameters SM2_CURVE =
            new ECNamedDomainParameters(GMObjectIdentifiers.sm2p256v1, GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1));
    static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public byte[] digest(Mechanism m, byte[] data) throws PKIException {
        Digest d = digestOf(m.getMechanismType());
        d.update(data, 0, data.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    @Override
    public byte[] encrypt(Mechanism m, JKey key, byte[] data) throws PKIException { return crypt(true, m, key, data); }

    @Override
    public byte[] decrypt(Mechanism m, JKey key, byte[] data) throws PKIException { return crypt(false, m, key, data); }

    @Override
    public byte[] sign(Mechanism m, JKey privateKey, byte[] data) throws PKIException {
        try {
            Signer s = signerOf(m);
            s.init(true, new ParametersWithRandom(privateParam(privateKey), RANDOM));
            s.update(data, 0, data.length);
            return s.generateSignature();
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.CRYPTO, "sign " + m, e);
        }
    }

    @Override
    public boolean verifySign(Mechanism m, JKey publicKey, byte[] data, byte[] signature) throws PKIException {
        try {
            Signer s = signerOf(m);
            s.init(false, publicParam(publicKey));
            s.update(data, 0, data.length);
            return s.verifySignature(signature);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.CRYPTO, "verify " + m, e);
        }
    }

    @Override
    public byte[] mac(Mechanism m, JKey key, byte[] data) throws PKIException {
        String n = m.getMechanismType().toUpperCase();
        if (!n.startsWith("HMAC")) throw unsupported(m);
        HMac mac = new HMac(digestOf(n.substring(4)));
        mac.init(new KeyParameter(key.getKey()));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** A random symmetric key; the length is in bytes (a value above 64 is taken as bits). */
    @Override
    public JKey generateKey(Mechanism m, int length) throws PKIException {
        byte[] k = new byte[length > 64 ? length / 8 : length];
        RANDOM.nextBytes(k);
        return new JKey(m.getMechanismType(), k);
    }

    /** An "RSA" key pair of the given bits, or an "SM2" pair on sm2p256v1. */
    @Override
    public JKeyPair generateKeyPair(Mechanism m, int bits) throws PKIException {
        boolean sm2 = m.getMechanismType().toUpperCase().startsWith("SM2");
        AsymmetricCipherKeyPair kp;
        if (sm2) {
            ECKeyPairGenerator g = new ECKeyPairGenerator();
            g.init(new ECKeyGenerationParameters(SM2_CURVE, RANDOM));
            kp = g.generateKeyPair();
        } else if (m.getMechanismType().toUpperCase().startsWith("RSA")) {
            RSAKeyPairGenerator g = new RSAKeyPairGenerator();
            g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, bits <= 0 ? 2048 : bits, 100));
            kp = g.generateKeyPair();
        } else {
            throw unsupported(m);
        }
        try {
            return new JKeyPair(new JKey(sm2 ? JKey.SM2_PUBLIC : JKey.RSA_PUBLIC,
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(kp.getPublic()).getEncoded("DER")),
                    new JKey(sm2 ? JKey.SM2_PRIVATE : JKey.RSA_PRIVATE,
                            PrivateKeyInfoFactory.createPrivateKeyInfo(kp.getPrivate()).getEncoded("DER")));
        } catch (IOException e) {
            throw new PKIException(PKIException.CRYPTO, "encode key pair", e);
        }
    }

    private byte[] crypt(boolean enc, Mechanism m, JKey key, byte[] data) throws PKIException {
        String n = m.getMechanismType().toUpperCase().replace('_', '/');
        try {
            if (n.startsWith("SM2")) return enc ? sm2Encrypt(key, data) : sm2Decrypt(key, data);
            if (n.startsWith("RSA")) {
                AsymmetricBlockCipher c = new PKCS1Encoding(new RSABlindedEngine());
                c.init(enc, enc ? new ParametersWithRandom(publicParam(key), RANDOM) : privateParam(key));
                return c.processBlock(data, 0, data.length);
            }
            String[] p = n.split("/");
            BlockCipher e;
            switch (p[0]) {
                case "SM4": case "SMS4": e = new SM4Engine(); break;
                case "AES": e = AESEngine.newInstance(); break;
                case "DESEDE": case "3DES": e = new DESedeEngine(); break;
                case "DES": e = new DESEngine(); break;
                default: throw unsupported(m);
            }
            CipherParameters kp = new KeyParameter(key.getKey());
            if (p.length > 1 && "CBC".equals(p[1])) {
                if (!(m.getParam() instanceof CBCParam)) throw new PKIException(PKIException.BAD_DATA, m + " needs a CBCParam");
                kp = new ParametersWithIV(kp, ((CBCParam) m.getParam()).getIv());
                e = CBCBlockCipher.newInstance(e);
            } else if (p.length > 1 && !"ECB".equals(p[1])) {
                throw unsupported(m);
            }
            boolean pad = m.isPad() && !(p.length > 2 && "NOPADDING".equals(p[2]));
            BufferedBlockCipher c = pad ? new PaddedBufferedBlockCipher(e, new PKCS7Padding()) : new DefaultBufferedBlockCipher(e);
            c.init(enc, kp);
            byte[] out = new byte[c.getOutputSize(data.length)];
            int len = c.processBytes(data, 0, data.length, out, 0);
            len += c.doFinal(out, len);
            return Arrays.copyOf(out, len);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.CRYPTO, (enc ? "encrypt " : "decrypt ") + m, e);
        }
    }

    /** SM2 encryption; the result is the GM/T 0009 SM2Cipher SEQUENCE {x, y, hash, ciphertext}. */
    private static byte[] sm2Encrypt(JKey key, byte[] data) throws Exception {
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(true, new ParametersWithRandom(publicParam(key), RANDOM));
        byte[] raw = e.processBlock(data, 0, data.length);
        return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 1, 33))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))),
                new DEROctetString(Arrays.copyOfRange(raw, 65, 97)),
                new DEROctetString(Arrays.copyOfRange(raw, 97, raw.length))}).getEncoded("DER");
    }

    /**
     * SM2 decryption of an SM2Cipher SEQUENCE {x, y, hash, ciphertext} (a form with an extra element before the
     * ciphertext is taken too) or of raw C1||C3||C2 bytes (first byte 0x04).
     */
    private static byte[] sm2Decrypt(JKey key, byte[] data) throws Exception {
        byte[] raw = data;
        if (data.length > 0 && data[0] == 0x30) {
            ASN1Sequence s = ASN1Sequence.getInstance(data);
            raw = org.bouncycastle.util.Arrays.concatenate(new byte[] {4},
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(0)).getValue()),
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(1)).getValue()));
            raw = org.bouncycastle.util.Arrays.concatenate(raw, ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets(),
                    ASN1OctetString.getInstance(s.getObjectAt(s.size() - 1)).getOctets());
        }
        SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
        e.init(false, privateParam(key));
        return e.processBlock(raw, 0, raw.length);
    }

    /** "SHA1", "SHA-256", "SM3", "MD5", ... */
    public static Digest digestOf(String name) throws PKIException {
        switch (name.toUpperCase().replace("-", "")) {
            case "SM3": return new SM3Digest();
            case "SHA1": return new SHA1Digest();
            case "SHA224": return new SHA224Digest();
            case "SHA256": return new SHA256Digest();
            case "SHA384": return new SHA384Digest();
            case "SHA512": return new SHA512Digest();
            case "MD5": return new MD5Digest();
            default: throw new PKIException(PKIException.UNSUPPORTED, "digest " + name);
        }
    }

    /** "&lt;DIGEST&gt;with&lt;SM2|RSA&gt;[Encryption]", any case; the mechanism, not the key label, picks the algorithm. */
    private static Signer signerOf(Mechanism m) throws PKIException {
        String n = m.getMechanismType().toUpperCase();
        int i = n.indexOf("WITH");
        if (i <= 0) throw unsupported(m);
        Digest d = digestOf(n.substring(0, i));
        String alg = n.substring(i + 4);
        if (alg.startsWith("SM2")) return new SM2Signer(d);
        if (alg.startsWith("RSA")) return new RSADigestSigner(d);
        throw unsupported(m);
    }

    static PKIException unsupported(Mechanism m) {
        return new PKIException(PKIException.UNSUPPORTED, "mechanism " + m);
    }

    /** Whether the key is an SM2 (EC) key, judged from its bytes. */
    public static boolean isSM2(JKey key) {
        try {
            return (key.getKeyType() != null && key.getKeyType().toUpperCase().startsWith("SM2"))
                    || publicOrPrivate(key) instanceof ECKeyParameters;
        } catch (PKIException e) {
            return false;
        }
    }

    private static AsymmetricKeyParameter publicOrPrivate(JKey key) throws PKIException {
        try {
            return publicParam(key);
        } catch (PKIException e) {
            return privateParam(key);
        }
    }

    /** A public key from a SubjectPublicKeyInfo, or from a bare SM2 point (64 bytes X||Y, or 65 bytes 04||X||Y). */
    public static AsymmetricKeyParameter publicParam(JKey key) throws PKIException {
        byte[] b = key.getKey();
        try {
            if (b.length == 64 || (b.length == 65 && b[0] == 4)) {
                byte[] p = b.length == 64 ? org.bouncycastle.util.Arrays.prepend(b, (byte) 4) : b;
                return new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(p), SM2_CURVE);
            }
            return PublicKeyFactory.createKey(normalise(SubjectPublicKeyInfo.getInstance(b)));
        } catch (Exception e) {
            throw new PKIException(PKIException.BAD_DATA, "not a public key", e);
        }
    }

    /** A private key from PKCS#8, or a bare 32-byte SM2 private value. */
    public static AsymmetricKeyParameter privateParam(JKey key) throws PKIException {
        byte[] b = key.getKey();
        try {
            if (b.length == 32) return new ECPrivateKeyParameters(new BigInteger(1, b), SM2_CURVE);
            return PrivateKeyFactory.createKey(PrivateKeyInfo.getInstance(b));
        } catch (Exception e) {
            throw new PKIException(PKIException.BAD_DATA, "not a private key", e);
        }
    }

    /** A typed JKey ("SM2_Private" for EC keys, else "RSA_Private") of PKCS#8 bytes. */
    public static JKey privateKey(byte[] pkcs8) {
        boolean ec = PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey);
        return new JKey(ec ? JKey.SM2_PRIVATE : JKey.RSA_PRIVATE, pkcs8);
    }

    /** The PKCS#8 structure of a private key (a bare SM2 value becomes one too). */
    public static PrivateKeyInfo privateKeyInfo(JKey key) throws PKIException {
        try {
            return PrivateKeyInfoFactory.createPrivateKeyInfo(privateParam(key));
        } catch (IOException e) {
            throw new PKIException(PKIException.CRYPTO, "encode private key", e);
        }
    }

    /** PKCS#8 of an SM2 private value d. */
    public static JKey sm2PrivateKey(BigInteger d) throws PKIException {
        try {
            return new JKey(JKey.SM2_PRIVATE, PrivateKeyInfoFactory.createPrivateKeyInfo(new ECPrivateKeyParameters(d, SM2_CURVE)).getEncoded("DER"));
        } catch (IOException e) {
            throw new PKIException(PKIException.CRYPTO, "encode SM2 key", e);
        }
    }

    /**
     * The JKey of a public key in one canonical DER SubjectPublicKeyInfo form, so the bytes of one key agree
     * whether they come from a certificate or a request. Typed "SM2_Public" (EC keys) or "RSA_Public".
     */
    public static JKey publicKey(SubjectPublicKeyInfo spki) throws PKIException {
        try {
            AsymmetricKeyParameter k = PublicKeyFactory.createKey(normalise(spki));
            return new JKey(k instanceof ECKeyParameters ? JKey.SM2_PUBLIC : JKey.RSA_PUBLIC,
                    SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(k).getEncoded("DER"));
        } catch (Exception e) {
            throw new PKIException(PKIException.BAD_DATA, "not a public key", e);
        }
    }

    /** The public key that belongs to a private one. */
    public static JKey publicOf(JKey privateKey) throws PKIException {
        AsymmetricKeyParameter k = privateParam(privateKey);
        try {
            if (k instanceof ECPrivateKeyParameters) {
                ECPrivateKeyParameters p = (ECPrivateKeyParameters) k;
                ECPublicKeyParameters pub = new ECPublicKeyParameters(p.getParameters().getG().multiply(p.getD()).normalize(), p.getParameters());
                return publicKey(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pub));
            }
            org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters r = (org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters) k;
            return publicKey(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(
                    new org.bouncycastle.crypto.params.RSAKeyParameters(false, r.getModulus(), r.getPublicExponent())));
        } catch (IOException | ClassCastException e) {
            throw new PKIException(PKIException.BAD_DATA, "no public key for this private key", e);
        }
    }

    /** SM2 keys sometimes name the SM2 algorithm OID instead of id-ecPublicKey with the sm2p256v1 curve. */
    private static SubjectPublicKeyInfo normalise(SubjectPublicKeyInfo spki) {
        ASN1ObjectIdentifier alg = spki.getAlgorithm().getAlgorithm();
        if (alg.equals(GMObjectIdentifiers.sm2p256v1) || alg.equals(GMObjectIdentifiers.sm2encrypt)
                || (alg.equals(X9ObjectIdentifiers.id_ecPublicKey) && spki.getAlgorithm().getParameters() == null)) {
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
                    spki.getPublicKeyData());
        }
        return spki;
    }
}
