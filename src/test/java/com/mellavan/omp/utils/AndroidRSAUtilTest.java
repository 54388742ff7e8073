/*
 * Checks that AndroidRSAUtil round-trips a message longer than one RSA block using a fresh
 * 1024-bit key pair, with the public key given as plain Base64 and the private key as MIME Base64.
 */
package com.mellavan.omp.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

public class AndroidRSAUtilTest {

    @Test
    public void encryptsWithThePublicKeyAndDecryptsWithThePrivateKeyInBlocks() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Twenty entries make 310 bytes in UTF-8: ten of 15 bytes (four 3-byte characters, a
            // space, one digit, ';') and ten of 16 (two digits).
            message.append("证书申请 ").append(i).append(';');
        }

        String cipher = AndroidRSAUtil.encryptByPublic(message.toString(),
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));

        // With a 1024-bit key each block of ciphertext is 128 bytes, so the test requires the
        // 310-byte message to come out as exactly three blocks.
        assertEquals(3 * 128, Base64.getDecoder().decode(cipher).length);
        // The private key is MIME-encoded, so its Base64 carries line breaks, and decrypt must
        // still accept it.
        assertEquals(message.toString(), AndroidRSAUtil.decrypt(cipher,
                Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())));
    }
}
