/*
 * Builds Base64 outputs for the key import. cert2P7B wraps one Base64 certificate in a DER-encoded
 * P7B. parserPri assembles a four-element sequence and DER-encodes it: an SM4 algorithm
 * identifier, an ASN.1 sequence read from one input, a public key cut from another input, and the
 * encrypted key bits.
 */
package cn.com.talvevo.mctk.thirdca.cert;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * <p>
 * 类描述：密钥交换的工具类
 */
public class TransUtil {

    /**
     * The bundle always holds exactly one certificate, the decoded input.
     */
    public static String cert2P7B(String cert) throws PKIException {
        X509Cert[] certs = new X509Cert[1];
        X509Cert x509Cert = new X509Cert(Base64.decode(cert));
        certs[0] = x509Cert;
        P7B p7b = new P7B();//构建P7B证书对象
        byte[] p7b_der = p7b.generateP7bData_DER(certs);// p7b编码
        return Base64.encodeToString(p7b_der);
    }

    /**
     * Only the first ASN.1 object of priCrt is read, and the cast fails unless it is a sequence.
     * prikey must decode to at least 208 bytes, since the last copy reads bytes 176 to 207.
     */
    public static String parserPri(String prikey, String priCrt, byte[] enckey) throws PKIException {
        byte[] crtData = Base64.decode(prikey);

        AlgorithmIdentifier dataEncryptionAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.gm_SM4);
        ASN1InputStream crtInput = new ASN1InputStream(new ByteArrayInputStream(Base64.decode(priCrt)));
        ASN1EncodableVector el;
        try {

            ASN1Sequence issureAndSN = (ASN1Sequence) crtInput.readObject();
            DERBitString key = new DERBitString(enckey);

            // The 65-byte key is 0x04 followed by decoded bytes 112 to 143, then bytes 176 to 207,
            // in the uncompressed point layout.
            byte[] publiKey = new byte[65];
            publiKey[0] = 4;
            System.arraycopy(crtData, 112, publiKey, 1, 32);
            System.arraycopy(crtData, 176, publiKey, 33, 32);

            DERBitString publicKey = new DERBitString(publiKey);
            // The add order fixes the encoded field order: algorithm, sequence, public key,
            // encrypted key.
            el = new ASN1EncodableVector();
            el.add(dataEncryptionAlgorithm);
            el.add(issureAndSN);
            el.add(publicKey);
            el.add(key);
        } catch (IOException e) {
            // The IOException from readObject is wrapped, so the method declares only
            // PKIException.
            PKIException pkiExcetion = new PKIException("123", e);
            throw pkiExcetion;
        }

        // The BER sequence is written with the DER writer before Base64 encoding.
        byte[] value = Parser.writeDERObj2Bytes(new BERSequence(el));

        return Base64.encodeToString(value);
    }
}
