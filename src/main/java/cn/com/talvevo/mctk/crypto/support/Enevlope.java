package cn.com.talvevo.mctk.crypto.support;

/**
 * Digital envelopes.
 */
public class Enevlope extends CryptoSupport {
}
