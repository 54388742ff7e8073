// Replacement (real work): certificate bundles (PKCS#7 SignedData holding certificates only) with BouncyCastle ASN.1.
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.Certificate;

public class P7B {
    /** The certificates of a bundle given as DER, Base64 or PEM, in bundle order. */
    public X509Cert[] parseP7b(byte[] p7b) throws PKIException {
        try {
            ASN1Set set = SignedData.getInstance(ContentInfo.getInstance(Parser.toDER(p7b)).getContent()).getCertificates();
            if (set == null) return new X509Cert[0];
            X509Cert[] out = new X509Cert[set.size()];
            for (int i = 0; i < out.length; i++) out[i] = new X509Cert(Certificate.getInstance(set.getObjectAt(i)));
            return out;
        } catch (PKIException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new PKIException(PKIException.BAD_DATA, "not a certificate bundle", e);
        }
    }

    public byte[] generateP7bData_DER(X509Cert[] certs) throws PKIException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (X509Cert c : certs) v.add(c.getCertificate());
        // SignedData {version 1, no digest algorithms, data without content, [0] certificates, no signers},
        // written by hand with definite lengths so the certificates keep their order
        ASN1EncodableVector sd = new ASN1EncodableVector();
        sd.add(new ASN1Integer(1));
        sd.add(new DERSet());
        sd.add(new DLSequence(CMSObjectIdentifiers.data));
        sd.add(new DLTaggedObject(false, 0, new DLSet(v)));
        sd.add(new DERSet());
        try {
            return new DLSequence(new ASN1Encodable[] {CMSObjectIdentifiers.signedData, new DLTaggedObject(true, 0, new DLSequence(sd))}).getEncoded("DL");
        } catch (java.io.IOException e) {
            throw new PKIException(PKIException.BAD_DATA, "encode certificate bundle", e);
        }
    }
}
