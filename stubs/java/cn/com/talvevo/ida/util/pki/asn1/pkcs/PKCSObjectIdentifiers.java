// Replacement (real work): ASN.1 object identifiers the SDK names.
package cn.com.talvevo.ida.util.pki.asn1.pkcs;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

public interface PKCSObjectIdentifiers {
    /** SM4 block cipher (GM/T 0006 object identifier). */
    DERObjectIdentifier gm_SM4 = new DERObjectIdentifier("1.2.156.10197.1.104");
}
