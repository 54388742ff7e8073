package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 证书管理类
 * <p/>
 * <b>功能描述:</b><br>
 * 1、用于管理证书。<br>
 * 2、生成P10请求对象；<br>
 * 3、导入、导出证书；<br>
 * 4、证书修改密码；<br>
 * 5、删除证书；
 */
public class CertManager extends BaseManager {

    private String TAG = getClass().getSimpleName();
    /**
     * 证书处理接口
     */
    ICertHandler certHandler = null;

    private static Object object_lock = new Object();

    /**
     * 删除证书
     *
     * @param alias
     */
    public void deleteExistCert(String alias) {
        try {
            // Soft SM2 files are checked first. The handler delete is used only when none exist.
            // Every exception is logged and swallowed, so the caller gets no failure signal.
            if (deleteSM2Cert(alias)) {
                MLog.i("deleteCert", "alias:" + alias + ",del sm2 soft cert success");
                return;
            }
            certHandler.delKeyEntry(alias);
            MLog.i("deleteCert", "alias:" + alias + ",del hard cert success");
        } catch (Exception e) {
            MLog.e(TAG, "deleteCert exception", e);
        }
    }

    /**
     * 删除SM2证书（含分片文件）
     *
     * @param alias 别名
     * @return
     * @throws PNXCertException
     */
    private boolean deleteSM2Cert(String alias) throws PNXCertException {
        boolean flag = false;
        String p12Path = FileUtil.buildFilePathByChdir(alias, ".p12");
        // Runs when either the single p12 file or the split files exist. The .cer file is removed
        // either way. The p12 is removed when present, otherwise the split pieces are. The
        // double-cert part always runs afterwards and returns true once a single-cert form was
        // found.
        if (FileUtil.isFileExist(p12Path) || CertFileUtil.isSm2SplitFileExists(alias)) {
            String cerPath = FileUtil.buildFilePathByChdir(alias, ".cer");
            FileUtil.deleteFile(cerPath);// 删除证书
            if (FileUtil.isFileExist(p12Path)) {
                FileUtil.deleteFile(p12Path);// 删除证书
                MLog.i("SM2Cert", "rm p alias:" + alias);
            } else {
                MLog.i("Split singleSM2Cert", "rm p alias:" + alias);
                CertFileUtil.deleteSignleSplitFile(alias);
            }

            String doubleP12Path = FileUtil.buildFilePathByChdir(alias, ".doublep12");
            String doubleCerPath = FileUtil.buildFilePathByChdir(alias, ".doublecer");
            FileUtil.deleteFile(doubleCerPath);// 删除证书
            if (FileUtil.isFileExist(doubleP12Path)) {
                FileUtil.deleteFile(doubleP12Path);// 删除证书
                MLog.i("SM2Cert", "rm dp alias:" + alias);
            } else {
                MLog.i("Split doubleSM2Cert", "rm p alias:" + alias);
                CertFileUtil.deleteDoubleSplitFile(alias);
            }
            flag = true;
        }
        return flag;
    }

    /**
     * 删除SM2非分片证书
     *
     * @param alias 别名
     * @return
     */
    private boolean deleteSplitSM2Cert(String alias) {
        boolean flag = false;
        String p12Path = FileUtil.buildFilePathByChdir(alias, ".p12");
        if (FileUtil.isFileExist(p12Path)) {
            FileUtil.deleteFile(p12Path);// 删除证书
            String cerPath = FileUtil.buildFilePathByChdir(alias, ".cer");
            FileUtil.deleteFile(cerPath);// 删除证书公钥
            MLog.i("SM2Cert", "rm p alias:" + alias);
            flag = true;
        }
        if (flag) {
            String doubleP12Path = FileUtil.buildFilePathByChdir(alias, ".doublep12");
            if (FileUtil.isFileExist(doubleP12Path)) {
                FileUtil.deleteFile(doubleP12Path);// 删除证书
                String certPath = FileUtil.buildFilePathByChdir(alias,
                        ".doublecer");
                FileUtil.deleteFile(certPath);
                MLog.i("SM2Cert", "rm dp alias:" + alias);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 删除证书
     *
     * @param alias    证书别名
     * @param password 证书密码
     * @return
     * @throws PNXCertException
     */
    public boolean deleteCert(String alias, String password) throws PNXCertException {
        reset();
        try {
            // Password-checked SM2 deletion comes first. The handler delete is reached only when
            // no SM2 files exist for the alias.
            if (deleteSM2Cert(alias, password)) {
                return true;
            }
            return certHandler.delKeyEntry(alias, password);
        } catch (PNXCertException e) {
            MLog.e("deleteCert", "deleteCert PNXCertException", e);
            // The error code is recorded only on this branch; the other branches just wrap and
            // throw.
            this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (PNXClientException e) {
            MLog.e("deleteCert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("deleteCert", "deleteCert exception", e);
            throw new PNXCertException("C0100301", e);
        }
    }

    /**
     * 校验密码后删除SM2证书
     *
     * @param alias    证书别名
     * @param password 证书密码
     * @return
     * @throws PNXCertException
     */
    private boolean deleteSM2Cert(String alias, String password) throws PNXCertException, PNXClientException {
        // The key entry is loaded only to check the password. A null result throws, and files are
        // removed only after a successful load. Load exceptions propagate. Returns false when
        // neither the p12 nor the split form exists.
        KeyEntry keyEntry = null;
        boolean flag = false;
        String p12Path = FileUtil.buildFilePathByChdir(alias, ".p12");
        if (FileUtil.isFileExist(p12Path)) {
            keyEntry = CertFileUtil.loadSM2KeyEntry(password, p12Path, context, bind);
            if (keyEntry == null) {
                throw new PNXCertException("C0100202");
            }
            return deleteSM2Cert(alias);

        } else if (CertFileUtil.isSm2SplitFileExists(alias)) {
            keyEntry = CertFileUtil.loadSM2SplitFile(alias, password, context, bind);
            if (keyEntry == null) {
                throw new PNXCertException("C0100202");
            }
            return deleteSM2Cert(alias);
        }
        return flag;
    }

    /**
     * 修改证书密码
     *
     * @param alias       证书别名
     * @param password    旧密码
     * @param newPassword 新密码
     * @return
     * @throws PNXCertException
     */
    public boolean changeCertPwd(String alias, String password, String newPassword) throws PNXCertException {
        // The storage form is tried in order: single p12, then split files, then the handler. The
        // double cert is updated only if the primary update succeeded, and its result then
        // replaces the primary's. If the double entry loads as null, the primary result stands.
        boolean updataResult = false;
        reset();
        try {
            KeyEntry keyEntry = null;
            String p12Path = FileUtil.buildFilePathByChdir(alias, ".p12");
            if (FileUtil.isFileExist(p12Path)) {// 非分片
                // Rethrown as is; the outer handlers map PKIException to C0100401 and other
                // exceptions to C0100402.
                try {
                    keyEntry = CertFileUtil.loadSM2KeyEntry(password, p12Path, context, bind);
                } catch (Exception ex) {
                    throw ex;
                }
                updataResult = certHandler.updateSM2Pwd(keyEntry, p12Path, newPassword);

                if (updataResult) {
                    String doubleP12Path = FileUtil.buildFilePathByChdir(alias, ".doublep12");
                    if (FileUtil.isFileExist(doubleP12Path)) {
                        // The double p12 is opened with the old password, so it is expected to
                        // share the primary's password.
                        KeyEntry doublKeyEntry = CertFileUtil.loadSM2KeyEntry(password, doubleP12Path, context, bind);
                        if (doublKeyEntry != null) {
                            updataResult = certHandler.updateSM2Pwd(doublKeyEntry, doubleP12Path, newPassword);
                            MLog.i("changeCertPwd", "...dle success");
                        }
                    }
                }
            } else if (CertFileUtil.isSm2SplitFileExists(alias)) {// 分片
                try {
                    keyEntry = CertFileUtil.loadSM2SplitFile(alias, password, context, bind);
                } catch (Exception ex) {
                    throw ex;
                }
                // Split files carry the ".jit" suffix; the double cert's pieces use ".doublejit".
                updataResult = updateSM2Pwd(alias, ".jit", newPassword, keyEntry);
                if (updataResult) {
                    if (CertFileUtil.isSm2SplitFileExists(alias, ".doublejit")) {
                        KeyEntry doubleKeyEntry = CertFileUtil.loadSM2SplitFile(alias, password, context, bind, ".doublejit");
                        if (doubleKeyEntry != null) {
                            updataResult = updateSM2Pwd(alias, ".doublejit", newPassword, keyEntry);
                            MLog.i("changeCertPwd", "sm2doubleSplitpwdcert...dle success");
                        }
                    }
                }
            } else {
                updataResult = certHandler.changePassword(alias, password, newPassword);
            }

        } catch (PNXCertException e) {
            MLog.e("changeCertPwd", "PNXCertException", e);
            throw e;
        } catch (PKIException e) {
            MLog.e("changeCertPwd", "changeCertPwd PKIException", e);
            throw new PNXCertException("C0100401", e);
        } catch (Exception e) {
            MLog.e("changeCertPwd", "changeCertPwd exception", e);
            throw new PNXCertException("C0100402", e);
        }

        return updataResult;
    }

    /**
     * 修改三个分片文件的密码
     */
    private boolean updateSM2Pwd(String alias, String fileSuffix, String newPassword, KeyEntry keyEntry) throws Exception {

        // Piece files are alias_1, alias_2 and alias_3 plus the suffix. For example, alias "abc"
        // with ".jit" gives abc_1.jit, abc_2.jit and abc_3.jit. All three calls run regardless of
        // earlier results. The method returns true only when every one succeeds.
        boolean result1 = false;
        boolean result2 = false;
        boolean result3 = false;
        String p12Path1 = FileUtil.buildFilePathByChdir(alias + "_1", fileSuffix);
        result1 = certHandler.updateSM2Pwd(keyEntry, p12Path1, newPassword);

        String p12Path2 = FileUtil.buildFilePathByChdir(alias + "_2", fileSuffix);
        result2 = certHandler.updateSM2Pwd(keyEntry, p12Path2, newPassword);

        String p12Path3 = FileUtil.buildFilePathByChdir(alias + "_3", fileSuffix);
        result3 = certHandler.updateSM2Pwd(keyEntry, p12Path3, newPassword);

        return result1 && result2 && result3;
    }

    /**
     * 获取证书的pfx文件地址
     *
     * @param alias    证书别名
     * @param password 保护密码
     * @return
     * @throws PNXCertException
     */
    public String getCertPfxFilePath(String alias, String password) throws PNXCertException {
        MLog.e("jitdev", "getCertPfxFilePath:" + alias);
        reset();
        String certPfxFilePath;
        try {
            // The same password opens the stored entry and protects the generated pfx.
            KeyEntry keyEntry = certHandler.getKeyEntry(alias, password);
            X509Cert cert = keyEntry.getCert();
            // The path depends only on the certificate, not on the alias or password.
            certPfxFilePath = getPfxCertFilePath(cert);

            // 同步生成pfx文件
            synchronized (object_lock) {
                MLog.e("jitdev", certPfxFilePath + "," + object_lock);
                // object_lock is static, so every CertManager instance runs this check-then-write
                // in turn. Without it, two callers could both find the pfx missing or stale and
                // write the same file at once.
                if (isWritePfx(certPfxFilePath, cert, password)) {
                    generatePfxFile(keyEntry.getKey(), cert, password.toCharArray(),
                            certPfxFilePath);

                    MLog.e("jitdev", "getCertPfxFilePath1 end.");
                }
            }
        } catch (PNXCertException e) {
            MLog.e("getCertPfxFilePath", "Read keyStorage fail", e);
            throw e;
        } catch (Exception e) {
            MLog.e("getCertPfxFilePath", CommonUtil.buildString("create pfx cert file exception[",
                    "C0100106", "]"), e);
            throw new PNXCertException("C0100106", e);
        }
        return certPfxFilePath;
    }

    /**
     * 判断是否是要写pfx<br>
     *
     * @return
     */
    private boolean isWritePfx(String path, X509Cert cert, String password) {
        // Returns true (rewrite) when the file is missing, is empty, holds a different
        // certificate, or cannot be loaded or decrypted. It returns false only when the stored
        // certificate's encoding matches the current one byte for byte.
        boolean needWrite = true;
        try {
            File f = new File(path);
            if (!f.exists()) {
                MLog.e("jitdev", path + ", not exist.");
                return needWrite;
            }
            long fLen = f.length();
            if (fLen == 0) {
                MLog.e("jitdev", path + ", len=>" + fLen);
                return needWrite;
            }

            PKCS12 kstoreOld = new PKCS12();
            kstoreOld.load(path);
            // Decrypts with the caller's password. If it differs from the one the file was written
            // with, this throws and the catch below leaves needWrite true, so the file is
            // regenerated.
            kstoreOld.decrypt(password.toCharArray());
            byte[] certOld = kstoreOld.getCertificate().getEncoded();

            byte[] certNow = cert.getEncoded();
            if (!Arrays.equals(certOld, certNow)) {
                MLog.e("jitdev", "cert no equals");
                return needWrite;
            }
            needWrite = false;

        } catch (Throwable e) {
            MLog.e("jitdev", "isWritePfx", e);
        }
        return needWrite;
    }

    /**
     * 导出P12文件
     *
     * @param alias    证书别名
     * @param filePath 路径+文件名称
     * @param password 保护密码
     * @return
     * @throws PNXCertException
     */
    public boolean exportP12File(String alias, String filePath, String password) throws PNXCertException {
        reset();
        try {
            // The password both looks up the entry and protects the exported file at filePath.
            KeyEntry keyEntry = queryKeyEntry(alias, password);
            generatePfxFile(keyEntry.getKey(), keyEntry.getCert(), password.toCharArray(), filePath);
        } catch (PNXCertException e) {
            MLog.e("exportP12File", "PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("exportP12File", CommonUtil.buildString("create pfx cert file exception[",
                    "C0100106", "]"), e);
            throw new PNXCertException("C0100106", e);
        }
        return true;
    }

    /**
     * 导入P12文件
     * <p/>
     * <b>功能描述:</b><br>
     * 认证数据文件：p12文件（已兼容sm2）；
     *
     * @param p12Path           路径+文件名称
     * @param containerPassword p12文件的密码
     * @param keyPassword       证书保护密码
     * @throws PNXCertException
     */
    public void importP12(String p12Path, String containerPassword, String keyPassword) throws PNXCertException {
        try {
            // File-not-found is reported with C0100111, the same code the stream variant uses for
            // its own failures.
            importP12(new FileInputStream(p12Path), containerPassword, keyPassword);
        } catch (FileNotFoundException e) {
            String errorCode = "C0100111";
            MLog.e(CommonUtil.buildString("import P12 exception[", errorCode, "]"), e.toString(), e);
            throw new PNXCertException(errorCode, e);
        }
    }

    /**
     * 导入p12
     * <p/>
     * <b>功能描述:</b><br>
     * 导入p12证书(包含sm2)
     *
     * @param inputStream
     * @param containerPassword 证书口令
     * @param keyPassword       证书保护密码
     * @throws PNXCertException
     */
    protected void importP12(InputStream inputStream, String containerPassword, String keyPassword) throws PNXCertException {
        //导入P12文件,兼容SM2
        try {
            // containerPassword opens the p12; keyPassword protects the key once stored.
            KeyEntry keyEntry = CertFileUtil.loadP12File(inputStream, containerPassword.toCharArray());
            X509Cert cert = keyEntry.getCert();
            // SM2 certificates are saved as soft files under an alias derived from the public key.
            // All others are recorded as "RSA", and the key password is handed to the handler
            // before the save call.
            if (CommonUtil.isSM2Cert(cert)) {
                String alias = getAlias(cert.getPublicKey());
                savePfxCert(keyEntry.getKey(), keyPassword, cert, alias);
            } else {//非sm2
                CertFileUtil.recordCertAlias(getAlias(cert.getPublicKey()), "RSA");
                certHandler.setPrivateKeyPassWord(keyPassword);
                certHandler.saveKeyCert(keyEntry);
            }
        } catch (PNXCertException e) {
            MLog.e("importP12", "PNXCertException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("importP12", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            String errorCode = "C0100111";
            MLog.e("importP12", CommonUtil.buildString("import P12 exception[", errorCode,
                    "]"), e);
            throw new PNXCertException(errorCode, e);
        }
    }

    /**
     * 导入p12和双证书
     *
     * @param inputStream
     * @param doubleInputStream
     * @param password          证书口令
     * @param keyPassword       证书保护密码
     */

    protected void importDoubleP12(InputStream inputStream, InputStream doubleInputStream, String password,
                              String keyPassword) throws PNXCertException {
        // Both streams are opened with the same password, and both entries are recorded as RSA
        // without an SM2 check. The first entry is saved before the second is loaded, so a failure
        // on the second leaves the first stored.
        try {
            KeyEntry keyEntry = CertFileUtil.loadP12File(inputStream, password.toCharArray());
            X509Cert cert = keyEntry.getCert();
            String alias = getAlias(cert.getPublicKey());

            CertFileUtil.recordCertAlias(alias, "RSA");
            certHandler.setPrivateKeyPassWord(keyPassword);
            certHandler.saveKeyCert(keyEntry);

            KeyEntry doubleKeyEntry = CertFileUtil.loadP12File(doubleInputStream, password.toCharArray());
            // The second entry is stored under the primary alias plus "_dle", e.g. "abc_dle".
            certHandler.saveKeyCertWithAlias(doubleKeyEntry, alias + "_dle");
        } catch (PNXCertException e) {
            MLog.e("importDoubleP12", "PNXCertException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("importDoubleP12", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            String errorCode = "C0100111";
            MLog.e(CommonUtil.buildString("import P12 exception[", errorCode, "]"), e.toString(), e);
            throw new PNXCertException(errorCode, e);
        }
    }

    /**
     * 根据cert生成pfx的完整路径文件名
     *
     * @param cert
     * @return
     */
    private String getPfxCertFilePath(X509Cert cert) {
        return getCertFilePath(cert, ".pfx");
    }

    /**
     * 根据证书CN和序列号生成文件路径
     *
     * @param cert
     * @param suf
     * @return
     */
    private String getCertFilePath(X509Cert cert, String suf) {
        // The file name comes from the subject CN plus the serial string. For example, CN "user01"
        // with serial "12345" gives "user01_12345". The same certificate therefore always maps to
        // the same file, which is what lets isWritePfx reuse it.
        String alias = CommonUtil.extractCN(cert.getSubject()) + "_" + cert.getStringSerialNumber();

        return FileUtil.buildFilePathByChdir(alias, suf);
    }

    /**
     * 生成pfx文件
     *
     * @param key
     * @param cert
     * @param password
     * @param pfxFileName file full path
     * @throws PKIException
     */
    private void generatePfxFile(JKey key, X509Cert cert, char[] password,
                                 String pfxFileName) throws PKIException {
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.generatePfxFile(key, cert, password, pfxFileName);
        MLog.e("jitdev", pfxFileName + ", exprot success.");
    }

    /**
     * 生成SM2分片文件
     *
     * @param key
     * @param cert
     * @param password
     * @param fileName
     * @throws PKIException
     * @throws IOException
     */
    private void generateSmFile(JKey key, X509Cert cert, String password,
                                String fileName) throws PKIException, IOException {
        // Builds the SM2 file structure from the key and certificate, then writes it out as pieces
        // under fileName.
        SMFileTool f = SMFileTool.genSM2FileFromJIT(password, cert, key);
        SmSplitFile.genAllSm2File(f, fileName);
    }

    /**
     * @param p12Path
     * @param cer
     * @throws IOException
     */
    private void generateCertFile(String p12Path, byte[] cer) throws IOException {
        FileOutputStream baos = new FileOutputStream(p12Path);
        baos.write(cer);
        baos.close();
        MLog.i("generateCertFile", "filePath:" + p12Path + ",sm2 cert证书写入成功");
    }

    /**
     * 生成RSA P10请求
     *
     * @param alias    证书Alias
     * @param keyIndex 密钥索引
     * @param keyEntry 证书密钥对
     * @return
     * @throws PNXCertException
     */
    private P10RequestData genOldRSAP10(String alias, int keyIndex, KeyEntry keyEntry)
            throws PNXCertException {
        // The subject is built from the alias. genOldRSAP10BySubject takes the subject directly.
        // Both wrap non-PNXCertException failures as C0100108.
        String subject = createSubject(alias);
        P10RequestData p10 = null;
        try {
            p10 = certHandler.genUpdatedP10Request(subject, "RSA", keyEntry);
        } catch (PNXCertException e) {
            MLog.e("genOldRSAP10", "generate RSA P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genOldRSAP10", "generate RSA P10 requestData Exception", e);
            throw new PNXCertException("C0100108", e);
        }
        return p10;
    }

    /**
     * 生成RSA P10请求
     *
     * @param subject  subject
     * @param keyEntry 证书密钥对
     * @return
     * @throws PNXCertException
     */
    private P10RequestData genOldRSAP10BySubject(  String subject, KeyEntry keyEntry)
            throws PNXCertException {

        P10RequestData p10 = null;
        try {
            p10 = certHandler.genUpdatedP10Request(subject, "RSA", keyEntry);
        } catch (PNXCertException e) {
            MLog.e("genOldRSAP10BySubject", "generate RSA P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genOldRSAP10BySubject", "generate RSA P10 requestData Exception", e);
            throw new PNXCertException("C0100108", e);
        }
        return p10;
    }


}
