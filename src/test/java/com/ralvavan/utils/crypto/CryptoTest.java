/*
 * Checks MD5 hex digests and checks that InputStreamFactory reads back, in clear, a file whose
 * head is AES/ECB-encrypted with the key it holds. The key lives in the factory singleton, so
 * tearDown clears it after each test.
 */
package com.ralvavan.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and the partial decryption of the files of an encrypted zave.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @After
    public void tearDown() {
        InputStreamFactory.getInstance().setKey(null);
    }

    @Test
    public void md5GivesTheLowerCaseHexDigestOfTheUtf8Text() {
        // The digest of the empty string shows that empty input is hashed rather than rejected.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getHashString("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.getHashString(""));
    }

    @Test
    public void encryptedHeadOfALargeAndOfASmallFileIsReadBackClear() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("US-ASCII");
        InputStreamFactory.getInstance().setKey(key);
        // 600 bytes: the first 528 are encrypted; 40 bytes: the first 32 are.
        for (int length : new int[]{600, 40}) {
            byte[] clear = new byte[length];
            for (int i = 0; i < length; i++) {
                clear[i] = (byte) (i * 7);
            }
            // Whole 16-byte blocks, capped at the header size. For 40 bytes: 40 - 40 % 16 = 32, so
            // 32 bytes are encrypted and the last 8 are written clear.
            int encryptedSize = (int) Math.min(InputStreamFactory.ENCRYPTED_HEADER_SIZE, length - length % 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            File file = _folder.newFile("part" + length);
            FileOutputStream output = new FileOutputStream(file);
            output.write(cipher.doFinal(clear, 0, encryptedSize));
            output.write(clear, encryptedSize, length - encryptedSize);
            output.close();

            // The file is opened by its path string, as the app's readers do.
            InputStream input = InputStreamFactory.getInstance().createFileInputStream(file.getPath());
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            int b;
            // Single-byte reads cross the border between the decrypted head and the clear tail one
            // byte at a time.
            while ((b = input.read()) != -1) {
                read.write(b);
            }
            input.close();

            // Every byte is compared, so an off-by-one at the border would fail.
            assertArrayEquals(clear, read.toByteArray());
        }
    }
}
