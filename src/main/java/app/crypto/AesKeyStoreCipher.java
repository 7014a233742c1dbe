/*
 * Encrypts and decrypts strings with one AES key kept in the Android keystore under
 * "dac_key_alias", using CBC mode with PKCS7 padding. encrypt gets the key through getSecretKey,
 * which generates it with createAesKey the first time, and returns the Base64 cipher text and the
 * Base64 IV joined by a dot. decrypt splits that form, looks up the same key and reverses the
 * steps. Failures are logged and give a null result instead of an exception.
 */
package app.crypto;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import logging.Logger;

/**
 * The keystore AES key and KeyGenParameterSpec need API level 23; RpCookie picks this class only
 * on such devices.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AesKeyStoreCipher {

    /**
     * 鍵生成
     */
    private static SecretKey createAesKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is limited to CBC blocks with PKCS7 padding, so the "AES/CBC/PKCS7Padding"
            // strings in encrypt and decrypt must keep matching these settings.
            keyGenerator.init(new KeyGenParameterSpec.Builder("dac_key_alias", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setCertificateSubject(new X500Principal("CN=dac_key_alias"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            // Generating through the AndroidKeyStore provider also stores the key under the alias,
            // so later getSecretKey calls find it instead of creating another.
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(e, "Failed to createAESKey");
        } catch (NoSuchProviderException e) {
            Logger.logError(e, "Failed to createAESKey");
        } catch (InvalidAlgorithmParameterException e) {
            Logger.logError(e, "Failed to createAESKey");
        }

        return null;
    }

    /**
     * 復号する
     *
     * @param str 暗号化データ
     * @return 平文
     */
    public static String decrypt(String str) {
        try {
            // Both null and "" return null before the keystore is touched.
            if (TextUtils.isEmpty(str)) {
                Logger.logDebug("Failed to decrypt:str is null");

                return null;
            }

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore takes no stream or password, but load(null) is still required
            // before any lookup.
            keyStore.load(null);
            // This lookup never generates a key, so if encrypt has never run on the device the
            // alias is empty and the method returns null.
            SecretKey secretKey = (SecretKey) keyStore.getKey("dac_key_alias", null);
            if (secretKey == null) {
                Logger.logDebug("Failed to decrypt:secretKey is null");

                return null;
            }

            // The dot can only be the separator written by encrypt, because standard Base64 has no
            // '.' character. Part 0 is the cipher text and part 1 the IV; text with no dot or with
            // extra dots gives another length and returns null.
            String[] strings = str.split("\\.");
            if (strings.length != 2) {
                Logger.logDebug("Failed to decrypt:iv is null");

                return null;
            }
            // Base64.decode throws IllegalArgumentException on malformed Base64, and none of the
            // catch blocks below handle it, so it reaches the caller.
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(strings[1], Base64.NO_WRAP));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            String result = new String(cipher.doFinal(Base64.decode(strings[0], Base64.NO_WRAP)));

            return result;
        } catch (KeyStoreException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (CertificateException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (IOException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (UnrecoverableKeyException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (NoSuchPaddingException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (InvalidKeyException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (InvalidAlgorithmParameterException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (BadPaddingException e) {
            Logger.logError(e, "Failed to decrypt");
        } catch (IllegalBlockSizeException e) {
            Logger.logError(e, "Failed to decrypt");
        }

        return null;
    }

    /**
     * 暗号化する
     *
     * @param str 平文
     * @return 暗号化データ
     */
    public static String encrypt(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                Logger.logDebug("Failed to encrypt:str is null");

                return null;
            }

            // getBytes(String) declares UnsupportedEncodingException, a kind of IOException, which
            // is why IOException is caught below.
            byte[] bytes = str.getBytes("UTF-8");
            SecretKey secretKey = getSecretKey();
            if (secretKey == null) {
                Logger.logDebug("Failed to encrypt:secretKey is null");

                return null;
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is passed, so the provider picks a fresh one for this call. It has to be read
            // back after doFinal and stored with the cipher text, or decrypt cannot rebuild the
            // cipher.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            String encrypted = Base64.encodeToString(cipher.doFinal(bytes), Base64.NO_WRAP);
            byte[] iv = cipher.getIV();
            if (iv == null) {
                Logger.logDebug("Failed to encrypt:iv is null");

                return null;
            }

            // The result has the form "<Base64 cipher text>.<Base64 IV>"; NO_WRAP keeps line
            // breaks out of both parts.
            encrypted += "." + Base64.encodeToString(iv, Base64.NO_WRAP);

            return encrypted;
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(e, "Failed to encrypt");
        } catch (IOException e) {
            Logger.logError(e, "Failed to encrypt");
        } catch (NoSuchPaddingException e) {
            Logger.logError(e, "Failed to encrypt");
        } catch (InvalidKeyException e) {
            Logger.logError(e, "Failed to encrypt");
        } catch (BadPaddingException e) {
            Logger.logError(e, "Failed to encrypt");
        } catch (IllegalBlockSizeException e) {
            Logger.logError(e, "Failed to encrypt");
        }

        return null;
    }

    /**
     * シークレットキー取得
     */
    private static SecretKey getSecretKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // getEntry returns null when the alias is absent, and that null is the cue to generate
            // a new key.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry("dac_key_alias", null);
            if (entry == null) {
                return createAesKey();
            }

            return entry.getSecretKey();
        } catch (KeyStoreException e) {
            Logger.logError(e, "Failed to getSecretKey");
        } catch (CertificateException e) {
            Logger.logError(e, "Failed to getSecretKey");
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(e, "Failed to getSecretKey");
        } catch (IOException e) {
            Logger.logError(e, "Failed to getSecretKey");
        } catch (UnrecoverableEntryException e) {
            Logger.logError(e, "Failed to getSecretKey");
        }

        return null;
    }

}
