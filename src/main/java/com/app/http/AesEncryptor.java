/*
 * Encrypts text with AES in CBC mode and returns it as Base64. The constructor hashes a fixed
 * passphrase with SHA-256 into a 256-bit key, then builds the cipher and IV once. encrypt
 * re-initialises that one shared Cipher on each call, so calls on one instance must not overlap.
 */
package com.app.http;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * class Encryptor
 */
public class AesEncryptor {
    private final SecretKeySpec key;
    private AlgorithmParameterSpec iv;
    private final Cipher cipher;

    public AesEncryptor() throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
        final byte[] key_string = "YOUR_AES_PASSPHRASE".getBytes("UTF-8");
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key_string);

        // A SHA-256 digest is exactly 32 bytes, so copying key.length bytes takes the whole digest
        // and yields an AES-256 key.
        final byte[] key = new byte[32];
        System.arraycopy(digest.digest(), 0, key, 0, key.length);

        // PKCS7 padding rounds output up to whole 16-byte blocks: a 20-byte message becomes 32
        // bytes of ciphertext.
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        this.key = new SecretKeySpec(key, "AES");
        iv = createIv();

    }

    /**
     * encrypt data
     *
     * @param message plain text
     * @return Base64 encoded cipher text
     */
    public String encrypt(String message) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Re-initialising resets the cipher state, so each call starts again from the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] data = message.getBytes("UTF-8");
        byte[] encrypted = cipher.doFinal(data);
        // Base64.DEFAULT wraps lines and ends the text with a newline.
        return new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8");
    }



    /**
     * create IV
     *
     * @return AlgorithmParameterSpec
     */
    public AlgorithmParameterSpec createIv() {
        // CBC needs an IV of one AES block, which is 16 bytes.
        return new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }
}
