/*
 * Stand-in for the device's Android key store (the "AndroidKeyStore" security provider that Android
 * registers at start-up; the JVM under Robolectric has none). A java.security.Provider named
 * "AndroidKeyStore" offering the two services the app uses: a KeyStore of that type and an AES
 * KeyGenerator that takes a KeyGenParameterSpec and stores the new key under the spec's alias.
 * The keys are real AES keys held in memory for the life of the provider (one provider = one device).
 *
 * Not installed by the app: the start command and the tests call install() before the app runs,
 * as Android would have registered its provider before any app code.
 */
package com.alvonix.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** Android's default size for AES keys whose spec names none. */
    private static final int DEFAULT_AES_KEY_SIZE = 128;

    private static class Entry {
        final SecretKey key;
        final Date created;

        Entry(SecretKey key) {
            this.key = key;
            this.created = new Date();
        }
    }

    private final Map<String, Entry> _entries = new LinkedHashMap<>();

    /**
     * Registers a new, empty key store as the "AndroidKeyStore" provider, replacing any registered
     * before (a fresh device). Returns it.
     */
    public static synchronized AndroidKeyStoreStandIn install() {
        Security.removeProvider(NAME);
        AndroidKeyStoreStandIn provider = new AndroidKeyStoreStandIn();
        Security.addProvider(provider);
        return provider;
    }

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the Android key store (keys in memory)");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Generator();
            }
        });
    }

    private synchronized void put(String alias, SecretKey key) {
        _entries.put(alias, new Entry(key));
    }

    private synchronized Entry get(String alias) {
        return _entries.get(alias);
    }

    private synchronized void remove(String alias) {
        _entries.remove(alias);
    }

    private final class Store extends KeyStoreSpi {

        /**
         * A stream or password passed here is ignored, while Android's provider rejects either one
         * with IllegalArgumentException and takes only null for both.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Android's key store takes no stream: the keys live in the device
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android key store cannot be written to a stream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = get(alias);
            // The key returned is a plain SecretKeySpec whose getEncoded() gives the raw key
            // bytes. Keys from Android's key store never expose their material, so getEncoded()
            // returns null there.
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Private keys with a certificate chain are refused here, while Android's key store
            // accepts them.
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("Only secret keys are kept by this key store");
            }
            put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Android's key store can hold trusted certificate entries, but this stub refuses
            // every certificate.
            throw new KeyStoreException("Certificates are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (AndroidKeyStoreStandIn.this) {
                return Collections.enumeration(new ArrayList<>(_entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return get(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (AndroidKeyStoreStandIn.this) {
                return _entries.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return get(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec _spec;
        private SecureRandom _random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required to generate a key in the Android key store");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            int keySize = spec.getKeySize() == -1 ? DEFAULT_AES_KEY_SIZE : spec.getKeySize();
            if (keySize != 128 && keySize != 192 && keySize != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + keySize);
            }
            _spec = spec;
            _random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required to generate a key in the Android key store");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (_spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            int keySize = _spec.getKeySize() == -1 ? DEFAULT_AES_KEY_SIZE : _spec.getKeySize();
            byte[] keyBytes = new byte[keySize / 8];
            _random.nextBytes(keyBytes);
            // The key carries none of the spec's restrictions (purposes, block modes, paddings,
            // randomized encryption, user authentication), so any cipher use of it works here.
            // Android enforces these restrictions whenever the key is used.
            SecretKey key = new SecretKeySpec(keyBytes, "AES");
            put(_spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
