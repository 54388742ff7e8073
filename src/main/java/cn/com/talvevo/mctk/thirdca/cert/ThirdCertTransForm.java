/*
 * Turns key material issued by an outside CA into an import package. A PIN is verified on a
 * hardware session, and the session key is decrypted with an SM2 private key named by an alias. A
 * slice of the encrypted key blob is then decrypted and re-encrypted under that session key, and
 * TransUtil builds the final Base64 structures. The alias comes from the caller or, when empty,
 * from a .hardpub file name in the app's external files directory. The PIN is verified before
 * asyDecrypt touches the private key.
 */
package cn.com.talvevo.mctk.thirdca.cert;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.cipher.JKey_Android;
import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.File;

/**
 * 第三方CA密钥转换服务
 */
public class ThirdCertTransForm {

    private static String TAG = "mctk_ca";

    /**
     * 第三方CA密钥转换
     */
    public static ImportDataInfo transform(Context context, String pin, String encKey, String sessionKey, String cert, String doubleCert, String ckid) throws Exception {

        // Only the lengths of the key inputs are logged, never their contents.
        MLog.e("mctk_debug", "encKey length:" + (encKey == null ? 0 : encKey.length()));
        MLog.e("mctk_debug", "sessionKey length:" + (sessionKey == null ? 0 : sessionKey.length()));
        MLog.e("mctk_debug", "alias:" + ckid);
        try {

            // With no alias given, the alias falls back to a file name in external storage. An
            // existing directory with no matching file still fails.
            if (TextUtils.isEmpty(ckid)) {

                File file = context.getExternalFilesDir(null);
                if (file.exists()) {
                    ckid = getCKID(file);
                    MLog.e(TAG, "ckid:" + ckid);
                    if (TextUtils.isEmpty(ckid)) {
                        throw new Exception("没找到p10数据");
                    }
                } else {
                    throw new Exception("请先生成p10");
                }
            }

            MLog.e("mctk_debug", "ckid:" + ckid);

            Mechanism mechanism = new Mechanism("SM2_RAW");
            Mechanism mechanism1 = new Mechanism("SM4_ECB");
            // The private key object carries only the alias bytes, not key material.
            JKey_Android prikey = new JKey_Android("SM2_PrivateID", ckid.getBytes());

            JCrypto crypto_android = JCrypto.getInstance();
            crypto_android.initialize("JHARD_ANDROID", "PKITOOL");
            // The same provider and label pair are used for initialize and openSession. The
            // session is cast to JExtCardLib to reach verifyPin and asyDecrypt.
            JExtCardLib lib = (JExtCardLib) crypto_android.openSession("JHARD_ANDROID", "PKITOOL");

            lib.verifyPin(pin.getBytes());

            // The Base64-decoded sessionKey is decrypted with the SM2 private key, and the result
            // serves below as the SM4 key.
            byte[] sessionKeyByte = lib.asyDecrypt(mechanism, prikey, Base64.decode(sessionKey), mechanism1);
            Session softSession = JCrypto.getSoftSession();
            // Only decoded encKey bytes 44 to 75 are decrypted, with padding off, so the 32 bytes
            // form exactly two 16-byte SM4 blocks.
            byte[] enckeydata = softSession.decrypt(Mechanisms.SM4_ECB.clone().setPad2This(false), new JKey("SM4", sessionKeyByte),
                    ArraysUtil.copyOfRange(Base64.decode(encKey), 44, 44 + 32));

            // The 32 decrypted bytes go in the upper half of a 64-byte buffer: plaintext p becomes
            // 32 zero bytes followed by p.
            byte[] modifyData = new byte[32 * 2];
            System.arraycopy(enckeydata, 0, modifyData, 32, 32);

            // Re-encrypting 64 bytes without padding yields exactly 64 bytes, which become the
            // encrypted-key bit string in parserPri.
            byte[] modifEnckeydata = softSession.encrypt(Mechanisms.SM4_ECB.clone().setPad2This(false), new JKey("SM4", sessionKeyByte), modifyData);

            ImportDataInfo importDataInfo = new ImportDataInfo();
            // parserPri receives encKey as its raw key blob and sessionKey as its ASN.1 source,
            // whatever its parameter names say.
            importDataInfo.setDoubleEncryptedPrivateKey(TransUtil.parserPri(encKey, sessionKey, modifEnckeydata));
            importDataInfo.setP7b(TransUtil.cert2P7B(cert));
            importDataInfo.setDoublep7b(TransUtil.cert2P7B(doubleCert));
            return importDataInfo;
        } catch (Exception e) {
            // The exception is logged, then rethrown unchanged.
            MLog.e(TAG, "transform", e);
            throw e;
        }
    }

    /**
     * Returns the name of the first .hardpub file in listing order, which File.listFiles leaves
     * unspecified, with the suffix removed. Subdirectories are skipped, and an empty string means
     * no match.
     */
    private static String getCKID(File path) {
        File[] fs = path.listFiles();
        for (File f : fs) {
            if (f.isFile()) {
                if (f.getName().endsWith(".hardpub")) {
                    return f.getName().replaceAll(".hardpub", "");
                }
            }
        }

        return "";
    }
}
