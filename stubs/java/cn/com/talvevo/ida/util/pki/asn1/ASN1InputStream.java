// Replacement (real work): ASN.1 values read one after another from a stream.
package cn.com.talvevo.ida.util.pki.asn1;

import java.io.IOException;
import java.io.InputStream;

public class ASN1InputStream {
    private final org.bouncycastle.asn1.ASN1InputStream in;

    public ASN1InputStream(InputStream in) { this.in = new org.bouncycastle.asn1.ASN1InputStream(in); }

    /** The next value, or null at the end. */
    public DERObject readObject() throws IOException { return DERObject.wrap(in.readObject()); }

    public void close() throws IOException { in.close(); }
}
