package com.alvonix.utilities;

import android.util.Base64;

import com.syrorex.LengthPreservingEncryption;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts the models kept in the local store. The text is Base64 encoded (UTF-8) first so that every character
 * lies in the keyboard alphabet of LengthPreservingEncryption.
 */
public class EncryptUtils {

    public String encryptString(String plainText) {
        String encoded = Base64.encodeToString(plainText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return LengthPreservingEncryption.encrypt(encoded);
    }

    public String decryptString(String cipherText) {
        String encoded = LengthPreservingEncryption.decrypt(cipherText);
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
