package com.alvonix.biometrics;

import android.content.Context;

import javax.crypto.Cipher;

/**
 * Encrypts and decrypts data with a key kept in the Android key store, and keeps the encrypted data
 * in SharedPreferences.
 */
public interface CryptographyManager {

    /**
     * Returns a cipher ready to encrypt with the key named keyName (the key is created if it does not exist yet).
     */
    Cipher getInitializedCipherForEncryption(String keyName);

    /**
     * Returns a cipher ready to decrypt, with the key named keyName and the initialization vector used to encrypt.
     */
    Cipher getInitializedCipherForDecryption(String keyName, byte[] initializationVector);

    /**
     * Encrypts the plaintext with a cipher returned by getInitializedCipherForEncryption (after authentication).
     */
    CiphertextWrapper encryptData(String plaintext, Cipher cipher);

    /**
     * Decrypts the ciphertext with a cipher returned by getInitializedCipherForDecryption (after authentication).
     */
    String decryptData(byte[] ciphertext, Cipher cipher);

    void persistCiphertextWrapperToSharedPrefs(CiphertextWrapper ciphertextWrapper, Context context,
                                               String filename, int mode, String prefKey);

    /**
     * @return the stored wrapper, or null if none is stored.
     */
    CiphertextWrapper getCiphertextWrapperFromSharedPrefs(Context context, String filename, int mode, String prefKey);

    void deleteCiphertextWrapperFromSharedPrefs(Context context, String filename, int mode, String prefKey);
}
