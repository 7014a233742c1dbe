/*
 * Encrypts and decrypts strings with an RSA key pair in the Android keystore under
 * "dac_rsa_key_alias", using RSA/ECB/PKCS1Padding; RpCookie uses it below API 23. encrypt takes
 * the public key from the stored certificate and decrypt takes the private key. Each creates the
 * pair through createRsaKeyPair and buildKeyPairSpec when the alias is empty. Because one RSA
 * block holds little data, encrypt splits the UTF-8 bytes into pieces and joins the cipher blocks,
 * and decrypt walks the same fixed block size. Failures are logged and give null.
 */
package app.crypto;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import logging.Logger;

public class RsaKeyStoreCipher {

    /**
     * 鍵生成
     */
    private static KeyPair createRsaKeyPair(Context context) {
        try {
            // Generating through the AndroidKeyStore provider stores the pair under the alias set
            // in the spec, so later lookups find it.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            KeyPairGeneratorSpec spec = buildKeyPairSpec(context);
            generator.initialize(spec);

            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(e, "Failed to createKeyPair");
        } catch (NoSuchProviderException e) {
            Logger.logError(e, "Failed to createKeyPair");
        } catch (InvalidAlgorithmParameterException e) {
            Logger.logError(e, "Failed to createKeyPair");
        }
        return null;
    }

    private static KeyPairGeneratorSpec buildKeyPairSpec(Context context) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from the current time until 100 years later.
        end.add(Calendar.YEAR, 100);
        // No key size is set, so the provider's default modulus length applies. encrypt and
        // decrypt work out their block sizes from the key instead of assuming one.
        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                .setAlias("dac_rsa_key_alias")
                .setSubject(new X500Principal(String.format("CN=%s", "dac_rsa_key_alias")))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());

        return builder.build();
    }

    /**
     * 復号する
     *
     * @param str     暗号化データ
     */
    public static String decrypt(Context context, String str) {
        try {
            // null and "" return null without touching the keystore.
            if (TextUtils.isEmpty(str)) {
                Logger.logDebug("Failed to decrypt:encryptedStr is null");
                return null;
            }
            // The input is Base64 with no IV part, unlike the AES form.
            byte[] encrypted = Base64.decode(str, Base64.NO_WRAP);
            // If the alias is empty, this creates a new pair. Text encrypted under an earlier pair
            // cannot be read with it, so the cipher fails and the method returns null.
            PrivateKey privateKey = getPrivateKey(context);
            if (privateKey == null) {
                Logger.logDebug("Failed to decrypt:privateKey is null");

                return null;
            }

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // encrypt writes one key-sized block per piece of the plain text.
            int blockSize = ((RSAKey) privateKey).getModulus().bitLength() / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Example with a 2048-bit key: blockSize is 256, so 768 bytes of cipher text are read
            // as three blocks at offsets 0, 256 and 512.
            for (int offset = 0; offset < encrypted.length; offset += blockSize) {
                byte[] block = cipher.doFinal(encrypted, offset, Math.min(blockSize, encrypted.length - offset));
                out.write(block, 0, block.length);
            }
            byte[] decrypted = out.toByteArray();
            // Decoded with the default charset, which is UTF-8 on Android, matching the encoding
            // in encrypt.
            String result = new String(decrypted);

            return result;
        } catch (GeneralSecurityException e) {
            Logger.logError(e, "Failed to decrypt");

            return null;
        }
    }

    /**
     * 暗号化する（API23未満用）
     *
     * @param str     平文
     */
    public static String encrypt(Context context, String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                Logger.logDebug("Failed to encrypt:str is null");

                return null;
            }

            // getBytes(String) can throw UnsupportedEncodingException, an IOException, which is
            // caught below.
            byte[] bytes = str.getBytes("UTF-8");
            PublicKey publicKey = getPublicKey(context);
            if (publicKey == null) {
                Logger.logDebug("Failed to encrypt:publicKey is null");

                return null;
            }

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // One RSA block holds the key size less 11 bytes of padding, so longer text is
            // encrypted piece by piece.
            int pieceSize = ((RSAKey) publicKey).getModulus().bitLength() / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Example with a 2048-bit key: pieceSize is 245, so 500 bytes go in as pieces of 245,
            // 245 and 10 bytes. They come out as three 256-byte blocks, 768 bytes before Base64.
            for (int offset = 0; offset < bytes.length; offset += pieceSize) {
                byte[] block = cipher.doFinal(bytes, offset, Math.min(pieceSize, bytes.length - offset));
                out.write(block, 0, block.length);
            }
            String encrypted = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

            return encrypted;
        } catch (GeneralSecurityException e) {
            Logger.logError(e, "Failed to encrypt");
        } catch (IOException e) {
            Logger.logError(e, "Failed to encrypt");
        }

        return null;
    }

    /**
     * プライベートキー取得
     */
    private static PrivateKey getPrivateKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // getKey returns null when the alias is absent, and that null triggers key creation.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey("dac_rsa_key_alias", null);
            if (privateKey == null) {
                KeyPair keyPair = createRsaKeyPair(context);
                if (keyPair == null) {
                    Logger.logDebug("Failed to getPrivateKey:keyPair is null");

                    return null;
                }

                // The new private key is returned directly; it is also kept in the keystore for
                // later calls.
                return keyPair.getPrivate();
            }

            return privateKey;
        } catch (GeneralSecurityException e) {
            Logger.logError(e, "Failed to getPrivateKey");
        } catch (IOException e) {
            Logger.logError(e, "Failed to getPrivateKey");
        }

        return null;
    }

    /**
     * パブリックキー取得
     */
    private static PublicKey getPublicKey(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The public key is read from the certificate stored with the pair, not from a key
            // entry.
            Certificate certificate = keyStore.getCertificate("dac_rsa_key_alias");
            if (certificate == null) {
                KeyPair keyPair = createRsaKeyPair(context);
                if (keyPair == null) {
                    Logger.logDebug("Failed to getPublicKey:keyPair is null");

                    return null;
                }

                return keyPair.getPublic();
            }

            return certificate.getPublicKey();
        } catch (GeneralSecurityException e) {
            Logger.logError(e, "Failed to getPublicKey");
        } catch (IOException e) {
            Logger.logError(e, "Failed to getPublicKey");
        }

        return null;
    }

}
