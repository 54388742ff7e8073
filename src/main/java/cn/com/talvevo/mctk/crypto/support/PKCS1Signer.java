package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * PKCS#1 signing with the key of one certificate alias.
 */
public class PKCS1Signer extends CryptoSupport {

	private String certAlias;

	public PKCS1Signer() {
	}

	public PKCS1Signer(PnxContext context, String bind, String certAlias) {
		setbind(context, bind);
		this.certAlias = certAlias;
	}
}
