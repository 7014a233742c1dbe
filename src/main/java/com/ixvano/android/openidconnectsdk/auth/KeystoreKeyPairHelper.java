/*
 * Creates an RSA key pair in the Android Keystore under an alias chosen by the caller, limited to
 * signing with PKCS#1 padding and SHA-256, and returns only the public half. getPublicKey calls
 * createKeyPair, which initialises the generator with the spec from createKeyPairGeneratorSpec.
 * Each call generates a new pair rather than reading an existing entry. Any generation failure
 * surfaces as null.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import logging.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;

/**
 * AndroidKeyStoreで鍵ペアを生成
 */
class KeystoreKeyPairHelper {

    private static final String TAG = "KeystoreKeyPairHelper";

    /**
     * The private key stays inside the keystore; null is returned if the provider or algorithm is
     * unavailable or the spec is rejected.
     */
    private static KeyPair createKeyPair(final String alias) {
        Logger.methodStart(TAG, "createKeyPair", null);
        try {
            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyPairGenerator.initialize(createKeyPairGeneratorSpec(alias));
            final KeyPair keyPair = keyPairGenerator.generateKeyPair();
            Logger.methodEnd(TAG, "createKeyPair", null, keyPair);
            return keyPair;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Logger.methodException(TAG, "createKeyPair", null, e);
        }
        Logger.methodEnd(TAG, "createKeyPair", null, null);
        return null;
    }

    private static KeyGenParameterSpec createKeyPairGeneratorSpec(final String alias) {
        Logger.methodStart(TAG, "createKeyPairGeneratorSpec", null);
        // PURPOSE_SIGN alone allows no encryption use. Together with the padding and digest
        // settings, this restricts the key to SHA-256 RSA PKCS#1 signatures.
        final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN
                )
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();
        Logger.methodEnd(TAG, "createKeyPairGeneratorSpec", null, spec);
        return spec;
    }

    /**
     * Callers must handle null, which means key generation failed.
     */
    static PublicKey getPublicKey(final String alias) {
        Logger.methodStart(TAG, "getPublicKey", null);

        final KeyPair keyPair = createKeyPair(alias);
        if (keyPair == null) {
            Logger.methodEnd(TAG, "getPublicKey", null, null);
            return null;
        }
        final PublicKey key = keyPair.getPublic();
        Logger.methodEnd(TAG, "getPublicKey", null, key);
        return key;
    }
}
