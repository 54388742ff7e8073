package cn.com.talvevo.mctk.lincense.util;

import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The licence file, DER: SEQUENCE { UTF8String hardId, UTF8String signature (Base64) }, and the vendor key that
 * licences are verified with.
 */
public final class AsniUtil {

	/** The vendor's SM2 verification key that the SDK embeds (the one SignatureChecker holds), SubjectPublicKeyInfo. */
	private static final String VENDOR_KEY = "MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEG4e572sCmQPIyuOtXNmQeZQ+hQZDQA3XAuJGhbIgKa6E9XPo2uN/mYNHBZOon1Vt2HOXY4qGxvV6bf2bXTkmOw==";

	private AsniUtil() {
	}

	/** The vendor key. @throws PNXLicException C0400012 when it cannot be read */
	public static JKey getCert() throws PNXLicException {
		try {
			return new JKey(JKey.SM2_PUBLIC, Base64.decode(VENDOR_KEY));
		} catch (RuntimeException e) {
			throw new PNXLicException("C0400012", e);
		}
	}

	/**
	 * Reads the licence file. Its key list is the vendor key only: nothing in the file is trusted as a key.
	 *
	 * @throws PNXLicException C0400014 when the file cannot be read, C0400021 when it is not a licence
	 */
	public static Lic parseAsni(PnxContext ctx) throws PNXLicException {
		byte[] data;
		try {
			data = Files.readAllBytes(LicUtil.getLicFile(ctx).toPath());
		} catch (IOException e) {
			throw new PNXLicException("C0400014", e);
		}
		Lic lic = new Lic();
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
			if (seq.size() != 2) {
				throw new IllegalArgumentException("licence has " + seq.size() + " fields");
			}
			lic.setHardId(ASN1UTF8String.getInstance(seq.getObjectAt(0)).getString());
			lic.setSignature(ASN1UTF8String.getInstance(seq.getObjectAt(1)).getString());
		} catch (IOException | RuntimeException e) {
			throw new PNXLicException("C0400021", e);
		}
		List<JKey> keys = new ArrayList<JKey>();
		keys.add(getCert());
		lic.setPubkeyList(keys);
		return lic;
	}

	/** Writes a verified licence to the licence file; a failure is logged. */
	public static void createAsniFile(Lic lic, PnxContext ctx) {
		File f = LicUtil.getLicFile(ctx);
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(new DERSequence(new ASN1Encodable[] { new DERUTF8String(lic.getHardId()),
					new DERUTF8String(lic.getSignature()) }).getEncoded("DER"));
		} catch (IOException e) {
			MLog.e(LicUtil.TAG, "createAsniFile " + f, e);
		}
	}
}
