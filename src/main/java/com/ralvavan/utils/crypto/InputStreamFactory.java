package com.ralvavan.utils.crypto;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files of a downloaded zave. When a zave key is set, the files are encrypted: the
 * first {@link #ENCRYPTED_HEADER_SIZE} bytes of each (or fewer, for a small file) are AES
 * encrypted and are decrypted on the fly with {@link AESUtils}; otherwise the files are read as
 * they are.
 */
public class InputStreamFactory {

    private static final String LOG_TAG = "InputStreamFactory";

    /**
     * The greatest number of encrypted bytes at the start of a file.
     */
    public static final int ENCRYPTED_HEADER_SIZE = 528;

    private static InputStreamFactory sInstance;

    private volatile byte[] _key;

    private InputStreamFactory() {
    }

    /**
     * @return the shared instance
     */
    public static synchronized InputStreamFactory getInstance() {
        if (sInstance == null) {
            sInstance = new InputStreamFactory();
        }
        return sInstance;
    }

    /**
     * Sets the AES key of the zave being read.
     *
     * @param key the key, or null when the zave is not encrypted
     */
    public void setKey(byte[] key) {
        _key = key != null ? key.clone() : null;
    }

    /**
     * @return true when the zave being read is encrypted (a key is set)
     */
    public boolean isZaveCrypted() {
        return _key != null;
    }

    /**
     * @return the key as Base64 (no line wrap), or null when there is none
     */
    public String getKey() {
        byte[] key = _key;
        return key != null ? Base64.encodeToString(key, Base64.NO_WRAP) : null;
    }

    /**
     * Opens an image file of the zave.
     *
     * @return the stream of the clear content, or null when the file can't be opened
     */
    public InputStream createImageInputStream(String path) {
        return createFileInputStream(path);
    }

    /**
     * Opens a file of the zave.
     *
     * @return the stream of the clear content, or null when the file can't be opened
     */
    public InputStream createFileInputStream(String path) {
        try {
            byte[] key = _key;
            if (key != null) {
                return AESUtils.decryptFile(path, 0, getDecryptSize(ENCRYPTED_HEADER_SIZE, path), key);
            }
            return new BufferedInputStream(new FileInputStream(path));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't open " + path, e);
            return null;
        }
    }

    /**
     * @param headerSize the greatest number of encrypted bytes at the start of a file
     * @param path the file path
     * @return the number of encrypted bytes at the start of the file: the header size, or the
     * file's length rounded down to a multiple of 16 when the file is shorter
     */
    public static long getDecryptSize(int headerSize, String path) {
        long length = new File(path).length();
        return Math.min(headerSize, length - (length % 16));
    }
}
