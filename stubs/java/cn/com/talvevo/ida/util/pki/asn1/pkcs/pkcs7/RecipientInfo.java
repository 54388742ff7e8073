// Replacement (real work): ASN.1 PKCS#7 RecipientInfo ::= SEQUENCE {version, issuerAndSerialNumber, keyEncryptionAlgorithm, encryptedKey}.
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.IssuerAndSerialNumber;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

public class RecipientInfo extends DERObject {
    private RecipientInfo(ASN1Encodable o) { super(o); }

    public RecipientInfo(DERInteger version, IssuerAndSerialNumber issuer, AlgorithmIdentifier keyAlg, ASN1OctetString encryptedKey) {
        super(new org.bouncycastle.asn1.DERSequence(new ASN1Encodable[] {
                toBC(version), toBC(issuer), toBC(keyAlg), toBC(encryptedKey)}));
    }

    public static RecipientInfo getInstance(Object o) {
        if (o == null || o instanceof RecipientInfo) return (RecipientInfo) o;
        return new RecipientInfo(ASN1Sequence.getInstance(toBC(o)));
    }

    private ASN1Encodable at(int i) { return ((ASN1Sequence) obj).getObjectAt(i); }

    public DERInteger getVersion() { return (DERInteger) wrap(at(0)); }
    public IssuerAndSerialNumber getIssuerAndSerialNumber() { return IssuerAndSerialNumber.getInstance(at(1)); }
    public AlgorithmIdentifier getKeyEncryptionAlgorithm() { return AlgorithmIdentifier.getInstance(at(2)); }
    public ASN1OctetString getEncryptedKey() { return (ASN1OctetString) wrap(at(3)); }
}
