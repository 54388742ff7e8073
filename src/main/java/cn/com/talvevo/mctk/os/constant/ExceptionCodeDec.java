/*
 * Maps an error code name to its description. getDec throws IllegalArgumentException for an
 * unknown code and NullPointerException for null.
 */
package cn.com.talvevo.mctk.os.constant;

public enum ExceptionCodeDec {
    C0000116("无 sd存储，无法设置路径");

    private String DEC;

    ExceptionCodeDec(String dec) {
        this.DEC=dec;
    }

    public static String getDec(String code) {
        return valueOf(code).DEC;
    }
}
