/*
 * Builds and restores authorization-code requests. The Builder gives each request a fresh random
 * state, nonce and code verifier, and checks the required fields. fromJsonObject overwrites those
 * random values with the stored ones, so a restored request keeps the secrets the server saw.
 * toUri appends parameters in a fixed order: client_id, response_type, redirect_uri, scope if set,
 * state, nonce, code_challenge, code_challenge_method, prompt if set, acr_values if the service
 * key is non-empty, then the additional parameters. The code verifier itself never goes into the
 * URI; only its S256 challenge does.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.Preconditions;
import logging.Logger;
import utils.UriUtils;

/**
 * OpenID Connect authorization-code request (RFC 6749 4.1.1) with a nonce and a PKCE code
 * verifier (RFC 7636). It can be rebuilt from JSON with toJsonObject and fromJsonObject, and turned
 * into the authorization endpoint URI with toUri.
 */
public class AuthRequest {
    private static final String TAG = "AuthRequest";

    @NonNull
    public final AuthConfiguration configuration;

    @NonNull
    public final String clientId;

    @NonNull
    public final String responseType;

    @NonNull
    public final Uri redirectUri;

    /**
     * setScope allows only null or non-empty. A null scope adds no scope parameter and no "scope"
     * key in the JSON.
     */
    public final String scope;

    /**
     * Follows the same null-or-non-empty rule as scope and is left out of the URI and the JSON
     * when null.
     */
    public final String prompt;

    /**
     * A random value from the Builder unless it was restored from JSON, and sent as the "state"
     * parameter.
     */
    @NonNull
    public final String state;

    @NonNull
    public final String nonce;

    /**
     * Only the SHA-256 challenge of this value is sent in toUri. The value itself is kept in the
     * JSON so that AuthInfo.getCodeVerifier can return it after the redirect.
     */
    @NonNull
    public final String codeVerifier;

    /**
     * The additional parameters, appended to the URI after the standard ones.
     */
    @NonNull
    public final Map<String, String> parameters;

    private AuthRequest(Builder builder) {
        configuration = builder.configuration;
        clientId = builder.clientId;
        responseType = builder.responseType;
        redirectUri = builder.redirectUri;
        scope = builder.scope;
        prompt = builder.prompt;
        state = builder.state;
        nonce = builder.nonce;
        codeVerifier = builder.codeVerifier;
        // The map is wrapped, not copied. The Builder never changes its map in place; it only
        // replaces it with a fresh copy, so the wrapped map stays fixed after build.
        parameters = Collections.unmodifiableMap(builder.additionalParameters);
    }

    /**
     * 32 random bytes, URL-safe Base64 without padding: 43 characters.
     */
    private static String generateRandom() {
        byte[] bytes = new byte[32];
        // 32 bytes encode to 43 characters, the shortest code verifier RFC 7636 allows.
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The S256 code challenge of the code verifier.
     */
    static String codeChallenge(String codeVerifier) {
        try {
            // US-ASCII is enough because the verifier is URL-safe Base64 output. The 32-byte
            // digest encodes to a 43-character challenge.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a digest that every Java platform must provide, so the failure is
            // rethrown unchecked rather than declared.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    @NonNull
    public Uri toUri() {
        Logger.logEnter(TAG, "toUri", this);
        // buildUpon keeps any query already on the configured endpoint; the parameters below are
        // appended after it.
        Uri.Builder uriBuilder = configuration.authorizationEndpoint.buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("redirect_uri", redirectUri.toString());
        UriUtils.appendIfNotNull(uriBuilder, "scope", scope);
        uriBuilder.appendQueryParameter("state", state)
                .appendQueryParameter("nonce", nonce)
                .appendQueryParameter("code_challenge", codeChallenge(codeVerifier))
                .appendQueryParameter("code_challenge_method", "S256");
        UriUtils.appendIfNotNull(uriBuilder, "prompt", prompt);
        // isEmpty is true for both null and "", so an unset service key adds no acr_values
        // parameter.
        if (!TextUtils.isEmpty(configuration.serviceKey)) {
            uriBuilder.appendQueryParameter("acr_values", configuration.serviceKey);
        }
        // Additional parameters come last and are not checked against the standard names, so a key
        // "state" would add a second state parameter. Their order follows HashMap iteration, not
        // insertion.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        Uri uri = uriBuilder.build();
        Logger.logExit(TAG, "toUri", this, uri);
        return uri;
    }

    /**
     * Adds the endpoint, the redirect URI, the prompt and the additional parameters but authotp to
     * the event. A null event is skipped.
     */
    public void attachAnalytics(AnalyticsEvent event) {
        if (event != null) {
            event.addParam("uri", configuration.authorizationEndpoint.toString());
            event.addParam("redirect_uri", redirectUri.toString());
            event.addParam("prompt", prompt);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // The comparison ignores case, so "AuthOTP" is left out as well.
                if (!"authotp".equalsIgnoreCase(entry.getKey())) {
                    event.addParam(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @NonNull
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.putJson(json, "configuration", configuration.toJson());
        JsonUtils.putString(json, "clientId", clientId);
        JsonUtils.putString(json, "responseType", responseType);
        JsonUtils.putString(json, "redirectUri", redirectUri.toString());
        JsonUtils.putString(json, "scope", scope);
        JsonUtils.putString(json, "prompt", prompt);
        JsonUtils.putString(json, "state", state);
        JsonUtils.putString(json, "nonce", nonce);
        JsonUtils.putString(json, "codeVerifier", codeVerifier);
        // The additional parameters are always written, even when empty, because fromJsonObject
        // reads them with getJSONObject, which throws if the key is absent.
        JsonUtils.putJson(json, "additionalParameters", new JSONObject(parameters));
        return json;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    @NonNull
    public static AuthRequest fromJsonObject(@NonNull JSONObject json) throws JSONException {
        Preconditions.checkNotNullMessage(json, "json cannot be null");
        Builder builder = new Builder(
                AuthConfiguration.fromJson(json.getJSONObject("configuration")),
                JsonUtils.getString(json, "clientId"),
                JsonUtils.getString(json, "responseType"),
                JsonUtils.getUri(json, "redirectUri"))
                .setScope(JsonUtils.getOptionalString(json, "scope"))
                .setPrompt(JsonUtils.getOptionalString(json, "prompt"));
        // These assignments replace the random state, nonce and verifier the Builder generated at
        // construction. Without them, a restored request's challenge would no longer match the one
        // already sent.
        builder.state = JsonUtils.getString(json, "state");
        builder.nonce = JsonUtils.getString(json, "nonce");
        builder.codeVerifier = JsonUtils.getString(json, "codeVerifier");
        Map<String, String> additionalParameters = new HashMap<>();
        JSONObject params = json.getJSONObject("additionalParameters");
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            additionalParameters.put(key, params.getString(key));
        }
        return builder.setAdditionalParameters(additionalParameters).build();
    }

    /**
     * A null string throws NullPointerException, a broken one JSONException.
     */
    @NonNull
    public static AuthRequest fromJson(String jsonString) throws JSONException {
        return fromJsonObject(new JSONObject(jsonString));
    }

    public static final class Builder {
        private final AuthConfiguration configuration;
        private final String clientId;
        private final String responseType;
        private final Uri redirectUri;
        private String scope;
        private String prompt;
        /**
         * Each Builder draws its own three values at construction, which build passes on unchanged
         * unless they are overwritten.
         */
        private String state = generateRandom();
        private String nonce = generateRandom();
        private String codeVerifier = generateRandom();
        private Map<String, String> additionalParameters = new HashMap<>();

        public Builder(@NonNull AuthConfiguration configuration, @NonNull String clientId,
                       @NonNull String responseType, @NonNull Uri redirectUri) {
            this.configuration = Preconditions.checkNotNullMessage(configuration, "configuration cannot be null");
            this.clientId = Preconditions.checkNotEmpty(clientId, "clientId cannot be null or empty");
            this.responseType = Preconditions.checkNotEmpty(responseType, "responseType cannot be null or empty");
            this.redirectUri = Preconditions.checkNotNullMessage(redirectUri, "redirect URI cannot be null");
        }

        @NonNull
        public Builder setScope(String scope) {
            this.scope = Preconditions.checkNotEmptyOrNull(scope, "scope must be null or non-empty");
            return this;
        }

        @NonNull
        public Builder setPrompt(String prompt) {
            this.prompt = Preconditions.checkNotEmptyOrNull(prompt, "prompt must be null or non-empty");
            return this;
        }

        @NonNull
        public Builder setAdditionalParameters(Map<String, String> additionalParameters) {
            // The map is copied, so later changes to the caller's map do not reach the request. A
            // null map throws NullPointerException.
            this.additionalParameters = new HashMap<>(additionalParameters);
            return this;
        }

        @NonNull
        public AuthRequest build() {
            return new AuthRequest(this);
        }
    }
}
