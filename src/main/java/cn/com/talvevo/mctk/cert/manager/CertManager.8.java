package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertExportEntry;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.Extension;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class CertManager extends BaseManager {

	ICertHandler certHandler = null;
	/**
	 * This holds the alias of the last successful SM2 P10 request: the CKID on hardware, otherwise
	 * the derived alias.
	 */
	private String ckID = "";
	private String rsaCkID = "";

	protected byte[] exportSm2P12Byte(String alias, String password) throws PNXCertException {
		reset();
		try {
			KeyEntry keyEntry = queryKeyEntry(alias, password);
			return SMFileTool.genSM2FileFromJIT(password, keyEntry.getCert(), keyEntry.getKey());
		} catch (PNXCertException e) {
			MLog.e("exportSm2P12Byte", "PNXCertException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("C0100106");
			MLog.e("exportSm2P12Byte",
					CommonUtil.buildString("create pfx cert file exception[", "C0100106",
							"]"),
					e);
			throw new PNXCertException("C0100106", e);
		}
	}

	public CertExportEntry exportsm2CertData(String alias, String password) throws PNXCertException {
		reset();
		try {
			CertExportEntry certDataEntry = new CertExportEntry();
			// The checks run in this order: double cert with a .doublep12 file, both split files,
			// single split file, then a plain single-cert export. For alias "abc", the pair is
			// zipped as "abc.sm2" and "abc_dle.sm2" with suffix "doublesm2".
			if (CertFileUtil.isSm2DoubleCert(alias)) {

				String sm2Cert = String.format("%s%s", alias, ".sm2");
				String doubleSm2Cert = String.format("%s%s%s", alias, "_dle",
						".sm2");

				byte[] normalSm2Byte = null;
				byte[] doubleSm2Byte = null;
				// 从jit缓存文件中导出单双证书
				KeyEntry keyEntry = queryKeyEntry(alias, password);
				normalSm2Byte = SMFileTool.genSM2FileFromJIT(password, keyEntry.getCert(), keyEntry.getKey());
				// 获得双证的P12路径
				String doubleAliasPath = FileUtil.buildFilePathByChdir(alias, ".doublep12");
				KeyEntry key = CertFileUtil.loadSM2KeyEntry(password, doubleAliasPath, context, bind);
				doubleSm2Byte = SMFileTool.genSM2FileFromJIT(password, key.getCert(), key.getKey());
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ZipOutputStream zos = new ZipOutputStream(output);
				zos.putNextEntry(new ZipEntry(sm2Cert));
				zos.write(normalSm2Byte);
				zos.putNextEntry(new ZipEntry(doubleSm2Cert));
				zos.write(doubleSm2Byte);
				// The zip stream must be closed before toByteArray, because closing writes the
				// central directory. Without it the archive is incomplete.
				zos.close();
				certDataEntry.setData(output.toByteArray());
				output.close();
				certDataEntry.setSuffix("doublesm2");
				return certDataEntry;
			} else if (CertFileUtil.isSm2AllSplitFileExists(alias)) {
				String sm2Cert = String.format("%s%s", alias, ".sm2");
				String doubleSm2Cert = String.format("%s%s%s", alias, "_dle",
						".sm2");

				byte[] normalSm2Byte = null;
				byte[] doubleSm2Byte = null;
				// 从jit缓存文件中导出单双证
				KeyEntry key = CertFileUtil.loadSM2SplitFile(alias, password, context, bind);
				normalSm2Byte = SMFileTool.genSM2FileFromJIT(password, key.getCert(), key.getKey());
				key = CertFileUtil.loadSM2SplitFile(alias, password, context, bind,
						".doublejit");
				doubleSm2Byte = SMFileTool.genSM2FileFromJIT(password, key.getCert(), key.getKey());

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ZipOutputStream zos = new ZipOutputStream(output);
				zos.putNextEntry(new ZipEntry(sm2Cert));
				zos.write(normalSm2Byte);
				zos.putNextEntry(new ZipEntry(doubleSm2Cert));
				zos.write(doubleSm2Byte);
				zos.close();
				certDataEntry.setData(output.toByteArray());
				output.close();
				certDataEntry.setSuffix("doublesm2");
				return certDataEntry;

			} else if (CertFileUtil.isSm2SplitFileExists(alias)) {
				try {
					KeyEntry key = CertFileUtil.loadSM2SplitFile(alias, password, context, bind);
					byte[] jitByte = SMFileTool.genSM2FileFromJIT(password, key.getCert(), key.getKey());
					certDataEntry.setData(jitByte);
					certDataEntry.setSuffix("sm2");
					return certDataEntry;
				} catch (PNXCertException e) {
					setErrorCode(e.getErrorCode());
					MLog.e("exportsm2CertData",
							CommonUtil.buildString("create pfx cert file PNXCertException[", "C0100106", "]"), e);
					throw e;
				} catch (Exception e) {
					setErrorCode("C0100106");
					MLog.e("exportsm2CertData",
							CommonUtil.buildString("create pfx cert file exception[", "C0100106", "]"), e);
					throw new PNXCertException("C0100106", e);
				}

			} else {
				// exportSm2P12Byte sets its own error code. The outer catch rethrows its
				// PNXCertException with the same code.
				certDataEntry.setData(exportSm2P12Byte(alias, password));
				certDataEntry.setSuffix("sm2");
				return certDataEntry;

			}
		} catch (PNXCertException e) {
			MLog.e("exportsm2CertData", "PNXCertException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("C0100106");
			MLog.e("exportsm2CertData",
					CommonUtil.buildString("create pfx cert file exception[", "C0100106",
							"]"),
					e);
			throw new PNXCertException("C0100106", e);
		}

	}

	public CertExportEntry exportRsaCertData(String alias, String password) throws PNXCertException {
		reset();
		try {
			CertExportEntry certDataEntry = new CertExportEntry();
			KeyEntry keyEntryDouble = null;
			KeyEntry keyEntry = null;
			// A failed lookup of the "_dle" entry is only logged. The export then falls back to a
			// single .pfx.
			try {
				keyEntryDouble = queryKeyEntry(alias + "_dle", password);
			} catch (Exception e) {
				MLog.e("exportRsaCertData", "exportRsaCertData queryKeyEntry", e);
			}
			// Unlike the double entry, a failure here propagates. It is rewrapped as C0100106 by
			// the outer catch.
			keyEntry = queryKeyEntry(alias, password);
			if (keyEntry == null) {
				throw new PNXCertException("C0100106", "单证解析失败");
			}
			PKCS12 p12 = new PKCS12();
			if (keyEntryDouble == null || keyEntry == null) {

				byte[] bytePfx = p12.generatePfxData(keyEntry.getKey(), keyEntry.getCert(), password.toCharArray());
				certDataEntry.setData(bytePfx);
				certDataEntry.setSuffix("pfx");
			} else {

				// For alias "abc", the zip holds "abc.pfx" and "abc.doublepfx".
				String singlePfx = String.format("%s%s", alias, ".pfx");
				String doublePfx = String.format("%s%s", alias, ".doublepfx");

				byte[] bytePfx = p12.generatePfxData(keyEntry.getKey(), keyEntry.getCert(), password.toCharArray());

				byte[] doublePfxData = p12.generatePfxData(keyEntryDouble.getKey(), keyEntryDouble.getCert(),
						password.toCharArray());

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ZipOutputStream zos = new ZipOutputStream(output);
				zos.putNextEntry(new ZipEntry(singlePfx));
				zos.write(bytePfx);
				zos.putNextEntry(new ZipEntry(doublePfx));
				zos.write(doublePfxData);
				zos.close();
				certDataEntry.setData(output.toByteArray());
				output.close();
				certDataEntry.setSuffix("doublepfx");

			}
			return certDataEntry;
		} catch (Exception e) {
			MLog.e("exportRsaCertData", "Exception", e);
			setErrorCode("C0100106");
			throw new PNXCertException("C0100106", e);
		}
	}

	/**
	 * 双证处理
	 * 
	 * 
	 * @param aliasPfx        单证entry
	 * @param aliasDoublePfx  双证entry
	 * @param separateZipFile 压缩文件
	 * @param password        密码
	 * @throws Exception
	 */
	private void importRsaDoubleCertByZip(ZipEntry aliasPfx, ZipEntry aliasDoublePfx, ZipFile separateZipFile,
			String password, String password2) throws Exception {

		InputStream inSinglePfx = separateZipFile.getInputStream(aliasPfx);// 单证
		InputStream inDoublePfx = separateZipFile.getInputStream(aliasDoublePfx);// 双证

		importDoubleP12(inSinglePfx, inDoublePfx, password, password2);
		inSinglePfx.close();
		inDoublePfx.close();
	}

	private void importSm2DoubleCertByZip(ZipEntry aliasPfx, ZipEntry aliasDoublePfx, ZipFile separateZipFile,
			String password, String password2) throws Exception {

		// 处理单证
		if (aliasPfx != null) {
			InputStream in = separateZipFile.getInputStream(aliasPfx);
			setSm2P12(in, password, password2, 1, null);
			in.close();
		}
		// 处理双证
		if (aliasDoublePfx != null) {
			InputStream in1 = separateZipFile.getInputStream(aliasDoublePfx);
			// This relies on SMFileTool still holding the single certificate parsed just above, so
			// the double certificate is stored under the single certificate's alias. The single
			// entry must therefore be handled first.
			String alias = getAlias(SMFileTool.getCert().getPublicKey());
			setSm2P12(in1, password, password2, 2, alias);

		}

	}

	private void setSm2P12(InputStream in, String password, String password2, int type, String alias) throws Exception {
		// The parsed key and certificate are read back through SMFileTool's static getters in
		// importSm2P12, so parsing must come first and no other parse may run in between.
		SMFileTool.parseSMFile(in, password);
		X509Cert cert = SMFileTool.getCert();
		if (alias == null || alias.isEmpty()) {
			alias = getAlias(cert.getPublicKey());
		}
		importSm2P12(type, alias, password2);
	}

	private void importSm2P12(int type, String alias, String password) throws PNXCertException {
		// When bind is "1", the stored password is derived from the given one and the context. A
		// derivation failure is reported as C0100137.
		if ("1".equals(bind)) {
			try {
				password = CommonUtil.genPassWord(context, password, bind);
			} catch (PNXClientException e) {
				MLog.e("importSm2P12", "PNXClientException", e);
				throw new PNXCertException("C0100137");
			}

		}
		try {
			// 获取JIT
			JKey jkey = SMFileTool.getPrvKey();
			// 获取证书
			X509Cert cert = SMFileTool.getCert();
			
			// The alias is recorded before it is converted for use in file names.
			CertFileUtil.recordCertAlias(alias, "SM2");
			
			alias = FileUtil.convertBase64Biagonal(alias);
			String keySuffix = "";
			String certSuffix = "";
			// Type 1 writes the single-cert files (.jit/.cer). Type 2 writes the double-cert files
			// (.doublejit/.doublecer).
			switch (type) {
			case 1:
				keySuffix = ".jit";
				certSuffix = ".cer";
				break;
			case 2:
				keySuffix = ".doublejit";
				certSuffix = ".doublecer";
				break;
			}
			String aliasKeyPath = FileUtil.buildFilePathByChdir(alias, keySuffix);
			String aliasCertPath = FileUtil.buildFilePathByChdir(alias, certSuffix);
			generateSmFile(jkey, cert, password, aliasKeyPath);
			generateCertFile(aliasCertPath, cert.getEncoded());
		} catch (Exception e) {
			setErrorCode("C0100111");
			MLog.e("importSm2P12",
					CommonUtil.buildString("import P12 exception[", "C0100111", "]"), e);
			throw new PNXCertException("C0100111", e);
		}
	}

	private void importSm2P12(InputStream in, String oldPassWord, String newPassWord, int type, String alias)
			throws PNXCertException {
		try {
			if ("1".equals(bind)) {
				newPassWord = CommonUtil.genPassWord(context, newPassWord, bind);
			}
			SMFileTool.parseSMFile(in, oldPassWord);// 解析国密证书文件
			JKey jkey = SMFileTool.getPrvKey();// 获取JIT
			X509Cert cert = SMFileTool.getCert();// 获取证书
			if (alias == null || alias.isEmpty()) {
				alias = getAlias(cert.getPublicKey());
			} else {
				alias = "";
			}

			String p12Suffix = "";
			String cerSuffix = "";

			alias = FileUtil.convertBase64Biagonal(alias);
			// Type 1 writes .p12/.cer; type 2 writes .doublep12/.doublecer.
			switch (type) {
			case 1:
				p12Suffix = ".p12";
				cerSuffix = ".cer";
				break;
			case 2:
				p12Suffix = ".doublep12";
				cerSuffix = ".doublecer";
				break;
			}
			String p12Path = FileUtil.buildFilePathByChdir(alias, p12Suffix);
			String cerPath = FileUtil.buildFilePathByChdir(alias, cerSuffix);
			generateSmFile(jkey, cert, newPassWord, p12Path);
			generateCertFile(cerPath, cert.getEncoded());
		} catch (Exception e) {
			MLog.e("importSm2P12", "Exception", e);

			throw new PNXCertException("C0100111", e);
		}
	}

	private void importSm2P12(String path, String oldPassWord, String newPassWord, int type, String alias)
			throws PNXCertException {
		try {
			if ("1".equals(bind)) {
				newPassWord = CommonUtil.genPassWord(context, newPassWord, bind);
			}
			SMFileTool.parseSMFile(path, oldPassWord);// 解析国密证书文件
			JKey jkey = SMFileTool.getPrvKey();// 获取JIT
			X509Cert cert = SMFileTool.getCert();// 获取证书
			if (alias == null || alias.isEmpty()) {
				alias = getAlias(cert.getPublicKey());
			} else {
				alias = "";
			}
			CertFileUtil.recordCertAlias(alias, "SM2");
			String jitSuffix = "";
			String cerSuffix = "";

			alias = FileUtil.convertBase64Biagonal(alias);
			switch (type) {
			case 1:
				jitSuffix = ".jit";
				cerSuffix = ".cer";
				break;
			case 2:
				jitSuffix = ".doublejit";
				cerSuffix = ".doublecer";
				break;
			}
			String jitPath = FileUtil.buildFilePathByChdir(alias, jitSuffix);
			String cerPath = FileUtil.buildFilePathByChdir(alias, cerSuffix);
			generateSmFile(jkey, cert, newPassWord, jitPath);
			generateCertFile(cerPath, cert.getEncoded());
		} catch (Exception e) {
			MLog.e("importSm2P12", "Exception", e);
			throw new PNXCertException("C0100111", e);
		}
	}

	/**
	 * This imports a single certificate whose alias is derived from its public key.
	 */
	protected void importSm2P12(String path, String oldPassWord, String newPassWord) throws PNXCertException {
		importSm2P12(path, oldPassWord, newPassWord, 1, null);
		
    }
    

    public boolean verifyPwd(String path,String pwd) throws PNXCertException{
    	boolean state = false;
		// For a hardware handler, setting the private key password succeeds or throws. Success
		// counts as verified, and a failure is rethrown rather than returned as false.
		if(this.certHandler instanceof HardHandler){
			try {
				this.certHandler.setPrivateKeyPassWord(pwd);
				state = true ;
			} catch (PNXClientException e) {
				MLog.e("verifyPwd", "PNXCertException", e);
				throw new PNXCertException(e.getErrorCode(),e.getErrorDesc(),e);
			}
			
		}else{
			String keyIDPath = FileUtil.buildFilePathByChdir(path,
					".p12");
			KeyEntry keyEntry = null;
			try {
				
				// Software keys are tried as a .p12 file, then as split files, then through the
				// handler. Any exception yields false instead of being thrown.
				if (FileUtil.isFileExist(keyIDPath)) {
					keyEntry = CertFileUtil.loadSM2KeyEntry(pwd,keyIDPath,context, bind);
				} else if (CertFileUtil.isSm2SplitFileExists(path)) {
					keyEntry = CertFileUtil.loadSM2SplitFile(path, pwd, context, bind);
				}else{
				
					keyEntry  = this.certHandler.getKeyEntry(path,pwd);
				}
			} catch (PNXCertException e) {
				MLog.e("verifyPwd", "certManger verifyPwd", e);
				return state;
			}catch(Exception e){
				MLog.e("verifyPwd", "certManger verifyPwd", e);
				return state;
			}
			state = (keyEntry==null ? false:true);
		}
		return state;
	}
    

	/**
	 * The algorithm name must be exactly "RSA" or "SM2"; anything else fails with C0100114.
	 * certSize is used only for RSA.
	 */
	public String requestP10WitchCredential(String alias,String pwd, int certSize, String algo, Extension[] extensions) throws PNXCertException {
		if("RSA".equals(algo)){
			return getRsaP10WitchCredential(alias,pwd,certSize,extensions);
		}else if("SM2".equals(algo)){
			return getSM2P10WitchCredential(alias,pwd,extensions);
		}else{
			throw new PNXCertException("C0100114");
		} 
	}
    
	/**
	 * 生成P10；失败时删除本次生成的证书和临时文件，成功时清理其他临时文件。
	 */
	protected String getSM2P10WitchCredential(String alias,String pwd, Extension[] extensions) throws PNXCertException {
		reset();
		// The ID is cleared first, so after a failed call getCKID returns "" rather than an
		// earlier request's ID.
		ckID = "";
		String p10 = null;
		String p10Alias = null;
		P10RequestData p10RequestData = null;
		try {
			try {
				p10RequestData = genSM2P10(alias, 0,pwd,extensions);
				p10 = p10RequestData.getP10Request();
				p10Alias = genP10Alias(p10);
				MLog.i("getSM2P10WitchCredential p10alias before", p10Alias);
				if(certHandler instanceof HardHandler){
					p10Alias = p10RequestData.getCKID();
					MLog.i("getSM2P10WitchCredential p10alias after", p10Alias);
				}else{
					// The alias is used to build file paths, where '/' would act as a directory
					// separator, so it becomes '-'.
					p10Alias = p10Alias.replaceAll("/", "-");
					MLog.i("getSM2P10WitchCredential p10alias after", p10Alias);
				}
				
				this.ckID = p10Alias;
			} catch (PNXCertException e) {
				MLog.e("getSM2P10WitchCredential", "getSM2P10WitchCredential SM2 p10 PNXCertException", e);
				setErrorCode(e.getErrorCode());
				throw e;
			}
			catch (Exception e) {
				MLog.e("getSM2P10WitchCredential", "getSM2P10WitchCredential SM2 p10 Exception", e);
				setErrorCode("C0100108");
				throw new PNXCertException("C0100108",e);
			}
		} catch (Throwable t) {
			if((certHandler instanceof HardHandler) && (p10RequestData != null)
					&& (! TextUtils.isEmpty(p10Alias)))
				deleteExistCert(p10Alias);
			if ((!TextUtils.isEmpty(p10Alias)))
				delTmpFile(p10Alias);
			throw t;
		}
		// On success, this call's temporary files are kept and the cached ones of every other
		// alias are removed.
		if (!TextUtils.isEmpty(p10Alias))
			delAllTmpFile(p10Alias);
		return p10;
	}
	
	public String getCKID(){
		return this.ckID;
	}
	
	public String getRsaCKID(){
		return this.rsaCkID;
	}

	/**
	 * 删除临时文件
	 */
	private void delAllTmpFile(String alias) {

		// 获取公钥文件路径集合
		String data;
		if (certHandler instanceof HardHandler) {
			data = ".hardpub";
		} else {
			data = ".softpub";
		}
		// This visits every cached public-key file of the current handler kind except the one for
		// the alias just kept. On hardware, the stored certificate is also deleted for an alias
		// that has no key certificate.
		for (String cka : FileUtil.findFileName(PNXConfigConstant.CACHEDIR, data)) {
			if(!alias.equals(cka)){
				delTmpFile(cka);
				if (certHandler instanceof HardHandler) {
					try {
						if (!hasKeyCertByAlias(cka)) {
							// 删除该PIN码下，无硬证的CKA标
							deleteExistCert(cka);
						}
					} catch (Exception e) {
						MLog.e("delAllTmpFile", "Exception", e);
					}
				}
			}
			
		}
	}
	

	protected String getRsaP10WitchCredential(String alias,String pwd, int certSize, Extension[] extensions) throws PNXCertException {
		reset();
		// The ID is cleared first, so after a failed call getRsaCKID returns "" rather than an
		// earlier request's ID.
		rsaCkID = "";
		String p10 = null;
		String p10Alias = null;
		P10RequestData p10RequestData = null;
		try {
			try {
				MLog.i("getRsaP10WitchCredential CertSize", "keySize:"+certSize);
				p10RequestData = genRSAP10(alias, certSize,pwd,extensions);
				p10 = p10RequestData.getP10Request();
				p10Alias = genP10Alias(p10);
				MLog.e("getRsaP10WitchCredential p10alias before", p10Alias);
				if(certHandler instanceof HardHandler){
					p10Alias = p10RequestData.getCKID();
					MLog.i("getRsaP10WitchCredential p10alias after", p10Alias);
				}else{
					p10Alias = p10Alias.replaceAll("/", "-");
					MLog.i("getRsaP10WitchCredential p10alias after", p10Alias);
				}
				this.rsaCkID = p10Alias;
			} catch (PNXCertException e) {
				MLog.e("getRsaP10WitchCredential", "getRsaP10WitchCredential RSA p10 PNXCertException", e);
				throw e;
			} catch (Exception e) {
				MLog.e("getRsaP10WitchCredential", "getRsaP10WitchCredential RSA cert p10 Exception", e);
				throw new PNXCertException("C0100108",e);
			}
		} catch (Throwable t) {
			if((certHandler instanceof HardHandler) && (p10RequestData != null)
					&& (! TextUtils.isEmpty(p10Alias)))
				deleteExistCert(p10Alias);
			if ((!TextUtils.isEmpty(p10Alias)))
				delTmpFile(p10Alias);
			throw t;
		}
		if (!TextUtils.isEmpty(p10Alias))
			delAllTmpFile(p10Alias);
		return p10;
	}

	
    /**
     * Hardware generation leaves only a public-key file. Software generation leaves both public
     * and private key files.
     */
    private void delTmpFile(String alias){
    	if (certHandler instanceof HardHandler) {
    		FileUtil.deleteFile(
    				FileUtil.buildFilePathByChdir(alias, ".hardpub"));
    	} else {
    		FileUtil.deleteFile(
    				FileUtil.buildFilePathByChdir(alias, ".softpub"));
			FileUtil.deleteFile(
					FileUtil.buildFilePathByChdir(alias, ".softpri"));
		}
    }
}
