// Replacement (real work): ASN.1 INTEGER.
package cn.com.talvevo.ida.util.pki.asn1;

import java.math.BigInteger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

public class DERInteger extends DERObject {
    DERInteger(ASN1Encodable obj) { super(ASN1Integer.getInstance(obj)); }

    public DERInteger(BigInteger value) { this(new ASN1Integer(value)); }
    public DERInteger(int value) { this(new ASN1Integer(value)); }

    public BigInteger getValue() { return ((ASN1Integer) obj).getValue(); }
}
