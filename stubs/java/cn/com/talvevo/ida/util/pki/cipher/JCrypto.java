// Replacement (real work): the library registry; "JSOFT_LIB" is the soft session, "JHARD_ANDROID" the stand-in card.
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.pki.PKIException;

public final class JCrypto {
    public static final String JSOFT_LIB = "JSOFT_LIB", JHARD_ANDROID = "JHARD_ANDROID";
    private static final JCrypto INSTANCE = new JCrypto();

    private JCrypto() {}

    public static JCrypto getInstance() { return INSTANCE; }

    public boolean initialize(String lib, Object param) throws PKIException {
        check(lib);
        return true;
    }

    public Session openSession(String lib) throws PKIException { return openSession(lib, null); }

    /** The card's session for "JHARD_ANDROID"; the soft session is a {@link JExtCardLib} without a card, so code that casts a session to it keeps working. */
    public Session openSession(String lib, Object param) throws PKIException {
        check(lib);
        return new JExtCardLib(JHARD_ANDROID.equals(lib));
    }

    public boolean finalize(String lib, Object param) { return JSOFT_LIB.equals(lib) || JHARD_ANDROID.equals(lib); }

    public static Session getSoftSession() throws PKIException { return INSTANCE.openSession(JSOFT_LIB); }

    private static void check(String lib) throws PKIException {
        if (!JSOFT_LIB.equals(lib) && !JHARD_ANDROID.equals(lib)) throw new PKIException(PKIException.UNSUPPORTED, "unknown crypto library " + lib);
    }
}
