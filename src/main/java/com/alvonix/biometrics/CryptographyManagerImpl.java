/*
 * Creates or loads a named AES key in the Android key store and hands out GCM ciphers set up for
 * encryption or decryption; the biometric prompt must authorise each cipher before encryptData or
 * decryptData call doFinal. Encryption returns the ciphertext with the IV the cipher picked. That
 * pair is stored as JSON in SharedPreferences and read back later to set up the decrypting cipher.
 * Checked crypto failures surface as IllegalStateException.
 */
package com.alvonix.biometrics;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES/GCM with a 256-bit key kept in the Android key store. The key may only be used after the user
 * has authenticated (the cipher is handed to the biometric prompt). The encrypted data is kept in
 * SharedPreferences as JSON.
 */
public class CryptographyManagerImpl implements CryptographyManager {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final int KEY_SIZE = 256;
    /**
     * Tag length in bits given when decrypting; it has to match the tag produced at encryption.
     */
    private static final int GCM_TAG_LENGTH = 128;
    private static final String ENCRYPTION_BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM;
    private static final String ENCRYPTION_PADDING = KeyProperties.ENCRYPTION_PADDING_NONE;
    private static final String ENCRYPTION_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;

    public CryptographyManagerImpl() {
    }

    @Override
    public Cipher getInitializedCipherForEncryption(String keyName) {
        try {
            Cipher cipher = getCipher();
            SecretKey secretKey = getOrCreateSecretKey(keyName);
            // No IV is passed, so the key store provider generates a fresh random one for each
            // cipher; encryptData reads it back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher;
        } catch (GeneralSecurityException | IOException e) {
            // Failures such as an unavailable provider, or a key the key store will no longer
            // initialise, are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cipher getInitializedCipherForDecryption(String keyName, byte[] initializationVector) {
        try {
            Cipher cipher = getCipher();
            SecretKey secretKey = getOrCreateSecretKey(keyName);
            // Needs the IV saved with the ciphertext; a different IV makes doFinal fail its tag
            // check.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(GCM_TAG_LENGTH, initializationVector));
            return cipher;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CiphertextWrapper encryptData(String plaintext, Cipher cipher) {
        try {
            // GCM appends the tag to the encrypted bytes, so with a 128-bit tag the output is 16
            // bytes longer than the UTF-8 input: a 10-byte string gives 26 bytes.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return new CiphertextWrapper(ciphertext, cipher.getIV());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String decryptData(byte[] ciphertext, Cipher cipher) {
        try {
            // doFinal checks the tag; altered ciphertext or a wrong IV throws AEADBadTagException,
            // which is wrapped below.
            byte[] plaintext = cipher.doFinal(ciphertext);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void persistCiphertextWrapperToSharedPrefs(CiphertextWrapper ciphertextWrapper, Context context,
                                                      String filename, int mode, String prefKey) {
        // Gson writes both byte arrays as JSON number arrays under the field names, and fromJson
        // reads the same names back.
        String json = new Gson().toJson(ciphertextWrapper);
        // apply writes asynchronously, so the method returns before the data reaches disk.
        context.getSharedPreferences(filename, mode).edit().putString(prefKey, json).apply();
    }

    @Override
    public CiphertextWrapper getCiphertextWrapperFromSharedPrefs(Context context, String filename, int mode, String prefKey) {
        // A missing entry yields null rather than an empty wrapper, so callers can tell that
        // nothing is stored.
        String json = context.getSharedPreferences(filename, mode).getString(prefKey, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, CiphertextWrapper.class);
    }

    @Override
    public void deleteCiphertextWrapperFromSharedPrefs(Context context, String filename, int mode, String prefKey) {
        // Removes only the stored entry; the key store key stays and later encryptions reuse it.
        context.getSharedPreferences(filename, mode).edit().remove(prefKey).apply();
    }

    private Cipher getCipher() throws GeneralSecurityException {
        // Builds "AES/GCM/NoPadding"; GCM works on a stream and needs no padding.
        String transformation = ENCRYPTION_ALGORITHM + "/" + ENCRYPTION_BLOCK_MODE + "/" + ENCRYPTION_PADDING;
        return Cipher.getInstance(transformation);
    }

    private SecretKey getOrCreateSecretKey(String keyName) throws GeneralSecurityException, IOException {
        // If the key exists already, return it
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null); // the key store must be loaded before it can be accessed
        // Key store secret keys take no password, hence null; an unknown alias gives null and
        // leads to creation.
        Key key = keyStore.getKey(keyName, null);
        if (key != null) {
            return (SecretKey) key;
        }

        // Otherwise create a key that can only be used after the user authenticated
        KeyGenParameterSpec keyGenParams = new KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(ENCRYPTION_BLOCK_MODE)
                .setEncryptionPaddings(ENCRYPTION_PADDING)
                .setKeySize(KEY_SIZE)
                .setUserAuthenticationRequired(true)
                .build();

        // The generator belongs to the key store provider, so the key is created inside it with
        // the parameters above.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE);
        keyGenerator.init(keyGenParams);
        // generateKey also stores the key under keyName, so the next call finds it instead of
        // creating another.
        return keyGenerator.generateKey();
    }
}
