package cn.com.talvevo.mctk.os.bussiness;

/**
 * Platform services of the crypto module (it needs none beyond ICommon yet).
 */
public interface ICrypto {
}
