// Replacement (real work): the toolkit's checked exception, a code with a description.
package cn.com.talvevo.ida.util.pki;

public class PKIException extends Exception {
    public static final String BAD_DATA = "PKI0001", CRYPTO = "PKI0002", BAD_PASSWORD = "PKI0003",
            UNSUPPORTED = "PKI0004", NO_DEVICE = "PKI0005", IO = "PKI0006";
    private final String errCode;
    private final String errDesc;

    public PKIException(String code) { this(code, null, null); }
    public PKIException(String code, String desc) { this(code, desc, null); }
    public PKIException(String code, Throwable cause) { this(code, cause == null ? null : cause.toString(), cause); }
    public PKIException(String code, String desc, Throwable cause) {
        super(desc == null ? code : code + ": " + desc, cause);
        errCode = code;
        errDesc = desc;
    }

    public String getErrCode() { return errCode; }
    public String getErrDesc() { return errDesc; }
}
