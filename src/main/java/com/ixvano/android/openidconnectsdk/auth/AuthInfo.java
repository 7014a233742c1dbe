/*
 * Holds one request's configuration together with its latest outcome. update keeps either a
 * response or an error, never both. The getters read the code, the code verifier and the nonce
 * from the stored response, so they return null once an error has replaced it. serialize writes
 * only the fields that are set, as nested JSON objects. deserialize restores whichever of them are
 * present.
 */
package com.ixvano.android.openidconnectsdk.auth;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What AuthSession stores, encrypted: the configuration of the last request and its latest
 * response or error.
 */
public class AuthInfo {

    private AuthConfiguration rpData;
    private AuthRequestParams lastResponse;
    private AuthError lastError;

    public AuthInfo() {
    }

    public AuthInfo(AuthConfiguration rpData) {
        this.rpData = rpData;
    }

    public AuthConfiguration getRpData() {
        return rpData;
    }

    /**
     * The latest response or error replaces the earlier one.
     */
    public void update(AuthRequestParams response, AuthError error) {
        // For example, update(r, e) stores only e and drops r, while update(r, null) stores r and
        // clears any earlier error. update(null, null) clears both.
        lastResponse = (error == null) ? response : null;
        lastError = error;
    }

    public String getAuthCode() {
        return lastResponse == null ? null : lastResponse.code;
    }

    /**
     * The verifier and the nonce come from the AuthRequest inside the response. They survive
     * storage because AuthRequestParams serializes the whole request.
     */
    public String getCodeVerifier() {
        return lastResponse == null ? null : lastResponse.request.codeVerifier;
    }

    public String getNonce() {
        return lastResponse == null ? null : lastResponse.request.nonce;
    }

    /**
     * Unset fields are left out rather than written as null, which matches the has checks in
     * deserialize. An empty AuthInfo serializes to "{}".
     */
    public String serialize() {
        JSONObject json = new JSONObject();
        if (rpData != null) {
            JsonUtils.putJson(json, "rpData", rpData.toJson());
        }
        if (lastResponse != null) {
            JsonUtils.putJson(json, "lastResponse", lastResponse.toJsonObject());
        }
        if (lastError != null) {
            JsonUtils.putJson(json, "lastError", lastError.toJsonObject());
        }
        return json.toString();
    }

    /**
     * @throws JSONException on anything unreadable, null included.
     */
    @NonNull
    public static AuthInfo deserialize(String jsonString) throws JSONException {
        // A missing stored string reaches callers as the same JSONException as a corrupt one.
        if (jsonString == null) {
            throw new JSONException("stored auth info cannot be read");
        }
        JSONObject json = new JSONObject(jsonString);
        AuthInfo authInfo = new AuthInfo();
        if (json.has("rpData")) {
            authInfo.rpData = AuthConfiguration.fromJson(json.getJSONObject("rpData"));
        }
        if (json.has("lastResponse")) {
            authInfo.lastResponse = AuthRequestParams.fromJsonObject(json.getJSONObject("lastResponse"));
        }
        if (json.has("lastError")) {
            authInfo.lastError = AuthError.fromJsonObject(json.getJSONObject("lastError"));
        }
        return authInfo;
    }
}
