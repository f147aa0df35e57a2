/*
 * Checks the output of Encrypt.av_encrypt. It must be one byte longer than the passcode, and its
 * bytes from index 1 on must differ from the UTF-8 passcode. Passing it to av_decrypt must give
 * the UTF-8 bytes back.
 */
package com.solvilio.dataman.sdk.cognamer.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class EncryptTest {

    @Test
    public void passcodeRoundTripsAndIsHidden() {
        String passcode = "Secret_pass-42 !";
        byte[] encrypted = Encrypt.av_encrypt(passcode);

        assertEquals(passcode.length() + 1, encrypted.length);
        assertFalse(Arrays.equals(passcode.getBytes(StandardCharsets.UTF_8),
                Arrays.copyOfRange(encrypted, 1, encrypted.length)));
        assertArrayEquals(passcode.getBytes(StandardCharsets.UTF_8), Encrypt.av_decrypt(encrypted));
    }
}
