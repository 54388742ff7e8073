// Replacement (real work): an SM2 key file kept whole and as three pieces (name_1, name_2, name_3 beside it).
package cn.com.talvevo.android.ida.util.pki.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class SmSplitFile {
    /** Each piece starts with these bytes and its number; a key file itself starts otherwise (0x30). */
    private static final byte[] MAGIC = {'S', 'M', 'P'};

    private SmSplitFile() {}

    /** The key file from its three pieces; a first piece that is a whole key file is returned as it is. */
    public static byte[] parseSm2SplitFile(byte[] p1, byte[] p2, byte[] p3) {
        if (!isPiece(p1, 1)) return p1;
        if (!isPiece(p2, 2) || !isPiece(p3, 3)) throw new IllegalArgumentException("SM2 key file pieces do not match");
        int h = MAGIC.length + 1, n1 = p1.length - h, n2 = p2.length - h;
        byte[] out = new byte[n1 + n2 + p3.length - h];
        System.arraycopy(p1, h, out, 0, n1);
        System.arraycopy(p2, h, out, n1, n2);
        System.arraycopy(p3, h, out, n1 + n2, p3.length - h);
        return out;
    }

    /** Writes data to path as it is. */
    public static void createsm2File(byte[] data, String path) throws IOException {
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    /** Writes the key file whole at file, and in three pieces at file's name with _1, _2, _3 before the suffix. */
    public static void genAllSm2File(byte[] data, String file) throws IOException {
        createsm2File(data, file);
        int dot = file.lastIndexOf('.'), sep = file.lastIndexOf(File.separatorChar);
        String base = dot > sep ? file.substring(0, dot) : file, ext = dot > sep ? file.substring(dot) : "";
        int third = (data.length + 2) / 3;
        for (int i = 0; i < 3; i++) {
            byte[] part = Arrays.copyOfRange(data, Math.min(i * third, data.length), Math.min((i + 1) * third, data.length));
            byte[] piece = new byte[MAGIC.length + 1 + part.length];
            System.arraycopy(MAGIC, 0, piece, 0, MAGIC.length);
            piece[MAGIC.length] = (byte) (i + 1);
            System.arraycopy(part, 0, piece, MAGIC.length + 1, part.length);
            createsm2File(piece, base + "_" + (i + 1) + ext);
        }
    }

    private static boolean isPiece(byte[] b, int n) {
        return b != null && b.length > MAGIC.length && b[0] == MAGIC[0] && b[1] == MAGIC[1] && b[2] == MAGIC[2] && b[3] == n;
    }
}
