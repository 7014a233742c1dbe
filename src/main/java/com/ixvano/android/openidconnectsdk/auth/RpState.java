package com.ixvano.android.openidconnectsdk.auth;

import androidx.annotation.NonNull;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.Preconditions;

/**
 * Holds the relying party's refresh token and serializes it to and from JSON.
 */
public class RpState {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = "RpState";

    /**
     * Represents the user's refresh token.
     */
    private String refreshToken;

    /**
     * Creates an empty state.
     */
    RpState() {
        Logger.logCreate(TAG, "RpAuthState", this);
    }

    /**
     * Reads an RpState instance from the provided JSON representation.
     *
     * @param jsonStr The JSON data to read the state from.
     * @return The state that was represented by the JSON object.
     * @throws JSONException if the provided JSON does not match the expected schema.
     */
    public static RpState deserialize(@NonNull String jsonStr) throws JSONException {
        Logger.logEnter(TAG, "jsonDeserialize", null, jsonStr);
        // An empty or null string is rejected before JSON parsing is tried.
        Preconditions.checkNotEmpty(jsonStr, "jsonStr cannot be null or empty");
        RpState rpState = fromJsonObject(new JSONObject(jsonStr));
        Logger.logExit(TAG, "jsonDeserialize", null, rpState);
        return rpState;
    }

    /**
     * Reads an RpState instance from the provided JSON representation.
     *
     * @param json The JSON data to read the state from.
     * @return The state that was represented by the JSON object.
     * @throws JSONException if the provided JSON does not match the expected schema.
     */
    public static RpState fromJsonObject(@NonNull JSONObject json) throws JSONException {
        Logger.logEnter(TAG, "jsonDeserialize", null, json);
        Preconditions.checkNotNullMessage(json, "json cannot be null");
        RpState state = new RpState();
        // Same key that toJsonObject writes, so serializing and then deserializing gives back the
        // same token.
        state.refreshToken = JsonUtils.getString(json, "rpCookieRefreshToken");
        Logger.logExit(TAG, "jsonDeserialize", null, state);
        return state;
    }

    /**
     * Serializes the RpState instance to a JSON object. The serialized structure can be
     * restored by {@link #fromJsonObject(JSONObject)}.
     *
     * @return A JSON representation of the state.
     */
    public JSONObject toJsonObject() {
        Logger.logCall(TAG, "jsonSerialize", this);
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "rpCookieRefreshToken", refreshToken);
        Logger.logExit(TAG, "jsonSerialize", this, json);
        return json;
    }

    /**
     * Serializes the RpState instance to a JSON string. The serialized structure
     * can be restored by {@link #deserialize(String)}.
     *
     * @return A JSON representation of the state.
     */
    public String toJsonString() {
        Logger.logCall(TAG, "jsonSerializeString", this);
        // The JSON object is built once for the log and again for the return value; both give the
        // same string.
        Logger.logExit(TAG, "jsonSerializeString", this, toJsonObject().toString());
        return toJsonObject().toString();
    }

    /**
     * Updates the state with the token from an authorization response.
     *
     * @param authResponse The authorization response the state should reflect the receipt of.
     */
    public void update(AuthResponse authResponse) {
        Logger.logEnter(TAG, "update", this, authResponse);
        // A null response fails here instead of wiping the stored token.
        Preconditions.checkArgument(authResponse != null, "authResponse should be non-null");
        // The existing token is replaced, not merged; a null token from the response clears it.
        refreshToken = authResponse.getToken();
        Logger.logUpdate(TAG, "update", this);
    }
}
