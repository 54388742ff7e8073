/*
 * Finds, checks, loads and deletes certificate and key files kept in the cache directory, where
 * paths are built as CACHEDIR, a separator, then alias plus suffix. An SM2 key file is stored
 * either whole or as three parts named alias_1, alias_2 and alias_3 with a ".jit" or ".doublejit"
 * suffix; the parts are read, joined by SmSplitFile and then decrypted with SMFileTool. Decryption
 * tries a preferred password, then a fallback password chosen by pwdType. The certificate and
 * private key are read back through SMFileTool's static getters, so every load parses first and
 * reads second. P12 data, public request files and ".cer"/".doublecer" certificates are loaded
 * into KeyEntry objects or PubFileVo lists.
 */
package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertConfigConstant;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class CertFileUtil {

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * Uses the single-certificate ".jit" suffix.
     */
    public static boolean isSm2SplitFileVerify(String alias) throws PNXCertException {
        return isSm2SplitFileVerify(alias, ".jit");
    }


    /**
     * 文件校验
     *
     * @param alias
     * @param fileSuffix
     * @return
     */
    public static boolean isSm2SplitFileVerify(String alias, final String fileSuffix) throws PNXCertException {
        MLog.i("FileUtil isSm2SplitFileExists", "alias:" + alias);
        // Parts are checked in order _1, _2, _3, and the first missing one throws C0100122, so a
        // method that returns at all returns true.
        verifySm2SplitFile(buildFilePathByChdir(alias + "_1", fileSuffix));
        verifySm2SplitFile(buildFilePathByChdir(alias + "_2", fileSuffix));
        verifySm2SplitFile(buildFilePathByChdir(alias + "_3", fileSuffix));
        return true;
    }

    public static boolean isSm2SplitFileExists(String alias, final String fileSuffix) throws PNXCertException {
        // This returns false only when none of the three parts exists. If even one exists, the set
        // is treated as present and must be complete.
        if (!(isFileExist(buildFilePathByChdir(alias + "_1", fileSuffix))
                || isFileExist(buildFilePathByChdir(alias + "_2", fileSuffix))
                || isFileExist(buildFilePathByChdir(alias + "_3", fileSuffix)))) {
            MLog.i("FileUtil isSm2SplitFileExists", "alias:" + alias + "," + "fileSuffix:" + fileSuffix + ", " + "not exist");
            return false;
        }
        MLog.i("FileUtil isSm2SplitFileExists", "alias:" + alias + "," + "fileSuffix:" + fileSuffix + ", " + "one of exist");
        // A partial set does not return false: the verify call throws C0100122 for the first
        // missing part.
        isSm2SplitFileVerify(alias, fileSuffix);
        return true;
    }


    public static boolean isSm2SplitFileExists(String alias) throws PNXCertException {
        return isSm2SplitFileExists(alias, ".jit");
    }

    /**
     * 校验
     *
     * @param path
     * @throws PNXCertException
     */
    public static void verifySm2SplitFile(String path) throws PNXCertException {
        if (!isFileExist(path)) {
            MLog.e("FileUtil", "path:" + path + "is not exist");
            throw new PNXCertException("C0100122");
        }

    }

    /**
     * 拼接缓存目录下的文件路径
     *
     * @param alias
     * @param fileSuffix
     * @return
     */
    public static String buildFilePathByChdir(String alias, final String fileSuffix) {
        // For example, with alias "abc_2" and suffix ".jit" this gives CACHEDIR + separator +
        // "abc_2.jit". No separator is added between the alias and the suffix, so the suffix must
        // carry its own dot.
        return new StringBuffer().append(PNXConfigConstant.CACHEDIR).append(File.separator)
                .append(alias).append(fileSuffix).toString();
    }

    /**
     * Only passes the call on; the catch rethrows the same exception unchanged.
     */
    public static KeyEntry loadSM2KeyEntry(String pin, String path) throws PNXCertException {

        try {
            return loadSM2File(path, pin);
        } catch (PNXCertException e) {
            throw e;
        }

    }

    public static KeyEntry loadSM2KeyEntry(String pin, String path, PnxContext context, String pwdType) throws PNXCertException,
            PNXClientException {
        return loadSM2File(path, pin, context, pwdType);
    }

    public static KeyEntry loadSM2File(String fileName, String pin) throws PNXCertException {
        try {
            // A null pin fails here with NullPointerException, which is not wrapped, because only
            // PKIException is caught.
            SMFileTool.parseSMFile(fileName, pin.toString());
            KeyEntry keyEntry = new KeyEntry(); // 初始化
            // Reads back what parseSMFile just parsed, so these getters must follow a successful
            // parse.
            keyEntry.setCert(SMFileTool.getCert());
            keyEntry.setKey(SMFileTool.getPrvKey());
            return keyEntry;
        } catch (PKIException e) {
            MLog.e("loadSM2File", "May be a wrong password", e);
            throw new PNXCertException("C0100110", e);
        }

    }

    public static KeyEntry loadSM2File(String fileName, String pin, PnxContext context,
                                       String pwdType) throws PNXClientException, PNXCertException {
        String newsmP = ""; // 首先尝试解密的密码
        String oldsmP = "";// 首次解密失败后使用的备用密码
        // When pwdType is "1", the password derived by CommonUtil is tried first and the raw pin
        // is the fallback. Any other value, including null, reverses that order.
        if ("1".equals(pwdType)) {
            newsmP = CommonUtil.genPassWord(context, pin, pwdType);
            oldsmP = pin;

        } else {
            newsmP = pin;
            oldsmP = CommonUtil.genPassWord(context, pin, pwdType);
        }

        boolean isOldPwd = false;

        try {

            // Any exception on the first attempt, not just PKIException, leads to a retry with the
            // fallback password.
            SMFileTool.parseSMFile(fileName, newsmP);
        } catch (Exception e) {

            MLog.i("Parse P12 Cert exception", "May be a wrong password or bind is not match,continue find next p12", e);
            isOldPwd = true;
        }
        if (isOldPwd) {// 用备用密码解密
            MLog.i("againP", "op againP:");
            try {
                // Only PKIException is mapped to C0100110 here; other exceptions from the second
                // attempt propagate as they are.
                SMFileTool.parseSMFile(fileName, oldsmP);
            } catch (PKIException e) {
                MLog.e("loadSM2File", "May be a wrong password", e);
                throw new PNXCertException("C0100110", e);
            }
        }

        try {
            KeyEntry keyEntry = new KeyEntry(); // 初始化
            // After either parse succeeds, a failure while reading the certificate or key is also
            // reported as C0100110.
            keyEntry.setCert(SMFileTool.getCert());
            keyEntry.setKey(SMFileTool.getPrvKey());
            return keyEntry;
        } catch (Exception e) {
            MLog.e("loadSM2File", "May be a wrong password", e);
            throw new PNXCertException("C0100110", e);
        }
    }

    /**
     * 根据别名和密码加载SM2分片文件中的密钥
     *
     * @param alias
     * @param pin
     * @param context
     * @param pwdType
     * @return
     * @throws PNXClientException
     */
    public static KeyEntry loadSM2SplitFile(String alias, String pin,
                                            PnxContext context, String pwdType) throws PNXClientException, PNXCertException {
        // Uses the single-certificate ".jit" suffix.
        return loadSM2SplitFile(alias, pin, context, pwdType, ".jit");

    }

    /**
     * 根据别名和密码加载SM2分片文件中的密钥
     *
     * @param alias
     * @param pin
     * @param context
     * @param pwdType
     * @param fileSuffix
     * @return
     * @throws PNXClientException
     */
    public static KeyEntry loadSM2SplitFile(String alias, String pin,
                                            PnxContext context, String pwdType, final String fileSuffix) throws PNXCertException, PNXClientException {
        MLog.i("FileUtil loadSM2SplitFile", "alias:" + alias);
        String newsmP = ""; // 首先尝试解密的密码
        String oldsmP = "";// 首次解密失败后使用的备用密码
        if ("1".equals(pwdType)) {
            newsmP = CommonUtil.genPassWord(context, pin, pwdType);
            oldsmP = pin;

        } else {
            newsmP = pin;
            oldsmP = CommonUtil.genPassWord(context, pin, pwdType);
        }

        byte[] sm2Part1 = null;
        byte[] sm2Part2 = null;
        byte[] sm2Part3 = null;
        try {
            // Each part is read whole into memory. Any failure, such as a missing part, is
            // reported as PNXClientException C0100123 before any decryption is tried.
            sm2Part1 = readfile(buildFilePathByChdir(alias + "_1", fileSuffix));
            sm2Part2 = readfile(buildFilePathByChdir(alias + "_2", fileSuffix));
            sm2Part3 = readfile(buildFilePathByChdir(alias + "_3", fileSuffix));
        } catch (
                Exception e) {
            throw new PNXClientException("C0100123", e);
        }
        // Joins the three parts back into one SM file image; the parse below works on this byte
        // array, not on a file path.
        byte[] fileArry = SmSplitFile.parseSm2SplitFile(sm2Part1, sm2Part2,
                sm2Part3);
        // 先用首选密码解密
        boolean isOldPwd = false;
        try {
            // As in loadSM2File, any exception here switches to the fallback password.
            SMFileTool.parseSMFile(fileArry, newsmP);
        } catch (Exception e) {
            MLog.e("Parse P12 Cert exception", "May be a wrong password or bind is not match,continue find next p12", e);
            isOldPwd = true;
        }
        if (isOldPwd) {// 用备用密码解密
            MLog.i("againP", "op againP:");
            try {
                SMFileTool.parseSMFile(fileArry, oldsmP);
            } catch (PKIException e) {
                MLog.e("Parse P12 Cert exception[C0100110]", "May be a wrong password", e);
                throw new PNXCertException("C0100110", e);
            }
        }

        try {
            KeyEntry keyEntry = new KeyEntry(); // 初始化
            keyEntry.setCert(SMFileTool.getCert());
            keyEntry.setKey(SMFileTool.getPrvKey());
            return keyEntry;
        } catch (
                Exception e) {
            MLog.e("loadSM2SplitFile", "May be a wrong password", e);
            // This failure is raised as PNXClientException, while a failed fallback password above
            // raises PNXCertException, even though both use code C0100110.
            throw new PNXClientException("C0100110", e);
        }
    }

    /**
     * 从输入流加载P12并用密码解密
     *
     * @param input
     * @param keyStorePassword
     * @return
     * @throws PNXClientException
     */
    public static KeyEntry loadP12File(InputStream input, char keyStorePassword[]) throws PNXClientException {

        try {
            PKCS12 pkcs12 = new PKCS12();
            // The stream is loaded and then decrypted; a wrong password surfaces as PKIException
            // and becomes C0100110. The stream is not closed here, so the caller keeps ownership
            // of it.
            pkcs12.load(input);
            pkcs12.decrypt(keyStorePassword);
            KeyEntry keyEntry = new KeyEntry(); // 初始化
            keyEntry.setCert(pkcs12.getCertificate());
            keyEntry.setKey(pkcs12.getPrivateKey());
            return keyEntry;
        } catch (PKIException e) {
            MLog.e("loadP12File", "InputStream May be a wrong password", e);
            throw new PNXClientException("C0100110", e);
        }
    }

    /**
     * 从字节数组加载P12并用密码解密
     *
     * @param source
     * @param keyStorePassword
     * @return
     */
    public static KeyEntry loadP12File(byte[] source, char keyStorePassword[]) throws PNXClientException {

        try {
            PKCS12 pkcs12 = new PKCS12();
            // Same as the stream overload, but the P12 data comes from a byte array already in
            // memory.
            pkcs12.load(source);
            pkcs12.decrypt(keyStorePassword);
            KeyEntry keyEntry = new KeyEntry(); // 初始化
            keyEntry.setCert(pkcs12.getCertificate());
            keyEntry.setKey(pkcs12.getPrivateKey());
            return keyEntry;
        } catch (PKIException e) {
            MLog.e("loadP12File", "May be a wrong password", e);
            throw new PNXClientException("C0100110", e);
        }

    }


    /**
     * Both the ".jit" set and the ".doublejit" set must exist. A partial set of either kind throws
     * instead of returning false, and the ".doublejit" set is only checked when the ".jit" set
     * exists.
     */
    public static boolean isSm2AllSplitFileExists(String alias) throws PNXCertException {
        return isSm2SplitFileExists(alias, ".jit") &&
                isSm2SplitFileExists(alias, ".doublejit");
    }

    /**
     * 读jit文件
     *
     * @param path
     * @return
     * @throws Exception
     */
    public static byte[] readfile(String path) throws Exception {
        RandomAccessFile in = new RandomAccessFile(path, "rw");
        // The buffer is sized from the file length cast to int, and a single read call fills it;
        // the whole file is returned as bytes.
        byte[] b = new byte[(int) in.length()];
        in.read(b);
        in.close();
        return b;
    }

    /**
     * 获取p10与encp10文件内容
     *
     * @return
     */
    public static List<PubFileVo> getPubFileContent(String dirPath, final String ext) {
        List<PubFileVo> fvList = new ArrayList<PubFileVo>();
        // A file that fails to parse is logged and skipped, so the list can be shorter than the
        // number of matching files, and it is empty when none match.
        for (File file : FileUtil.loadFilesByEXT(dirPath, ext)) {
            try {
                fvList.add(getPubFileAttbute(file));
            } catch (Exception e) {
                MLog.e("getPubFileContent", "getPubFileContent", e);

            }
        }
        return fvList;
    }

    /**
     * 解析公钥文件属性
     *
     * @param file
     * @return
     * @throws Exception
     */
    private static PubFileVo getPubFileAttbute(File file) throws Exception {
        int idx = 0;
        PubFileVo fv = new PubFileVo();
        fv.setFileName(file.getName());
        fv.setPath(file.getAbsolutePath());
        String tempString = null;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        while ((tempString = reader.readLine()) != null) {
            if (idx == 0) {
                fv.setP10(tempString);
            } else {
                fv.setEncP10(tempString);
            }
            idx++;
        }
        return fv;

    }


    /**
     * Returns true only when both the ".doublep12" and ".p12" paths exist for the alias.
     */
    public static boolean isSm2DoubleCert(String alias) {
        String doublepath = FileUtil.buildFilePathByChdir(alias, ".doublep12");
        String singlepath = FileUtil.buildFilePathByChdir(alias, ".p12");
        return FileUtil.isFileExist(doublepath) && FileUtil.isFileExist(singlepath);

    }

    /**
     * 记录证书别名
     *
     * @param alias
     * @param algType
     */
    public static void recordCertAlias(String alias, String algType) {
        // Stores the result in the shared static CertConfigConstant.CERT_ALIAS. For "SM2" the
        // alias is passed through FileUtil.convertBase64Biagonal first, and any other algType,
        // including null, stores it unchanged.
        if ("SM2".equals(algType)) {
            CertConfigConstant.CERT_ALIAS = FileUtil.convertBase64Biagonal(alias);
        } else {
            CertConfigConstant.CERT_ALIAS = alias;
        }
    }

    /**
     * 删除单证书文件
     *
     * @param alias
     */
    public static void deleteSignleSplitFile(String alias) {
        // Each of the three ".jit" parts is deleted only if present, so deleting a partial set or
        // an absent set is allowed.
        String path1 = buildFilePathByChdir(alias + "_1", ".jit");
        if (isFileExist(path1)) {
            deleteFile(path1);
        }
        String path2 = buildFilePathByChdir(alias + "_2", ".jit");
        if (isFileExist(path2)) {
            deleteFile(path2);
        }
        String path3 = buildFilePathByChdir(alias + "_3", ".jit");
        if (isFileExist(path3)) {
            deleteFile(path3);
        }
    }

    /***
     * 删除双证书文件
     * @param alias
     */
    public static void deleteDoubleSplitFile(String alias) {
        // Same as deleteSignleSplitFile, but for the ".doublejit" parts.
        String path1 = buildFilePathByChdir(alias + "_1", ".doublejit");
        if (isFileExist(path1)) {
            deleteFile(path1);
        }
        String path2 = buildFilePathByChdir(alias + "_2", ".doublejit");
        if (isFileExist(path2)) {
            deleteFile(path2);
        }
        String path3 = buildFilePathByChdir(alias + "_3", ".doublejit");
        if (isFileExist(path3)) {
            deleteFile(path3);
        }
    }

    /**
     * 删除文件
     *
     * @param path
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        // The boolean result of delete is ignored, so a failed deletion passes silently.
        file.delete();
    }

    /**
     * 获取证书串
     *
     * @param alias
     * @return
     * @throws PKIException
     * @throws FileNotFoundException
     */
    public static KeyEntry[] getDoubleSm2CertEntrys(String alias[]) throws PKIException,
            FileNotFoundException {
        // The result array has one entry per alias, in the same order. Each entry carries only a
        // certificate, with no private key.
        KeyEntry keyentry[] = new KeyEntry[alias.length];
        for (int i = 0; i < alias.length; i++) {
            keyentry[i] = new KeyEntry();
            String path = FileUtil.buildFilePathByChdir(alias[i], ".doublecer");
            // For each alias, ".doublecer" is used when it exists, otherwise ".cer". If neither
            // exists, FileInputStream throws FileNotFoundException and no array is returned.
            if (FileUtil.isFileExist(path)) {
                MLog.i("getDoubleSm2CertEntrys", ".doublecer, exist");
                keyentry[i].setCert(new X509Cert(new FileInputStream(path)));

            } else {

                MLog.i("getDoubleSm2CertEntrys", ".cer,exist");
                String singlePath = FileUtil.buildFilePathByChdir(alias[i],
                        ".cer");
                keyentry[i].setCert(new X509Cert(new FileInputStream(singlePath)));

            }


        }
        return keyentry;
    }


    /**
     * 获取sm2 cert
     *
     * @param alias
     * @return
     * @throws PKIException
     * @throws FileNotFoundException
     */
    public static KeyEntry[] getSm2CertEntrys(String alias[]) throws PKIException,
            FileNotFoundException {
        KeyEntry keyentry[] = new KeyEntry[alias.length];
        for (int i = 0; i < alias.length; i++) {
            keyentry[i] = new KeyEntry();
            String path = FileUtil.buildFilePathByChdir(alias[i], ".cer");
            // Only ".cer" is read here; one missing file aborts the whole call with
            // FileNotFoundException.
            keyentry[i].setCert(new X509Cert(new FileInputStream(path)));
        }

        return keyentry;
    }


    public static KeyEntry getSm2CertEntry(String alias) throws PKIException, FileNotFoundException {
        KeyEntry keyentry = new KeyEntry();
        String path = FileUtil.buildFilePathByChdir(alias, ".cer");
        // Single-alias form of getSm2CertEntrys, returning an entry that holds only the
        // certificate.
        keyentry.setCert(new X509Cert(new FileInputStream(path)));
        return keyentry;
    }

}
