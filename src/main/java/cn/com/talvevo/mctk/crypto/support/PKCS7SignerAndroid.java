package cn.com.talvevo.mctk.crypto.support;

/**
 * PKCS#7 work that needs no key store.
 */
public class PKCS7SignerAndroid {
}
