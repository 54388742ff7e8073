/*
 * Verifies that the license validity date held by the context was signed by a fixed embedded
 * public key. It throws PNXLicException when the signature is missing, the crypto library fails to
 * start, or verification fails.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

public class SignatureChecker implements CheckerInf
{

	private PnxContext mContext;
	
	public SignatureChecker(PnxContext context)
	{
		this.mContext = context;
	}

	@Override
	public final void check() throws PNXLicException
	{
		// Base64 text of the embedded verification key, decoded into a JKey below.
		final String pub="MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEG4e572sCmQPIyuOtXNmQeZQ+hQZDQA3XAuJGhbIgKa6E9XPo2uN/mYNHBZOon1Vt2HOXY4qGxvV6bf2bXTkmOw==";
		String signature =  this.mContext.getLicSignure();
		if (TextUtils.isEmpty(signature)) 
		{
			throw new PNXLicException("C0400019");
		}
		// Starts true but is overwritten by verifySign's result; only a false result throws
		// C0400017.
		boolean hasError = true;
		//验签
		JCrypto jc = JCrypto.getInstance();
		Session s = null;
		try {
			jc.initialize("JSOFT_LIB", null);
			s = jc.openSession("JSOFT_LIB");
		} catch (Throwable pke) {
			MLog.e(LicUtil.TAG, "verifySign",pke);
			throw new PNXLicException("C0400006",pke);
		}

		// Not checked for empty here; CheckerFactory builds this checker only when both the date
		// and the signature are set.
		String originalString = this.mContext.getLicvalidDate();
		JKey jKey=new JKey("RSA_Public",Base64.decode(pub));
		try {
			// The signed data is the validity date's bytes in the platform default charset,
			// checked with SM3 with SM2.
			hasError = s.verifySign(new Mechanism("SM3withSM2Encryption"), jKey,
					originalString.getBytes(),
					Base64.decode(signature));
		} catch (PKIException e) {
			MLog.e(LicUtil.TAG, "check PKIException",e);
			// A crypto error and a failed verification both map to C0400017; only the attached
			// cause tells them apart.
			throw new PNXLicException("C0400017",e);
		}
		if (!hasError) 
		{
			throw new PNXLicException("C0400017");
		}
		
	}
 
}
