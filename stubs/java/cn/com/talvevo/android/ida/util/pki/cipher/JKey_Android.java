// Stand-in for a key held inside a hardware card: only the card's container id, usable through the card (JExtCardLib).
package cn.com.talvevo.android.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.cipher.JKey;

public class JKey_Android extends JKey {
    public JKey_Android(String keyType, byte[] keyId) { super(keyType, keyId); }
}
