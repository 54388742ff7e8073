// Replacement (real work): shared mechanism constants (clone before changing them).
package cn.com.talvevo.ida.util.pki.cipher;

public final class Mechanisms {
    public static final Mechanism SM4_ECB = new Mechanism("SM4_ECB");

    private Mechanisms() {}
}
