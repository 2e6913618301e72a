/*
 * Stand-in for the phone's Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with the KeyStore and AES KeyGenerator calls that the app's Store makes.
 * Keys live in memory, under the alias of the KeyGenParameterSpec that created them.
 * Not the real keystore: nothing is hardware-backed and nothing outlives the process.
 */
package it.calvifen.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys made by Generator sit in one static map that Keys reads, so they last only for the JVM; the
 * real Android keystore keeps them across runs, and its secret keys give null from getEncoded,
 * while these SecretKeySpec keys expose their raw bytes.
 */
public final class AndroidKeyStore extends Provider {

    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's keystore");
        put("KeyStore.AndroidKeyStore", Keys.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** The KeyStore: look-ups of the keys made by Generator. */
    public static final class Keys extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) {}
        @Override public void engineLoad(KeyStore.LoadStoreParameter p) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) {}
    }

    /** The AES KeyGenerator: a random key kept under the spec's alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private final SecureRandom random = new SecureRandom();
        private String alias;
        private int bits = 256;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            try {   // the spec's class may come from another sandbox: read it by name
                // Only the alias and key size are read; the spec's purposes, block modes, paddings
                // and authentication rules are ignored, which the real keystore enforces on each
                // use.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) bits = size;
            } catch (Exception e) {
                throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
            }
        }
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("alias needed"); }
        @Override protected void engineInit(int size, SecureRandom r) { throw new IllegalStateException("alias needed"); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey k = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, k);
            return k;
        }
    }
}
