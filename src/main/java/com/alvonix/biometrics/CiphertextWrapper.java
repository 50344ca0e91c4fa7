package com.alvonix.biometrics;

/**
 * The encrypted credentials together with the initialization vector the cipher chose for them.
 * The vector is needed to initialize the cipher that decrypts them.
 */
public class CiphertextWrapper {

    private final byte[] ciphertext;
    private final byte[] initializationVector;

    public CiphertextWrapper(byte[] ciphertext, byte[] initializationVector) {
        this.ciphertext = ciphertext;
        this.initializationVector = initializationVector;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public byte[] getInitializationVector() {
        return initializationVector;
    }
}
