package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.IExtHandler;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.util.List;

/**
 * The soft key-store work behind the certificate SoftHandler: entries of the key-store file, opened with the
 * PIN (an encryption certificate stands under its signing alias + "_dle").
 */
public class SoftCertExtHandler implements IExtHandler {

	private static final String KEYSTOREPASSWORD = "jitbks";

	private PnxContext context;
	private String bind;
	private KeyStoreManager ksm;

	public SoftCertExtHandler(PnxContext context, String bind) {
		this.context = context;
		this.bind = bind;
	}

	public void setSoftCardManager(KeyStoreManager ksm) {
		this.ksm = ksm;
	}

	public void setBind(String bind) {
		this.bind = bind;
	}

	public void setContext(PnxContext context) {
		this.context = context;
	}

	@Override
	public List<KeyEntry> getKeyEntryList() throws Exception {
		return ksm.getKeyEntryList(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD);
	}

	@Override
	public KeyEntry getKeyEntry(String alias, String pwd) throws Exception {
		return ksm.getKeyEntry(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, alias, pwd);
	}

	/** The certificate stored under the alias, without its key; null when there is none. */
	@Override
	public KeyEntry getPublicEncKeyEntry(String alias) throws Exception {
		X509Cert cert = ksm.getCertEntry(PNXConfigConstant.KEYSTOREFILEPATH(), KEYSTOREPASSWORD, alias);
		if (cert == null) {
			return null;
		}
		KeyEntry entry = new KeyEntry();
		entry.setAilas(alias);
		entry.setCert(cert);
		return entry;
	}

	/** Private keys stored from now on are protected with this PIN. */
	@Override
	public void setPrivateKeyPassWord(String pwd) throws PNXClientException {
		ksm.setPrivateKeyPassWord(pwd);
	}

	@Override
	public Session getSession() {
		try {
			return JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
		} catch (PKIException e) {
			throw new IllegalStateException("soft library", e);
		}
	}
}
