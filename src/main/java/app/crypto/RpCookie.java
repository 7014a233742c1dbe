/*
 * Holds one RP session entry: a one-time value, an auth state and a keystore alias. The first
 * constructor turns an RpState into JSON and encrypts it, with AES on API 23 and later and RSA
 * below. The second takes a state string already in that encrypted form, as RpCookieStore does
 * when it reads preferences.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ixvano.android.openidconnectsdk.auth.ErrorUtils;
import com.ixvano.android.openidconnectsdk.auth.RpState;

import logging.Logger;

/**
 * <p>概要:OpenIDConnect の Cookie 情報</p>
 *
 */
public class RpCookie {

    private static final String TAG = "RpCookie";
    private final String otp;
    private final String authState;
    private final String alias;

    public RpCookie(String otp, RpState authState, String alias, @NonNull Context context) {
        Logger.logConstructorArgs(TAG, ErrorUtils.getCurrentMethodName(), this, otp, authState, alias, context);
        this.otp = otp;
        // Either cipher returns null on failure, so authState can be null after this constructor.
        this.authState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? AesKeyStoreCipher.encrypt(authState.toJsonString())
                : RsaKeyStoreCipher.encrypt(context, authState.toJsonString());
        this.alias = alias;
    }

    public RpCookie(String otp, String authState, String alias) {
        Logger.logConstructorArgs(TAG, ErrorUtils.getCurrentMethodName(), this, otp, authState, alias);
        this.otp = otp;
        this.authState = authState;
        this.alias = alias;
    }

    public String getAlias() {
        Logger.logEntry(TAG, ErrorUtils.getCurrentMethodName(), this);
        Logger.logExitValue(TAG, ErrorUtils.getCurrentMethodName(), this, alias);
        return alias;
    }

    public String getAuthState() {
        Logger.logEntry(TAG, ErrorUtils.getCurrentMethodName(), this);
        Logger.logExitValue(TAG, ErrorUtils.getCurrentMethodName(), this, authState);
        return authState;
    }
}
