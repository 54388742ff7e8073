package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.cipher.JKey_Android;
import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.cert.util.P10Util;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 硬证书操作类: keys and certificates on the card of the "JHARD_ANDROID" library. A key pair lives in a card
 * container whose id (CKID) is the certificate's alias; its private key is used through a JKey_Android handle.
 * A P10 made on the card leaves its request in "CKID.hardpub" under the working folder until the certificate
 * comes. The PIN is the card's user PIN.
 */
public class HardHandler extends AbstractCardHandler implements ICertHandler {

	private static final String TAG = "HardHandler";

	public HardHandler(PNXClientContext pnxClientContext) {
		super(pnxClientContext);
	}

	@Override
	public void init() {
		// The keys stay on the card: no soft store behind this handler.
	}

	@Override
	public void destory() {
	}

	@Override
	public void finalizes() {
		destory();
	}

	@Override
	public void setStorageManager(StorageManager storageManager) {
	}

	@Override
	public Enum<HandlerTypeEnum> getHandlerType() {
		return HandlerTypeEnum.HADR;
	}

	private JExtCardLib lib() throws PKIException {
		return (JExtCardLib) JCrypto.getInstance().openSession(JCrypto.JHARD_ANDROID, "PKITOOL");
	}

	/**
	 * Verifies the user PIN on the card.
	 *
	 * @throws PNXClientException C0100701 for a wrong PIN ("PIN码已锁定" once blocked), C0000000 without a card
	 */
	@Override
	public void setPrivateKeyPassWord(String pwd) throws PNXClientException {
		try {
			if (!lib().verifyPin(pwd == null ? new byte[0] : pwd.getBytes(StandardCharsets.UTF_8))) {
				throw new PNXClientException("C0100701");
			}
		} catch (PKIException e) {
			MLog.e(TAG, "verifyPin", e);
			if (PKIException.BAD_PASSWORD.equals(e.getErrCode())) {
				throw new PNXClientException("C0100701", "PIN码已锁定", e);
			}
			throw new PNXClientException("C0000000", e);
		}
	}

	@Override
	public Session getSession() {
		try {
			return lib();
		} catch (PKIException e) {
			throw new IllegalStateException("card library", e);
		}
	}

	/** The containers that hold a signing certificate, with the handle of their key. */
	@Override
	public List<KeyEntry> getKeyEntryList() throws Exception {
		List<KeyEntry> list = new ArrayList<KeyEntry>();
		JExtCardLib lib = lib();
		for (String ckid : lib.getContainers()) {
			byte[] der = lib.readCert(ckid, false);
			if (der != null) {
				list.add(entry(ckid, new X509Cert(der), false));
			}
		}
		return list;
	}

	@Override
	public KeyEntry getKeyEntry(String alias, String pwd) throws Exception {
		if (!TextUtils.isEmpty(pwd)) {
			setPrivateKeyPassWord(pwd);
		}
		JExtCardLib lib = lib();
		if (!lib.getContainers().contains(alias)) {
			return null;
		}
		byte[] der = lib.readCert(alias, false);
		return entry(alias, der == null ? null : new X509Cert(der), false);
	}

	@Override
	public KeyEntry getSm2KeyEntry(String alias, String pwd) throws Exception {
		return getKeyEntry(alias, pwd);
	}

	/** The encryption certificate of the container (the same alias as the signing one). */
	@Override
	public KeyEntry getPublicEncKeyEntry(String alias) throws Exception {
		byte[] der = lib().readCert(alias, true);
		return der == null ? null : entry(alias, new X509Cert(der), true);
	}

	private KeyEntry entry(String ckid, X509Cert cert, boolean enc) throws PKIException {
		KeyEntry e = new KeyEntry();
		e.setAilas(ckid);
		e.setCert(cert);
		JKey pub = lib().getPublicKey(ckid, enc);
		boolean sm2 = pub != null && pub.getKeyType().startsWith("SM2");
		e.setKey(new JKey_Android((sm2 ? "SM2" : "RSA") + (enc ? "_EncPrivateID" : "_PrivateID"),
				ckid.getBytes(StandardCharsets.UTF_8)));
		return e;
	}

	@Override
	public P10RequestData genP10Request(String subject, String alg, int len) throws Exception {
		return genP10RequestWithSubject(subject, alg, len, null, null);
	}

	@Override
	public P10RequestData genSM2P10Request(String subject, String signAlg, int len) throws Exception {
		return genP10RequestWithSubject(subject, "SM2", len, null, null);
	}

	@Override
	public P10RequestData genP10RequestWithSubject(String subject, String alg, int len, String pin) throws Exception {
		return genP10RequestWithSubject(subject, alg, len, pin, null);
	}

	/** A new key pair in a new card container and its P10, left in "CKID.hardpub". */
	@Override
	public P10RequestData genP10RequestWithSubject(String subject, String alg, int len, String pin,
			Extension[] extensions) throws Exception {
		if (!TextUtils.isEmpty(pin)) {
			setPrivateKeyPassWord(pin);
		}
		JExtCardLib lib = lib();
		JKeyPair kp = lib.generateKeyPair(new Mechanism("SM2".equals(alg) ? "SM2" : "RSA"), len);
		String ckid = new String(kp.getPrivateKey().getKey(), StandardCharsets.UTF_8);
		P10RequestData data = request(subject, kp.getPublicKey(), kp.getPrivateKey(), extensions);
		data.setCKID(ckid);
		SmSplitFile.createsm2File(data.getP10Request().getBytes(), CertFileUtil.buildFilePathByChdir(ckid, ".hardpub"));
		return data;
	}

	/** A P10 with the key of an existing container. */
	@Override
	public P10RequestData genUpdatedP10Request(String subject, String alg, KeyEntry keyEntry) throws Exception {
		P10RequestData data = request(subject, keyEntry.getCert().getPublicKey(), keyEntry.getKey(), null);
		data.setCKID(keyEntry.getAilas());
		return data;
	}

	private P10RequestData request(String subject, JKey pub, JKey priv, Extension[] extensions) throws PKIException {
		String sigAlg = pub.getKeyType().startsWith("SM2") ? "SM3withSM2Encryption" : "SHA256withRSAEncryption";
		P10RequestData data = new P10RequestData();
		data.setP10Request(new String(new PKCS10(lib()).generateCertificationRequestData_B64(sigAlg, subject, pub,
				P10Util.encodeExtension(extensions), priv)));
		return data;
	}

	@Override
	public boolean delKeyEntry(String alias) throws Exception {
		return lib().deleteContainer(alias);
	}

	@Override
	public boolean delKeyEntry(String alias, String pwd) throws Exception {
		setPrivateKeyPassWord(pwd);
		return delKeyEntry(alias);
	}

	/** The card has one user PIN for all containers: changing it changes it for every key. */
	@Override
	public boolean changePassword(String alias, String oldPwd, String newPwd) throws Exception {
		setPrivateKeyPassWord(oldPwd);
		return lib().changePin(oldPwd.getBytes(StandardCharsets.UTF_8), newPwd.getBytes(StandardCharsets.UTF_8));
	}

	/** Card keys live in no file. */
	@Override
	public boolean updateSM2Pwd(KeyEntry keyEntry, String filePath, String newPwd) throws Exception {
		return false;
	}

	/** Writes the certificate into the container whose key it belongs to. */
	@Override
	public void saveCert(String alias, X509Cert cert) throws Exception {
		lib().writeCert(container(cert), false, cert.getEncoded());
	}

	private String container(X509Cert cert) throws Exception {
		JExtCardLib lib = lib();
		for (String ckid : lib.getContainers()) {
			JKey pub = lib.getPublicKey(ckid, false);
			if (pub != null && Arrays.equals(pub.getKey(), cert.getPublicKey().getKey())) {
				return ckid;
			}
		}
		throw new PNXCertException("C0100113");
	}

	@Override
	public void saveKeyCert(KeyEntry keyEntry) throws Exception {
		throw new PNXCertException("C0000117", "key pairs from files are not written to the card");
	}

	@Override
	public void saveKeyCertWithAlias(KeyEntry keyEntry, String alias) throws Exception {
		saveKeyCert(keyEntry);
	}

	/** RSA pairs: the signing certificate; the CA's encryption key is not imported into the card. */
	@Override
	public void saveDoubleCert(String alias, X509Cert sign, X509Cert enc, String encSessionKey, String sessionKeyAlg,
			String encPrivateKey, boolean isNewKey, JKeyPair keyPair) throws Exception {
		throw new PNXCertException("C0100152", "RSA double certificates are not imported into the card");
	}

	@Override
	public void saveSM2Cert(String ckid, X509Cert cert, String pwd, String alias, boolean isNewKey) throws Exception {
		saveCert(alias, cert);
	}

	/**
	 * The signing certificate, and the encryption key pair from the CA's SM2EnvelopedKey {symAlg, SM2Cipher of
	 * the SM4 key to the signing key, BIT STRING public key, BIT STRING SM4-encrypted private key} with its
	 * certificate.
	 */
	@Override
	public void saveSM2DoubleCert(String ckid, X509Cert sign, X509Cert enc, byte[] envelope, String pwd, String alias,
			boolean isNewKey) throws Exception {
		String container = container(sign);
		JExtCardLib lib = lib();
		if (envelope != null) {
			ASN1Sequence s = DERSequence.getInstance(envelope);
			byte[] cipher = ((DEREncodable) s.getObjectAt(1)).getDERObject().getEncoded("DER");
			byte[] sk = lib.decrypt(new Mechanism("SM2"), new JKey_Android("SM2_PrivateID",
					container.getBytes(StandardCharsets.UTF_8)), cipher);
			byte[] d = lib.decrypt(new Mechanism("SM4_ECB").setPad2This(false), new JKey("SM4", sk),
					((DERBitString) s.getObjectAt(3)).getBytes());
			JKey encKey = cn.com.talvevo.ida.util.pki.cipher.SoftLib.sm2PrivateKey(
					new BigInteger(1, Arrays.copyOfRange(d, Math.max(0, d.length - 32), d.length)));
			lib.importEncKeyPair(container, encKey);
		}
		lib.writeCert(container, false, sign.getEncoded());
		lib.writeCert(container, true, enc.getEncoded());
	}

	/** The P10 key file of a card request: "CKID.hardpub" whose container holds one certificate's key. */
	@Override
	public PubFileVo getPubCertFileWithP7b(X509Cert[] certs, String pin) throws PNXCertException {
		try {
			setPrivateKeyPassWord(pin);
			for (X509Cert cert : certs) {
				String ckid = container(cert);
				PubFileVo vo = new PubFileVo();
				vo.setPath(CertFileUtil.buildFilePathByChdir(ckid, ".hardpub"));
				vo.setCert(cert);
				vo.setAlias(ckid);
				vo.setRepacleAlias(ckid);
				return vo;
			}
		} catch (PNXClientException e) {
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc(), e);
		} catch (PNXCertException e) {
			MLog.e(TAG, "getPubCertFileWithP7b", e);
		} catch (Exception e) {
			MLog.e(TAG, "getPubCertFileWithP7b", e);
		}
		throw new PNXCertException("C0100112");
	}

	@Override
	public void saveRsaSignleWithP7b(String priPath, X509Cert cert, String pin) throws PNXCertException {
		saveOnCard(cert);
	}

	@Override
	public void saveSm2SignleWithP7b(String alias, String priPath, X509Cert cert, String pin) throws PNXCertException {
		saveOnCard(cert);
	}

	@Override
	public void saveRsaDoubleWithP7b(X509Cert sign, X509Cert enc, CertResponse response, String pin, String priPath)
			throws PNXCertException {
		throw new PNXCertException("C0100152", "RSA double certificates are not imported into the card");
	}

	@Override
	public void saveSm2DoubleWithP7b(String alias, String priPath, X509Cert sign, X509Cert enc, CertResponse response,
			String pin) throws PNXCertException {
		try {
			saveSM2DoubleCert(alias, sign, enc, cn.com.talvevo.ida.util.pki.encoders.Base64.decode(
					response.getDoubleEncryptedPrivateKey()), pin, alias, true);
		} catch (Exception e) {
			MLog.e(TAG, "saveSm2DoubleWithP7b", e);
			throw new PNXCertException("C0100154", e);
		}
	}

	private void saveOnCard(X509Cert cert) throws PNXCertException {
		try {
			saveCert(null, cert);
		} catch (PNXCertException e) {
			throw e;
		} catch (Exception e) {
			MLog.e(TAG, "saveOnCard", e);
			throw new PNXCertException("C0100103", e);
		}
	}

	/** The container's key pair, encrypted under the password, to restore on a card. */
	@Override
	public byte[] backupKeypair(String alias, String pwd) throws PKIException {
		return lib().backupKeyPair(alias, pwd.getBytes(StandardCharsets.UTF_8));
	}

	/** A backup into the container keyAlias. */
	@Override
	public void restoreKeypair(String alias, String keyAlias, String pwd, byte[] data) throws PKIException {
		lib().restoreKeyPair(keyAlias, pwd.getBytes(StandardCharsets.UTF_8), data);
	}

	@Override
	public boolean unblockpincode(String adminPin, String newPin) throws Exception {
		return lib().unblockPin(adminPin.getBytes(StandardCharsets.UTF_8), newPin.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public int getPinErrNum() {
		try {
			return lib().getPinTries();
		} catch (PKIException e) {
			MLog.e(TAG, "getPinErrNum", e);
			return 0;
		}
	}

	@Override
	public int getAdminErrNum() {
		try {
			return lib().getAdminPinTries();
		} catch (PKIException e) {
			MLog.e(TAG, "getAdminErrNum", e);
			return 0;
		}
	}

	/** The signing certificate of the first container that has one. */
	@Override
	public X509Certificate getCert() throws Exception {
		List<KeyEntry> list = getKeyEntryList();
		if (list.isEmpty()) {
			return null;
		}
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(list.get(0).getCert().getEncoded()));
	}
}
