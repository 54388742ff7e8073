// Replacement (real work): the IV of a CBC mechanism.
package cn.com.talvevo.ida.util.pki.cipher.param;

public class CBCParam {
    private byte[] iv;

    public byte[] getIv() { return iv; }
    public void setIv(byte[] iv) { this.iv = iv; }
}
