// Replacement (real work): a mechanism name ("SM4_ECB", "SM3withSM2Encryption", ...), its parameter and padding flag.
package cn.com.talvevo.ida.util.pki.cipher;

public class Mechanism {
    private final String mechanismType;
    private Object param;
    private boolean pad = true;

    public Mechanism(String mechanismType) { this.mechanismType = mechanismType; }

    public String getMechanismType() { return mechanismType; }
    public Object getParam() { return param; }
    public void setParam(Object param) { this.param = param; }
    public boolean isPad() { return pad; }

    public Mechanism setPad2This(boolean pad) {
        this.pad = pad;
        return this;
    }

    @Override
    public Mechanism clone() {
        Mechanism m = new Mechanism(mechanismType);
        m.param = param;
        m.pad = pad;
        return m;
    }

    @Override
    public String toString() { return mechanismType; }
}
