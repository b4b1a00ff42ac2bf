/*
 * Offers two static byte-level helpers that share no state and can be called in any order. encrypt
 * runs AES in CBC mode with PKCS5 padding under a caller-supplied key and an IV built from a fixed
 * string. decrypt runs RSA with PKCS1 padding, using a private key passed as Base64 PKCS8 text
 * that getPrivateKey parses. encrypt reports any failure by returning null, while decrypt passes
 * exceptions to its caller.
 */
package com.alrodor.identity.base.blog;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypt {

    /**
     * AES CBC加密
     */
    public static byte[] encrypt(byte[] msg, byte[] key) {
        try {
            String iv = "2819674267512132";
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key must be 16, 24 or 32 bytes long; any other length makes init throw
            // InvalidKeyException, which is caught below.
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            mCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            return mCipher.doFinal(msg);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException |
                BadPaddingException | InvalidAlgorithmParameterException e) {
        }
        // Reached only after a caught exception, so null means failure; on success the output is
        // the input rounded up to the next 16-byte multiple, e.g. 20 bytes in gives 32 out.
        return null;
    }

    /**
     * RSA解密
     *
     * @param privateKey RSA给的私钥字符串
     */
    public static byte[] decrypt(byte[] content, String privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));
        return cipher.doFinal(content);
    }

    /**
     * 根据私钥字符串获取私钥PrivateKey
     */
    private static PrivateKey getPrivateKey(String privateKey) throws Exception {

        byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
        // The decoded bytes must be a PKCS8 structure; a malformed key makes generatePrivate
        // throw, and the exception goes straight to decrypt's caller.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }
}
