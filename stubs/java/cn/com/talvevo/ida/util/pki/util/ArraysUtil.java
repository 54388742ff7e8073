// Replacement (real work): array helpers over java.util.Arrays.
package cn.com.talvevo.ida.util.pki.util;

import java.util.Arrays;

public final class ArraysUtil {
    private ArraysUtil() {}

    public static byte[] copyOfRange(byte[] a, int from, int to) { return Arrays.copyOfRange(a, from, to); }
}
