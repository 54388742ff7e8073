package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;

/**
 * The auth handler of a hardware card ("JHARD_ANDROID"): the card session, with the PIN checked on the card.
 */
public class HardCardHandler extends AbstractCardHandler implements IAuthHandler {

	private String pin;

	public HardCardHandler(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
	}

	@Override
	public void init() {
	}

	@Override
	public void destory() {
		pin = null;
	}

	@Override
	public void finalizes() {
		destory();
	}

	@Override
	public Enum<HandlerTypeEnum> getHandlerType() {
		return HandlerTypeEnum.HADR;
	}

	@Override
	public void setStorageManager(StorageManager storageManager) {
	}

	/**
	 * Verifies the PIN on the card. The card library has no call that reads a certificate off the card, so a
	 * verified PIN still ends with C0200001.
	 */
	@Override
	public KeyEntry queryKeyEntry(String certIndex, String password) throws Exception {
		return getKeyEntry(certIndex, password);
	}

	@Override
	public KeyEntry getKeyEntry(String alias, String password) throws Exception {
		JExtCardLib card = (JExtCardLib) JCrypto.getInstance().openSession(JCrypto.JHARD_ANDROID);
		card.verifyPin((password != null ? password : pin).getBytes());
		throw new PNXAuthClientException("C0200001");
	}

	@Override
	public void setPrivateKeyPassWord(String password) {
		this.pin = password;
	}

	@Override
	public Session getSession() {
		try {
			return JCrypto.getInstance().openSession(JCrypto.JHARD_ANDROID);
		} catch (PKIException e) {
			MLog.e("HardCardHandler", "card session", e);
			return null;
		}
	}
}
