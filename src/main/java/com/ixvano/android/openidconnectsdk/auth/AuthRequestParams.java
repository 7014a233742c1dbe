/*
 * Holds the authorization response for one AuthRequest. Builder.fromUri reads the redirect's state
 * and code, and the code must be present on every path: in fromUri, in build and in
 * fromJsonObject. The full request is serialized along with the response, so AuthInfo can later
 * read the nonce and the code verifier from it.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.Preconditions;

/**
 * The authorization response (RFC 6749 4.1.2) to an AuthRequest: the code and the state read from
 * the redirect.
 */
public class AuthRequestParams {

    @NonNull
    public final AuthRequest request;

    /**
     * This is whatever the redirect carried and may be null. Nothing here compares it with
     * request.state.
     */
    public final String state;

    @NonNull
    public final String code;

    private AuthRequestParams(@NonNull AuthRequest request, String state, @NonNull String code) {
        this.request = request;
        this.state = state;
        this.code = code;
    }

    @NonNull
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.putJson(json, "request", request.toJsonObject());
        JsonUtils.putString(json, "state", state);
        JsonUtils.putString(json, "code", code);
        return json;
    }

    @NonNull
    public static AuthRequestParams fromJsonObject(@NonNull JSONObject json) throws JSONException {
        // The state is read as optional, matching putString, which leaves a null state out of the
        // JSON.
        return new AuthRequestParams(AuthRequest.fromJsonObject(json.getJSONObject("request")),
                JsonUtils.getOptionalString(json, "state"), JsonUtils.getString(json, "code"));
    }

    public static final class Builder {
        private final AuthRequest request;
        private String state;
        private String code;

        public Builder(@NonNull AuthRequest request) {
            this.request = Preconditions.checkNotNullMessage(request, "authorization request cannot be null");
        }

        /**
         * Reads "state" and "code"; a redirect without a code throws.
         */
        @NonNull
        public Builder fromUri(@NonNull Uri uri) {
            state = uri.getQueryParameter("state");
            // The code is checked here and again in build, so a Builder that never saw fromUri
            // fails at build instead of producing a null code.
            code = Preconditions.checkNotEmpty(uri.getQueryParameter("code"), "code must not be empty");
            return this;
        }

        @NonNull
        public AuthRequestParams build() {
            return new AuthRequestParams(request, state, Preconditions.checkNotEmpty(code, "code must not be empty"));
        }
    }
}
