// Replacement (real work): PKCS#7 signed data (BouncyCastle CMS, signing through the session) and enveloped data.
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

/**
 * The envelope uses the caller's own content key. With setIsSMP7(true) the content types are the GM/T 0010 ones.
 */
public class PKCS7 {
    static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"),
            GM_SIGNED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2"),
            GM_ENVELOPED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3"),
            SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    private final Session session;
    private boolean sm;

    public PKCS7(Session session) { this.session = session; }

    public void setIsSMP7(boolean sm) { this.sm = sm; }

    /** SignedData over data by each signer (its first certificate is its own); attach keeps the content inside. */
    public byte[] genP7_Sign(byte[] data, P7Param[] signers, boolean attach) throws PKIException {
        try {
            CMSSignedDataGenerator g = new CMSSignedDataGenerator();
            for (P7Param p : signers) {
                X509Cert[] certs = p.getCerts();
                g.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                        .build(new SessionSigner(session, p.getMechanism(), p.getKey()), new X509CertificateHolder(certs[0].getCertificate())));
                for (X509Cert c : certs) g.addCertificate(new X509CertificateHolder(c.getCertificate()));
            }
            ContentInfo ci = g.generate(new CMSProcessableByteArray(sm ? GM_DATA : CMSObjectIdentifiers.data, data), attach).toASN1Structure();
            return (sm ? new ContentInfo(GM_SIGNED, ci.getContent()) : ci).getEncoded("DER");
        } catch (Exception e) {
            throw SessionSigner.unwrap(e, "PKCS#7 sign");
        }
    }

    /** EnvelopedData: data under the given content key and cipher, the key sent to each recipient certificate. */
    public byte[] genP7_Env(byte[] data, P7Param p) throws PKIException {
        JKey key = p.getKey();
        Mechanism cm = p.getMechanism();
        ASN1EncodableVector ris = new ASN1EncodableVector();
        X509Cert[] certs = p.getCerts();
        Mechanism[] kms = p.getKeyMechanisms();
        for (int i = 0; i < certs.length; i++) {
            Mechanism km = kms[Math.min(i, kms.length - 1)];
            boolean sm2 = km.getMechanismType().toUpperCase().startsWith("SM2");
            AlgorithmIdentifier kalg = sm2 ? new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt)
                    : new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            byte[] ek = session.encrypt(km, certs[i].getPublicKey(), key.getKey());
            ris.add(new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(new IssuerAndSerialNumber(
                    certs[i].getCertificate().getIssuer(), certs[i].getSerialNumber())), kalg, new DEROctetString(ek))));
        }
        EncryptedContentInfo eci = new EncryptedContentInfo(sm ? GM_DATA : CMSObjectIdentifiers.data, contentAlg(cm, key),
                new DEROctetString(session.encrypt(cm, key, data)));
        try {
            return new ContentInfo(sm ? GM_ENVELOPED : CMSObjectIdentifiers.envelopedData,
                    new EnvelopedData(null, new DERSet(ris), eci, (ASN1Set) null)).getEncoded("DER");
        } catch (java.io.IOException e) {
            throw new PKIException(PKIException.CRYPTO, "encode PKCS#7 envelope", e);
        }
    }

    private static AlgorithmIdentifier contentAlg(Mechanism m, JKey key) throws PKIException {
        String n = m.getMechanismType().toUpperCase();
        if (n.startsWith("SM4")) return new AlgorithmIdentifier(SM4);
        if (n.contains("CBC") && m.getParam() instanceof CBCParam) {
            DEROctetString iv = new DEROctetString(((CBCParam) m.getParam()).getIv());
            if (n.startsWith("DESEDE")) return new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, iv);
            if (n.startsWith("AES")) {
                int len = key.getKey().length;
                return new AlgorithmIdentifier(len == 16 ? NISTObjectIdentifiers.id_aes128_CBC
                        : len == 24 ? NISTObjectIdentifiers.id_aes192_CBC : NISTObjectIdentifiers.id_aes256_CBC, iv);
            }
        }
        throw new PKIException(PKIException.UNSUPPORTED, "content cipher " + m);
    }
}
