// Replacement (real work): ASN.1 SEQUENCE written with indefinite length.
package cn.com.talvevo.ida.util.pki.asn1;

public class BERSequence extends DERSequence {
    public BERSequence(ASN1EncodableVector v) { super(new org.bouncycastle.asn1.BERSequence(v.toBC())); }
}
