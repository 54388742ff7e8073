// Replacement (real work): ASN.1 OBJECT IDENTIFIER.
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends DERObject {
    DERObjectIdentifier(ASN1Encodable obj) { super(ASN1ObjectIdentifier.getInstance(obj)); }

    public DERObjectIdentifier(String id) { this(new ASN1ObjectIdentifier(id)); }

    public String getId() { return ((ASN1ObjectIdentifier) obj).getId(); }

    @Override
    public String toString() { return getId(); }
}
