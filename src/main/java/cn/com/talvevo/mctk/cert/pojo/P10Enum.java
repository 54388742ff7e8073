package cn.com.talvevo.mctk.cert.pojo;

/**
 * What a P10 for an existing certificate is for: UPDATE asks for a new key pair, DELAY renews with the
 * certificate's own key.
 */
public enum P10Enum {
	UPDATE, DELAY
}
