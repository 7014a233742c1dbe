/*
 * Holds the three query values of a redirect back from the authentication flow: state, token and
 * rpotp. Builder.fromUri reads them from a Uri. Each setter runs Preconditions.checkNotEmptyOrNull
 * on its value before storing it. build then copies the collected values into an immutable
 * AuthResponse, whose getters are package-private.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.crypto.Preconditions;
import logging.Logger;

/**
 * Instances come only from Builder, because the constructor is private, and all fields are final,
 * so a built response never changes.
 */
public class AuthResponse {

    private static final String TAG = "AuthResponse";

    private final String state;

    private final String token;


    private final String rpOtp;

    private AuthResponse(String state,
                         String token,
                         String rpOtp) {
        Logger.logConstructor(TAG, "RPCookieAuthenticationResponse", this, state, token, rpOtp);

        this.state = state;
        this.token = token;
        this.rpOtp = rpOtp;
    }




    /**
     * Package-private like the other getters, so only code in this package reads the response.
     */
    String getRpOtp() {
        Logger.logEnter(TAG, "getRpOtp", this);
        Logger.logExit(TAG, "getRpOtp", this, rpOtp);

        return rpOtp;
    }

    String getState() {
        Logger.logEnter(TAG, "getState", this);
        Logger.logExit(TAG, "getState", this, state);

        return state;
    }


    String getToken() {
        Logger.logEnter(TAG, "getToken", this);
        Logger.logExit(TAG, "getToken", this, token);

        return token;
    }




    public static final class Builder {

        private String state;

        private String token;

        private String rpOtp;

        @NonNull
        public AuthResponse build() {
            Logger.logEnter(TAG, "build", this);

            // build checks nothing again, and any value whose setter was never called stays null
            // in the response.
            AuthResponse response = new AuthResponse(state, token, rpOtp);

            Logger.logExit(TAG, "build", this, response);

            return response;
        }

        @NonNull
        Builder fromUri(@NonNull Uri uri) {
            Logger.logEnterWithArg(TAG, "fromUri", this, uri);

            // Uri.getQueryParameter returns the decoded value of the first matching parameter, or
            // null when the parameter is absent, so each missing name reaches its setter and its
            // precondition as null.
            setState(uri.getQueryParameter("state"));
            setToken(uri.getQueryParameter("token"));
            setRpOtp(uri.getQueryParameter("rpotp"));

            Logger.logExit(TAG, "fromUri", this, this);
            return this;
        }

        @NonNull
        Builder setRpOtp(String rpOtp) {
            Logger.logEnterWithArg(TAG, "setRPOtp", this, rpOtp);


            Preconditions.checkNotEmptyOrNull(rpOtp, "authorizationCode must not be empty");
            this.rpOtp = rpOtp;

            Logger.logExit(TAG, "setToken", this, this);
            return this;
        }


        @NonNull
        Builder setState(String state) {
            Logger.logEnterWithArg(TAG, "setState", this, state);

            Preconditions.checkNotEmptyOrNull(state, "state must not be empty");
            this.state = state;

            Logger.logExit(TAG, "setState", this, this);

            return this;
        }


        @NonNull
        Builder setToken(String token) {
            Logger.logEnterWithArg(TAG, "setToken", this, token);

            Preconditions.checkNotEmptyOrNull(token, "token must not be empty");
            this.token = token;

            Logger.logExit(TAG, "setToken", this, this);

            return this;
        }


    }
}
