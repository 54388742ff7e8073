// Replacement (real work): a certificate request (single-line Base64) with the id of the key it was made for.
package cn.com.talvevo.android.ida.util.pki.keystore;

public class P10RequestData {
    private String p10Request;
    private String ckid;

    public String getP10Request() { return p10Request; }
    public void setP10Request(String p10Request) { this.p10Request = p10Request; }
    public String getCKID() { return ckid; }
    public void setCKID(String ckid) { this.ckid = ckid; }
}
