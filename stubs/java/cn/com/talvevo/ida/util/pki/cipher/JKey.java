// Replacement (real work): a key as its type and its bytes.
package cn.com.talvevo.ida.util.pki.cipher;

/**
 * Raw bytes for symmetric keys, DER SubjectPublicKeyInfo for public keys, DER PKCS#8 for soft private keys,
 * a container id for card keys.
 */
public class JKey {
    public static final String RSA_PUBLIC = "RSA_Public", RSA_PRIVATE = "RSA_Private",
            SM2_PUBLIC = "SM2_Public", SM2_PRIVATE = "SM2_Private";
    private final String keyType;
    private final byte[] key;

    public JKey(String keyType, byte[] key) {
        this.keyType = keyType;
        this.key = key;
    }

    public String getKeyType() { return keyType; }
    public byte[] getKey() { return key; }
}
