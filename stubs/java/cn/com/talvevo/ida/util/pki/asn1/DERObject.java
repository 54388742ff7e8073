// Replacement (real work): ASN.1 value over a BouncyCastle primitive, and the bridge that wraps BouncyCastle values in these types.
package cn.com.talvevo.ida.util.pki.asn1;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERObject implements DEREncodable {
    protected final ASN1Primitive obj;

    protected DERObject(ASN1Encodable obj) { this.obj = obj.toASN1Primitive(); }

    @Override
    public ASN1Primitive getDERObject() { return obj; }

    public byte[] getEncoded() throws IOException { return obj.getEncoded("DER"); }

    /** Wraps a BouncyCastle value in the matching type of this package (null stays null). */
    public static DERObject wrap(ASN1Encodable e) {
        if (e == null) return null;
        if (e instanceof DERObject) return (DERObject) e;
        ASN1Primitive p = e.toASN1Primitive();
        if (p instanceof org.bouncycastle.asn1.ASN1Sequence) return new DERSequence(p);
        if (p instanceof org.bouncycastle.asn1.ASN1Set) return new DERSet(p);
        if (p instanceof org.bouncycastle.asn1.ASN1Integer) return new DERInteger(p);
        if (p instanceof org.bouncycastle.asn1.ASN1ObjectIdentifier) return new DERObjectIdentifier(p);
        if (p instanceof org.bouncycastle.asn1.ASN1OctetString) return new DEROctetString(p);
        if (p instanceof org.bouncycastle.asn1.ASN1BitString) return new DERBitString(p);
        return new DERObject(p);
    }

    /** The BouncyCastle value of one of these (or of a BouncyCastle value itself). */
    public static ASN1Primitive toBC(Object o) {
        if (o instanceof DEREncodable) return ((DEREncodable) o).getDERObject();
        if (o instanceof ASN1Encodable) return ((ASN1Encodable) o).toASN1Primitive();
        throw new IllegalArgumentException("not an ASN.1 value: " + o);
    }

    @Override
    public boolean equals(Object o) { return o instanceof DERObject && obj.equals(((DERObject) o).obj); }

    @Override
    public int hashCode() { return obj.hashCode(); }
}
