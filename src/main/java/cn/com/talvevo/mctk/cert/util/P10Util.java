package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;

/**
 * Helpers for P10 requests.
 */
public class P10Util {

	/**
	 * The extensions as an X.509 Extensions value (SEQUENCE OF {extnID, extnValue}, none critical) for the
	 * request's extensionRequest attribute; null when there are none.
	 */
	public static DERSequence encodeExtension(Extension[] extensions) {
		if (extensions == null || extensions.length == 0) {
			return null;
		}
		ASN1EncodableVector all = new ASN1EncodableVector();
		for (Extension e : extensions) {
			ASN1EncodableVector one = new ASN1EncodableVector();
			one.add(new DERObjectIdentifier(e.getOid()));
			one.add(new DEROctetString(e.getValue()));
			all.add(new DERSequence(one));
		}
		return new DERSequence(all);
	}
}
