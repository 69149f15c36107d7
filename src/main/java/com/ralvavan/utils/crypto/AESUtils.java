package com.ralvavan.utils.crypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers for the encrypted files of a zave.
 */
public class AESUtils {

    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    /**
     * Opens a file of which a part is encrypted with AES (ECB, no padding): the bytes before
     * offset are read as they are, the next size bytes are decrypted, and the rest is read as it
     * is.
     *
     * @param path the file path
     * @param offset where the encrypted part starts
     * @param size the length of the encrypted part, a multiple of 16
     * @param key the AES key (16, 24 or 32 bytes)
     * @return a stream of the clear content
     * @throws IOException when the file can't be read or the part can't be decrypted
     */
    public static InputStream decryptFile(String path, long offset, long size, byte[] key) throws IOException {
        if (size % 16 != 0 || offset < 0 || size < 0) {
            throw new IOException("Bad encrypted range " + offset + "+" + size + " in " + path);
        }
        InputStream file = new BufferedInputStream(new FileInputStream(path));
        try {
            DataInputStream data = new DataInputStream(file);
            byte[] head = new byte[(int) offset];
            data.readFully(head);
            byte[] encrypted = new byte[(int) size];
            data.readFully(encrypted);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] clear = cipher.doFinal(encrypted);

            return new SequenceInputStream(new ByteArrayInputStream(head),
                    new SequenceInputStream(new ByteArrayInputStream(clear), file));
        } catch (GeneralSecurityException e) {
            file.close();
            throw new IOException("Can't decrypt " + path, e);
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }
}
