// Replacement (real work): ASN.1 one certificate extension.
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import org.bouncycastle.asn1.x509.Extension;

public class X509Extension {
    private final Extension ext;

    X509Extension(Extension ext) { this.ext = ext; }

    public boolean isCritical() { return ext.isCritical(); }

    /** The extnValue OCTET STRING. */
    public ASN1OctetString getValue() { return (ASN1OctetString) DERObject.wrap(ext.getExtnValue()); }
}
