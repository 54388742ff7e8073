/*
 * Manages the device license through one shared instance: it checks for and parses the locally
 * stored license, downloads a new one from a platform over HTTP, verifies its signature against
 * the device's hardware ID, and runs optional validity-date checks. The download path posts a
 * request body built by LicUtil and parses the reply. It then requires a success result, attaches
 * the key from AsniUtil, verifies, and only then writes the local file. Failures surface as
 * PNXLicException with C04 codes.
 */
package cn.com.talvevo.mctk.lincense;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.signure.CheckerFactory;
import cn.com.talvevo.mctk.lincense.signure.CheckerInf;
import cn.com.talvevo.mctk.lincense.util.AsniUtil;
import cn.com.talvevo.mctk.lincense.util.JsonUtil;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicContext extends BaseLic {

	private static final String PLATFORM_LIC_SERVNAME = "api/JabQueryService/v1/jab/mctkService";
	private static final String GATEWAY_LIC_SERVNAME = "mctkService";
	private static final String RESULT_SUCESS_CODE = "true";
	/**
	 * Shared instance: it is created on the first call only, and later calls just swap its
	 * context.
	 */
	private static LicContext lincenseContext;

	private static final String licName = "mctk.lic";

	private String TAG = LicUtil.TAG;

	private LicContext(){}

	private LicContext(PnxContext ctx){
		mContext= ctx;
		// isL is read once from the first context passed; later contexts given to
		// getLincenseContext do not refresh it.
		isL = mContext.licISL();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. Each call replaces the
	 * stored context, so every later method uses the most recent caller's context.
	 */
	public static synchronized LicContext getLincenseContext(PnxContext ctx){
		if(ctx == null){
			throw new NullPointerException("ctx is null");
		}
		if(lincenseContext != null) {
			if (ctx != null) {
				lincenseContext.mContext = ctx;
			}
			return lincenseContext;
		}
		lincenseContext = new LicContext(ctx);
		return lincenseContext;
	}

	/**
	 * 是否存在本地证书
	 * @return
	 */
	@Override
	boolean isExistLic(){
		try {
			// Returns true when this call completes without PNXLicException; a thrown one is
			// logged and yields false.
			LicUtil.isExistAsniFile(mContext);
			return true;
		} catch (PNXLicException e) {
			MLog.e(TAG, "isExistLic",e);
		}
		return false;
	}

	/**
	 * 证书验签，验签失败时抛出异常
	 */
	@Override
	void verifyLic() throws PNXLicException{
		// Parses the stored license and verifies it with whatever public keys the parsed Lic
		// carries.
		Lic lic = AsniUtil.parseAsni(mContext);
		verifySign(lic);
	}

	@Override
	void verifyParam(String ip, int port) throws PNXLicException {
		// Rejects an empty host with C0400000 and a zero or negative port with C0400001; no upper
		// bound is checked on the port.
		if(TextUtils.isEmpty(ip)){
			throw new PNXLicException("C0400000");
		}
		if(port<=0){
			throw new PNXLicException("C0400001");
		}
	}

	/**
	 * 从平台下载证书并更新到本地，完成验签后生效
	 * 包括验签signature
	 */
	@Override
	void downLoadLic(String ip ,int port) throws NetException ,PNXLicException{
		String xml = LicUtil.requestXml(mContext);
		Map<String, String> header = new HashMap<String, String>();
		header.put("User-Agent", "Example Http Client/Android");
		header.put("Content-Type", "application/xml;charset=UTF-8");

		// Posts the XML request to the fixed platform service path on the given host and port.
		ConnectParam param = new ConnectParam(ip, port, PLATFORM_LIC_SERVNAME, 1);

		param.setHeaderParams(header);
		param.setBodyParams(xml);

		byte[] result = NetExecutors.getHttpExecutor().execute(param);
		// JsonUtil.parseJson runs on the raw reply before parseXml, and its return value is
		// discarded.
		JsonUtil.parseJson(result);
		Lic lic = LicUtil.parseXml(result);
		//判断认证是否成功
		isAuthPass(lic);
		//证书
		java.util.List<JKey> pubkeyList = new ArrayList<JKey>();
		// The downloaded license gets a list holding only the key from AsniUtil.getCert, so
		// verifySign checks the download against that single key.
		pubkeyList.add(AsniUtil.getCert());
		lic.setPubkeyList(pubkeyList);
		// Verification must pass before createAsniFile, so a license that fails is never written
		// to the local file.
		verifySign(lic);
		//写入证书文件
		createAsniFile(lic);
	}

	@Override
	boolean verifyLicSingure2Date() throws PNXLicException
	{
		// Returns null when neither a validity date nor a date signature is configured;
		// CheckerFactory throws when only one of them is set.
		List<CheckerInf> checkerList = CheckerFactory.getCheckerList(mContext);
		if (null != checkerList)
		{
			for (CheckerInf checkerInf : checkerList)
			{
				// Each checker throws on failure, so reaching the return below means both checks
				// passed. The method returns false when checks ran and passed, and true when no
				// checks were configured.
				checkerInf.check();
			}
			return false;
		}
		return true;
	}

	/**
	 * 判断是否认证成功
	 * @param lic
	 * @throws PNXLicException
	 */
	private final boolean isAuthPass(Lic lic) throws PNXLicException {
		// Returns true or throws, never false: a null Lic raises C0400002, and a result other than
		// the string "true" raises C0400004 carrying the server's error message.
		if (lic == null) {
			throw new PNXLicException("C0400002");
		}
		if (RESULT_SUCESS_CODE.equals(lic.getResult())) {
			return true;
		} else {
			throw new PNXLicException("C0400004",lic.getErrorMessage());
		}
	}

	/**
	 * 验签
	 * @param lic
	 */
	private void verifySign(Lic lic) throws PNXLicException {
		// Set by each key's verification attempt; the loop stops at the first key that sets it
		// true.
		boolean hasError = false;
		//签名信息
		if(TextUtils.isEmpty(lic.getSignature())){
			throw new PNXLicException("C0400007");
		}
		//公钥
		if(lic.getPubkeyList() == null || lic.getPubkeyList().size() == 0){
			throw new PNXLicException("C0400008");
		}
		//硬件ID
		if(TextUtils.isEmpty(lic.getHardId())){
			throw new PNXLicException("C0400009");
		}
		// The device ID filter of the current context must equal the license's hardware ID, which
		// rejects a license issued for another device.
		if(!TextUtils.equals(mContext.getDevIDFilter(), lic.getHardId())){
			throw new PNXLicException("C0400011");
		}

		//验签
		JCrypto jc = JCrypto.getInstance();
		Session s = null;
		try {
			// A library initialization failure is mapped to C0400006 before any key is tried.
			jc.initialize("JSOFT_LIB", null);
			s = jc.openSession("JSOFT_LIB");
		} catch (PKIException e) {
			MLog.e(TAG, "verifySign",e);
			throw new PNXLicException("C0400006");
		}
		for (JKey jKey : lic.getPubkeyList()) {
			try {
				// The key type chooses the algorithm: RSA_Public uses SHA1 with RSA, and any other
				// type uses SM3 with SM2. The signed data is the hardware ID's bytes in the
				// platform default charset.
				if("RSA_Public".equalsIgnoreCase(jKey.getKeyType())){
					hasError = s.verifySign(new Mechanism("SHA1withRSAEncryption"), jKey,
							lic.getHardId().getBytes(),
							Base64.decode(lic.getSignature()));
				}else{
					hasError = s.verifySign(new Mechanism("SM3withSM2Encryption"), jKey,
							lic.getHardId().getBytes(),
							Base64.decode(lic.getSignature()));
				}
			} catch (PKIException e) {
				// A PKIException from one key is logged and the next key is tried; hasError stays
				// false, because a true value would already have ended the loop.
				MLog.e(TAG, String.format("verifySign[%s]",jKey.getKeyType()),e);
			}
			if(hasError){
				MLog.e(TAG, String.format("verifySign is success[%s]",jKey.getKeyType()));
				//验签成功
				break;
			}else{
				MLog.e(TAG, String.format("verifySign is fail[%s]",jKey.getKeyType()));
			}
		}
		// Throws C0400005 only when no key in the list verified.
		if(!hasError) {
			MLog.e(TAG, "all verifySign is fail =>C0400005");
			throw new PNXLicException("C0400005");
		}

	}

	/**
	 * 生成 asni文件
	 * @param lic
	 */
	private void createAsniFile(Lic lic) {
		AsniUtil.createAsniFile(lic, mContext);
	}

}
