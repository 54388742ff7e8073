// Replacement (real work): the type of a key store the SDK hands to its handlers; KeyStoreManager is the soft one.
package cn.com.talvevo.android.ida.util.pki.keystore;

public interface StorageManager {
}
