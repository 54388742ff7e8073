// Replacement (real work): the operations of a crypto library session; the soft one is SoftLib.
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.PKIException;

public interface Session {
    byte[] digest(Mechanism m, byte[] data) throws PKIException;
    byte[] encrypt(Mechanism m, JKey key, byte[] data) throws PKIException;
    byte[] decrypt(Mechanism m, JKey key, byte[] data) throws PKIException;
    byte[] sign(Mechanism m, JKey privateKey, byte[] data) throws PKIException;
    boolean verifySign(Mechanism m, JKey publicKey, byte[] data, byte[] signature) throws PKIException;
    byte[] mac(Mechanism m, JKey key, byte[] data) throws PKIException;
    JKey generateKey(Mechanism m, int length) throws PKIException;
    JKeyPair generateKeyPair(Mechanism m, int bits) throws PKIException;
}
