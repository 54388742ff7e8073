package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * 证书管理Manager类
 * 
 */
public class CertManager extends BaseManager {

	/**
	 * Both upgrade methods dereference this without a null check, so it must be assigned before
	 * either is called.
	 */
	ICertHandler certHandler = null;

	/**
	 * 升级RSA证书
	 * 
	 * @param certAlias
	 *            原来证书别名
	 * @param certName
	 *            证书前缀
	 * @param oldPwd
	 *            证书密码
	 * @param appName
	 *            应用名称
	 * @param upgradeMode
	 *            升级类型 delay:延期 update:更新
	 * @param validDays
	 *            证书有效期
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean upgradeRSACert(String certAlias, String certName,
			String oldPwd, String appName, String upgradeMode, int validDays)
			throws PNXCertException, NetException {
		reset();
		KeyEntry keyEntry = null;
		boolean before_P7 = true;
		P10RequestData p10Data = null;
		String p10Alias = null;
		boolean upgradeSuccess = false;
		try {
			keyEntry = certHandler.getKeyEntry(certAlias, oldPwd);
			if (keyEntry == null) {
				MLog.e("CertManager", "upgradeRSACert error: keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			MLog.e("CertManager", "serialNumber:"
					+ keyEntry.getCert().getStringSerialNumber());
			MLog.e("CertManager", "certAlias:" + certAlias);
			String ckid = keyEntry.getAilas();
			MLog.e("CertManager", "ckid:" + ckid);

			// The first element of the DER sequence inside the public key bits is the RSA modulus;
			// its bit length is the key size, e.g. a 2048-bit modulus gives 2048. Any other first
			// element ends in C0100136.
			DEREncodable derObj = DERSequence.getInstance(
					Parser.writeBytes2DERObj(keyEntry.getCert()
							.getCertStructure().getSubjectPublicKeyInfo()
							.getPublicKeyData().getBytes())).getObjectAt(0);
			if (derObj instanceof DERInteger) {
				int keyLength = ((DERInteger) derObj).getValue().bitLength();
				MLog.i("upgradeRSACert", "RSACert keysize =>" + keyLength);
				String context = requestSignData(keyEntry.getCert()
						.getStringSerialNumber(), appName, validDays);
				byte[] foreSignData = getP7SignData(certAlias, context,
						oldPwd, keyEntry);
				String signedData = new String(Base64.encode(foreSignData));
				certHandler.setPrivateKeyPassWord(oldPwd);
				// Delay builds the P10 from the existing key, so nothing new needs recording or
				// deleting. Any other mode generates a fresh key pair of the same size.
				if ("delay".equals(upgradeMode)) {
					p10Data = genOldRSAP10(context, keyLength, keyEntry);
					before_P7 = false;
				} else {
					p10Data = genRSAP10(context, keyLength);
					before_P7 = true;
				}
				String p10Request = p10Data.getP10Request();
				p10Alias = genP10Alias(p10Request);
				// Only a newly generated key's alias is written to the alias file.
				if (before_P7) {
					CertFileUtil.recordCertAlias(p10Alias, "RSA");//记录P10别名到文件中
					MLog.i("upgradeRSACert", "gen p10alias =>" + p10Alias);
				}
				CertResponse certResponse = upgradeCertsFromCA(signedData,
						p10Request, p10Request, appName, validDays,
						upgradeMode);
				// A rejected CA response returns false instead of throwing. In update mode the
				// finally block still removes the new key, because upgradeSuccess is false.
				if (verfiyCertResponseFail(certResponse,
						"RSA", before_P7)) {
					return false;
				}
				saveRSACert(certResponse, p10Alias, p10Data.getCKID(),
						before_P7, null);
				// Set only after the new certificate is saved, so the old one is deleted only once
				// its replacement is stored.
				upgradeSuccess = true;
				return true;

			} else {
				MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
				throw new PNXCertException("C0100136");
			}

		} catch (PKIException e) {
			MLog.e("upgradeRSACert", "request RSA cert PKIException", e);
			throw new PNXCertException("C0100103", e);
		} catch (NetException e) {
			MLog.e("upgradeRSACert", "request RSA cert NetException", e);
			throw e;
		} catch (PNXCertException e) {
			MLog.e("upgradeRSACert", "request RSA cert PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("upgradeRSACert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("upgradeRSACert", "request RSA cert Exception", e);
			throw new PNXCertException("C0100103", e);
		}  finally {
			// Cleanup runs only in update mode. A null p10Alias means the failure came before a
			// key was generated, so nothing is deleted.
			if ("update".equals(upgradeMode)) {
				if (p10Alias != null) {
					// on success the old certificate is removed, otherwise the new one
					if (upgradeSuccess) {
						deleteExistCert(certAlias);
					} else if (certHandler instanceof HardHandler) {
						if (p10Data != null)
							deleteExistCert(p10Data.getCKID());
					} else {
						deleteExistCert(p10Alias);
					}
				}
			}
		}
	}

	/**
	 * 升级SM2证书
	 * 
	 * @param certAlias
	 *            原来证书别名
	 * @param certName
	 *            证书前缀
	 * @param oldPwd
	 *            证书密码
	 * @param appName
	 *            应用名称
	 * @param upgradeMode
	 *            升级类型 delay:延期 update:更新
	 * @param validDays
	 *            证书有效期
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean upgradeSM2Cert(String certAlias, String certName,
			String oldPwd, String appName, String upgradeMode, int validDays)
			throws PNXCertException, NetException {
		reset();
		String p10Alias = null;
		boolean before_P7 = false;
		P10RequestData p10Data = null;
		boolean upgradeSuccess = false;
		try {
			certHandler.setPrivateKeyPassWord(oldPwd);
			KeyEntry entry = certHandler.getSm2KeyEntry(certAlias, oldPwd);
			if (entry == null) {
				MLog.e("CertManager", "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			// 请求签名原文
			String data = requestSignData(entry.getCert()
					.getStringSerialNumber(), appName, validDays);
			// An empty sign text aborts with C0100135 before anything is signed or generated.
			if (CommonUtil.isEmpty(data)) {
				MLog.e("CertManager", "signData is empty");
				throw new PNXCertException("C0100135");
			}
			byte[] foreSignData = getP7SignData(certAlias, data, oldPwd, entry);
			String signedData = new String(Base64.encode(foreSignData));
			String p10Request;
			if ("delay".equals(upgradeMode)) {
				// Delay reuses the existing SM2 key through the current session and entry, so its
				// alias is not recorded.
				p10Data = getOldSM2P10(data, certHandler.getSession(), entry);
				p10Request = p10Data.getP10Request();
				p10Alias = genP10Alias(p10Request);
				MLog.i("delay_upgradeSM2Cert_10alias", "p10alias = >" + p10Alias
						+ ",certAlias = >" + certAlias);
				before_P7 = false;
			} else {
				p10Data = genSM2P10(data, 1024);
				p10Request = p10Data.getP10Request();
				p10Alias = genP10Alias(p10Request);
				CertFileUtil.recordCertAlias(p10Alias, "SM2");//记录P10别名到文件中
				MLog.i("update_upgradeSM2Cert_10alias", "p10alias = >" + p10Alias
						+ ",certAlias = >" + certAlias);
				before_P7 = true;
			}
			CertResponse certResponse = upgradeCertsFromCA(signedData,
					p10Request, appName, validDays, upgradeMode);
			if (verfiyCertResponseFail(certResponse,
					"SM2", before_P7)) {
				return false;
			}
			saveSM2Cert(certResponse, p10Alias, oldPwd, p10Data.getCKID(),
					before_P7);
			upgradeSuccess = true;
			return true;

		} catch (PNXCertException e) {
			MLog.e("upgradeSM2Cert", "request SM2 cert PNXCertException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("upgradeSM2Cert", "request SM2 cert NetException", e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("upgradeSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("upgradeSM2Cert", "request SM2 cert Exception", e);
			throw new PNXCertException("C0100103", e);
		} finally {
			// Same rule as the RSA upgrade: on success the old certificate is removed, otherwise
			// the newly generated key.
			if ("update".equals(upgradeMode)) {
				if (p10Alias != null) {
					// on success the old certificate is removed, otherwise the new one
					if (upgradeSuccess) {
						deleteExistCert(certAlias);
					} else if (certHandler instanceof HardHandler) {
						if (p10Data != null)
							deleteExistCert(p10Data.getCKID());
					} else {
						deleteExistCert(p10Alias);
					}
				}
			}
		}

	}
}
