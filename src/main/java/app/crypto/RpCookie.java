package app.crypto;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ixvano.android.openidconnectsdk.auth.ActivityLifecycleHelper;
import com.ixvano.android.openidconnectsdk.auth.RpAuthState;

import logging.Logger;

/**
 * <p>概要:OpenIDConnect の Cookie 情報</p>
 *
 */
public class RpCookie {

    private static final String TAG = "v";
    private final String otp;
    private final String authState;
    private final String alias;

    /**
     * Encrypts the auth state as JSON, with AES from API 23 and RSA below that; a failed
     * encryption leaves it null.
     */
    public RpCookie(String otp, RpAuthState authState, String alias, @NonNull Context context) {
        Logger.logConstructorArgs(TAG, ActivityLifecycleHelper.getMethodName(), this, otp, authState, alias, context);
        this.otp = otp;
        this.authState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? AesKeyStoreCipher.encrypt(authState.toJsonString())
                : RsaKeyStoreCipher.encrypt(context, authState.toJsonString());
        this.alias = alias;
    }

    /**
     * Takes the auth state already encrypted, as read back from storage.
     */
    public RpCookie(String otp, String authState, String alias) {
        Logger.logConstructorArgs(TAG, ActivityLifecycleHelper.getMethodName(), this, otp, authState, alias);
        this.otp = otp;
        this.authState = authState;
        this.alias = alias;
    }

    public String getAlias() {
        Logger.logEntry(TAG, ActivityLifecycleHelper.getMethodName(), this);
        Logger.logExitValue(TAG, ActivityLifecycleHelper.getMethodName(), this, alias);
        return alias;
    }

    public String getAuthState() {
        Logger.logEntry(TAG, ActivityLifecycleHelper.getMethodName(), this);
        Logger.logExitValue(TAG, ActivityLifecycleHelper.getMethodName(), this, authState);
        return authState;
    }
}
