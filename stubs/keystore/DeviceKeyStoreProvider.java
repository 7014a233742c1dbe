/*
 * Stand-in for the device's keystores, which these machines lack: a java.security.Provider named
 * "AndroidKeyStore" that keeps keys in memory (KeyStore "AndroidKeyStore", KeyGenerator AES,
 * KeyPairGenerator RSA with a self-signed certificate) and the system's trusted roots (KeyStore "AndroidCAStore", filled with addTrustedRoot). Runs and tests
 * install it with Security.addProvider in the device's place; the library never does.
 */
package keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps keys and trusted roots in two static maps shared by the whole JVM, so every KeyStore
 * instance of one type sees the same entries and nothing outlives the process. Android's keystore
 * instead keeps keys across processes and restarts.
 */
public final class DeviceKeyStoreProvider extends Provider {

    private static final Map<String, KeyStore.Entry> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, KeyStore.Entry> ROOTS = new ConcurrentHashMap<>();

    public DeviceKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystores");
        put("KeyStore.AndroidKeyStore", AndroidKeyStore.class.getName());
        put("KeyStore.AndroidCAStore", AndroidCAStore.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Adds a root certificate to "AndroidCAStore", as a user-installed CA would be. */
    public static void addTrustedRoot(X509Certificate root) {
        ROOTS.put("user:" + root.getSubjectX500Principal().getName(), new KeyStore.TrustedCertificateEntry(root));
    }

    public static class AndroidKeyStore extends KeyStoreSpi {
        private final Map<String, KeyStore.Entry> entries;

        public AndroidKeyStore() {
            this(KEYS);
        }

        AndroidKeyStore(Map<String, KeyStore.Entry> entries) {
            this.entries = entries;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey() : null;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            }
            return entry instanceof KeyStore.TrustedCertificateEntry ? ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate() : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the time of the call, not when the entry was stored; Android reports the
            // entry's actual creation date.
            return entries.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries.put(alias, key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key)
                    : new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return !engineIsCertificateEntry(alias) && entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : entries.keySet()) {
                if (cert.equals(engineGetCertificate(alias))) {
                    return alias;
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /**
     * Lists only the roots passed to addTrustedRoot; Android's AndroidCAStore also lists the
     * system's preinstalled CAs.
     */
    public static class AndroidCAStore extends AndroidKeyStore {
        public AndroidCAStore() {
            super(ROOTS);
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // The key comes from an ordinary provider, so its bytes can be read through
                // getEncoded. The spec's purposes, block modes, paddings and authentication
                // settings are ignored, so nothing limits how the key is used. Android's keystore
                // keeps key material unexportable and enforces those settings.
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128);
                SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec or KeyPairGeneratorSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                notBefore = spec.getCertificateNotBefore();
                notAfter = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                keySize = spec.getKeySize();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                notBefore = spec.getStartDate();
                notAfter = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec or KeyPairGeneratorSpec is required");
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // As with AES, the private key can be exported and the spec's purposes, digests
                // and paddings are not enforced, unlike Android.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(keySize > 0 ? keySize : 2048);
                KeyPair pair = generator.generateKeyPair();
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                KEYS.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
