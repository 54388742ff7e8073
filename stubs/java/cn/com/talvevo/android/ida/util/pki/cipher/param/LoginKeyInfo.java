// Replacement (real work): the key-store mode chosen at start-up, held once per process.
package cn.com.talvevo.android.ida.util.pki.cipher.param;

import java.util.List;

public final class LoginKeyInfo {
    private static LoginKeyInfo instance;
    private String mode;
    private boolean initStatus;

    private LoginKeyInfo() {}

    public static synchronized LoginKeyInfo getInstance() {
        if (instance == null) instance = new LoginKeyInfo();
        return instance;
    }

    public static synchronized void remove() { instance = null; }

    public boolean hasKey() { return mode != null; }

    /** Whether the chosen mode is among the modes asked for (the card types are not recorded here). */
    public boolean hasMatchKey(List<String> modes, List<String> hardTypes) { return mode != null && modes != null && modes.contains(mode); }

    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public boolean isInitStatus() { return initStatus; }
    public void setInitStatus(boolean initStatus) { this.initStatus = initStatus; }
}
