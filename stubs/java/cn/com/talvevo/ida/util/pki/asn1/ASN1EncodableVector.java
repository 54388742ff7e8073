// Replacement (real work): ASN.1 values gathered for a SEQUENCE or SET.
package cn.com.talvevo.ida.util.pki.asn1;

public class ASN1EncodableVector {
    private final org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();

    public void add(DEREncodable e) { v.add(e.getDERObject()); }
    public int size() { return v.size(); }
    public DEREncodable get(int i) { return DERObject.wrap(v.get(i)); }

    org.bouncycastle.asn1.ASN1EncodableVector toBC() { return v; }
}
