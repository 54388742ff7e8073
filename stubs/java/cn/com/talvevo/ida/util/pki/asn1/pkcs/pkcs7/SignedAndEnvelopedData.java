// Replacement (real work): ASN.1 PKCS#7 SignedAndEnvelopedData over BouncyCastle ASN.1.
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * SEQUENCE {version, recipientInfos SET, digestAlgorithms SET, encryptedContentInfo,
 * certificates [0] IMPLICIT SET OPTIONAL, crls [1] IMPLICIT SET OPTIONAL, signerInfos SET}.
 */
public class SignedAndEnvelopedData extends DERObject {
    private ASN1Encodable certificates, crls, signerInfos;

    private SignedAndEnvelopedData(ASN1Sequence s) {
        super(s);
        for (int i = 4; i < s.size(); i++) {
            ASN1Encodable e = s.getObjectAt(i);
            if (e instanceof ASN1TaggedObject && ((ASN1TaggedObject) e).getTagNo() == 0) {
                certificates = org.bouncycastle.asn1.ASN1Set.getInstance((ASN1TaggedObject) e, false);
            } else if (e instanceof ASN1TaggedObject && ((ASN1TaggedObject) e).getTagNo() == 1) {
                crls = org.bouncycastle.asn1.ASN1Set.getInstance((ASN1TaggedObject) e, false);
            } else {
                signerInfos = e;
            }
        }
    }

    /** certificates and crls may be null. */
    public SignedAndEnvelopedData(DERInteger version, ASN1Set recipientInfos, ASN1Set digestAlgorithms,
            EncryptedContentInfo content, ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
        this(build(version, recipientInfos, digestAlgorithms, content, certificates, crls, signerInfos));
    }

    private static ASN1Sequence build(DERInteger version, ASN1Set ri, ASN1Set da, EncryptedContentInfo eci,
            ASN1Set certs, ASN1Set crls, ASN1Set si) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(toBC(version));
        v.add(toBC(ri));
        v.add(toBC(da));
        v.add(toBC(eci));
        if (certs != null) v.add(new DERTaggedObject(false, 0, toBC(certs)));
        if (crls != null) v.add(new DERTaggedObject(false, 1, toBC(crls)));
        v.add(toBC(si));
        return new org.bouncycastle.asn1.DERSequence(v);
    }

    public static SignedAndEnvelopedData getInstance(Object o) {
        if (o == null || o instanceof SignedAndEnvelopedData) return (SignedAndEnvelopedData) o;
        return new SignedAndEnvelopedData(ASN1Sequence.getInstance(toBC(o)));
    }

    private ASN1Encodable at(int i) { return ((ASN1Sequence) obj).getObjectAt(i); }

    public DERInteger getVersin() { return (DERInteger) wrap(at(0)); }
    public ASN1Set getRecipientInfos() { return (ASN1Set) wrap(at(1)); }
    public ASN1Set getDigestAlgorithms() { return (ASN1Set) wrap(at(2)); }
    public EncryptedContentInfo getEncryptedContentInfo() { return EncryptedContentInfo.getInstance(at(3)); }
    public ASN1Set getCertificates() { return (ASN1Set) wrap(certificates); }
    public ASN1Set getCrls() { return (ASN1Set) wrap(crls); }
    public ASN1Set getSignerInfos() { return (ASN1Set) wrap(signerInfos); }
}
