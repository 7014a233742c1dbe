/*
 * Models an authentication request to a relying-party cookie endpoint and moves it between three
 * forms: a query URI, a JSON object and analytics parameters. Instances are made only by the
 * nested Builder. Its constructor takes the endpoint, redirect URI, auth-level URI and public key
 * and seeds a fresh random state, and optional strings are added through setters before build.
 * toUri appends the values as query parameters to the endpoint. toJsonObject and fromJson use the
 * same key names, so a stored request can be rebuilt with its original state, and addParameters
 * copies a subset into an AnalyticsEvent.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.Preconditions;
import logging.Logger;
import utils.UriUtils;

/**
 * Immutable: every field is final and is set once, from the Builder through the private
 * constructor.
 */
public class RpCookieAuthenticationRequest {
    private static final String TAG = "RpCookieAuthenticationRequest";

    /**
     * Base URI onto which toUri appends the query parameters; it is stored in JSON under
     * rpCookieAuthenticationEndpoint.
     */
    @NonNull
    private final Uri rpCookieAuthenticationUri;

    @NonNull
    private final Uri redirectUri;

    @NonNull
    private final Uri authLevelUri;

    @NonNull
    private final String publicKey;

    private final String prompt;

    /**
     * Random by default from generateRandomState, but replaced by the stored value when the
     * request is rebuilt by fromJson.
     */
    @NonNull
    private final String state;

    /**
     * Kept in JSON and returned by getServiceKey, but neither appended by toUri nor added by
     * addParameters.
     */
    private final String serviceKey;

    private final String gap;

    private final String uiLocales;

    /**
     * Only its presence matters to hasAuthOtp; it is named authotp in both the URI and the JSON.
     */
    private final String authOtp;

    private final String app;


    /**
     * Draws 16 bytes from SecureRandom and Base64-encodes them URL-safe, without padding or line
     * breaks. 16 bytes are 128 bits, and 128 / 6 rounds up to 22 characters. The output contains
     * no '+', '/' or '=', so it can sit in a query parameter as is.
     */
    private static String generateRandomState() {
        Logger.logEnter(TAG, "generateRandomState", null);

        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);

        final String state = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        Logger.logExit(TAG, "generateRandomState", null, state);

        return state;
    }

    /**
     * Stores the arguments without checks; validation happens in the Builder setters before this
     * is called.
     */
    private RpCookieAuthenticationRequest(@NonNull Uri rpCookieAuthenticationUri,
                                          @NonNull Uri redirectUri,
                                          String prompt,
                                          @NonNull String state,
                                          String serviceKey,
                                          String authOtp,
                                          @NonNull Uri authLevelUri,
                                          @NonNull String publicKey,
                                          String uiLocales,
                                          String gap,
                                          String app) {
        Logger.logConstructor(TAG, "RpCookieAuthenticationRequest", this, rpCookieAuthenticationUri, redirectUri, prompt, state, serviceKey, authOtp, authLevelUri, publicKey, uiLocales, gap, app);

        this.rpCookieAuthenticationUri = rpCookieAuthenticationUri;
        this.redirectUri = redirectUri;
        this.authLevelUri = authLevelUri;
        this.publicKey = publicKey;
        this.prompt = prompt;
        this.state = state;
        this.serviceKey = serviceKey;
        this.gap = gap;
        this.uiLocales = uiLocales;
        this.authOtp = authOtp;
        this.app = app;
    }

    /*
     * creates a request from a json string
     * @param jsonString the json string
     * @return the deserialized object
     */
    @NonNull
    public static RpCookieAuthenticationRequest fromJsonString(@NonNull String jsonString)
            throws JSONException {
        Logger.logEnterWithArg(TAG, "jsonDeserialize", null, jsonString);
        Preconditions.checkNotNullMessage(jsonString, "json string cannot be null");
        // JSONObject throws JSONException on malformed text, and that exception propagates out of
        // this method before fromJson runs.
        JSONObject json = new JSONObject(jsonString);
        RpCookieAuthenticationRequest request = fromJson(json);
        Logger.logExit(TAG, "jsonDeserialize", null, request);
        return request;
    }

    @NonNull
    public static RpCookieAuthenticationRequest fromJson(@NonNull JSONObject json)
            throws JSONException {
        Logger.logEnterWithArg(TAG, "jsonDeserialize", null, json);
        // The four required values go to the Builder constructor, which also makes a random state,
        // and setState then overwrites it with the stored one, so the rebuilt request matches the
        // one written by toJsonObject. Required keys are read with getString or getUri and
        // optional ones with getOptionalString, and each optional value still passes its setter's
        // precondition.
        Preconditions.checkNotNullMessage(json, "json cannot be null");

        // Build and return the request
        RpCookieAuthenticationRequest rpCookieAuthorizationRequest =
                new Builder(
                        JsonUtils.getUri(json, "rpCookieAuthenticationEndpoint"),
                        JsonUtils.getUri(json, "redirectUri"),
                        JsonUtils.getUri(json, "authLevelUri"),
                        JsonUtils.getString(json, "publicKey")
                )
                        .setState(JsonUtils.getString(json, "state"))
                        .setPrompt(JsonUtils.getOptionalString(json, "prompt"))
                        .setServiceKey(JsonUtils.getOptionalString(json, "serviceKey"))
                        .setAuthOtp(JsonUtils.getOptionalString(json, "authotp"))
                        .setUiLocales(JsonUtils.getOptionalString(json, "uiLocales"))
                        .setGap(JsonUtils.getOptionalString(json, "gap"))
                        .setApp(JsonUtils.getOptionalString(json, "app"))
                        .build();

        Logger.logExit(TAG, "jsonDeserialize", null, rpCookieAuthorizationRequest);


        return rpCookieAuthorizationRequest;
    }

    /*
     * adds the request's parameters to the given event
     * @param attributes event receiving the parameters, may be null
     */
    public void addParameters(AnalyticsEvent attributes) {
        Logger.logEnterWithArg(TAG, ErrorUtils.getCurrentMethodName(), null, attributes);


        // A null event is allowed and skipped, leaving only the log calls. state, publicKey,
        // serviceKey and authOtp are never added to the event.
        if (attributes != null) {
            // buildUpon().toString() yields the same text as the endpoint URI itself, with none of
            // the request parameters appended.
            attributes.addParam("uri", rpCookieAuthenticationUri.buildUpon().toString());
            attributes.addParam("redirect_uri", redirectUri.toString());
            attributes.addParam("authlevel_uri", authLevelUri.toString());
            // prompt, ui_locales, gap and app may be null here, and addParam receives them as they
            // are.
            attributes.addParam("prompt", prompt);
            attributes.addParam("ui_locales", uiLocales);
            attributes.addParam("gap", gap);
            attributes.addParam("app", app);
        }
        Logger.logVoidExit(TAG, ErrorUtils.getCurrentMethodName(), null);
    }

    /**
     * getRedirectUri, getServiceKey and getState are public, while hasAuthOtp and toUri are
     * package-private.
     */
    public @NonNull Uri getRedirectUri() {
        Logger.logEnter(TAG, "getRedirectUri", null);

        Logger.logExit(TAG, "getRedirectUri", null, redirectUri);

        return redirectUri;
    }

    public String getServiceKey() {
        Logger.logEnter(TAG, "getServiceKey", null);

        Logger.logExit(TAG, "getServiceKey", null, serviceKey);

        return serviceKey;
    }

    @NonNull
    public String getState() {
        Logger.logEnter(TAG, "getState", null);

        Logger.logExit(TAG, "getState", null, state);

        return state;
    }

    /**
     * TextUtils.isEmpty is true for null and for a zero-length string, so this returns true only
     * when authOtp has at least one character.
     */
    boolean hasAuthOtp() {
        Logger.logEnter(TAG, "hasAuthOtp", this);

        boolean hasAuthOtp = !TextUtils.isEmpty(authOtp);

        Logger.logExit(TAG, "hasAuthOtp", this, hasAuthOtp);

        return hasAuthOtp;
    }

    /*
     * converts the request into its json representation
     * return json object representing request
     */
    @NonNull
    public JSONObject toJsonObject() {
        Logger.logEnter(TAG, "jsonSerialize", this);

        // Keys match the ones fromJson reads, including lowercase authotp. Optional fields may be
        // null and are handed to JsonUtils.putString as is.
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "redirectUri", redirectUri.toString());
        JsonUtils.putString(json, "state", state);
        JsonUtils.putString(json, "rpCookieAuthenticationEndpoint", rpCookieAuthenticationUri.toString());
        JsonUtils.putString(json, "authLevelUri", authLevelUri.toString());
        JsonUtils.putString(json, "publicKey", publicKey);
        JsonUtils.putString(json, "prompt", prompt);
        JsonUtils.putString(json, "serviceKey", serviceKey);
        JsonUtils.putString(json, "authotp", authOtp);
        JsonUtils.putString(json, "uiLocales", uiLocales);
        JsonUtils.putString(json, "gap", gap);
        JsonUtils.putString(json, "app", app);


        Logger.logExit(TAG, "jsonSerialize", this, json);

        return json;
    }

    public String toJsonString() {
        Logger.logEnter(TAG, "jsonSerializeString", this);

        // Serializes through toJsonObject, so the key names are the ones fromJson reads.
        String jsonString = toJsonObject().toString();

        Logger.logExit(TAG, "jsonSerializeString", this, jsonString);

        return jsonString;
    }

    @NonNull
    Uri toUri() {
        Logger.logEnter(TAG, "toUri", this);

        // buildUpon keeps the endpoint's own path and any query it already has, and the parameters
        // below are appended after it. Uri.Builder percent-encodes each appended value.
        Uri.Builder uriBuilder = rpCookieAuthenticationUri.buildUpon();
        // These four are always appended, because the Builder requires their values and seeds
        // state.
        uriBuilder.appendQueryParameter("redirect_uri", redirectUri.toString());
        uriBuilder.appendQueryParameter("state", state);
        uriBuilder.appendQueryParameter("authlevel_uri", authLevelUri.toString());
        uriBuilder.appendQueryParameter("publickey", publicKey);
        // Optional values go through UriUtils.appendIfNotNull; serviceKey is not part of the URI.
        UriUtils.appendIfNotNull(uriBuilder, "prompt", prompt);
        UriUtils.appendIfNotNull(uriBuilder, "authotp", authOtp);
        UriUtils.appendIfNotNull(uriBuilder, "ui_locales", uiLocales);
        UriUtils.appendIfNotNull(uriBuilder, "gap", gap);
        UriUtils.appendIfNotNull(uriBuilder, "app", app);

        final Uri uri = uriBuilder.build();
        Logger.logExit(TAG, "toUri", this, uri);

        return uri;
    }

    /*
     * used to facilitate building of rp cookie authentication requests.
     */
    public static final class Builder {

        @NonNull
        private Uri rpCookieAuthenticationUri;

        @NonNull
        private Uri redirectUri;

        @NonNull
        private Uri authLevelUri;

        @NonNull
        private String publicKey;

        private String prompt;

        /**
         * Set by the constructor to a random value, which setState can later replace.
         */
        @NonNull
        private String state;

        private String serviceKey;

        private String gap;

        private String uiLocales;

        private String authOtp;

        private String app;

        /**
         * Routes the required arguments through their setters so each gets its null check, then
         * seeds state with generateRandomState. A caller wanting a known state calls setState
         * afterwards, as fromJson does.
         */
        public Builder(@NonNull Uri rpCookieAuthenticationUri,
                       @NonNull Uri redirectUri,
                       @NonNull Uri authLevelUri,
                       @NonNull String publicKey) {
            Logger.logConstructor(TAG, "Builder", this, rpCookieAuthenticationUri, redirectUri, authLevelUri, publicKey);

            setRpCookieAuthenticationUri(rpCookieAuthenticationUri);
            setRedirectUri(redirectUri);
            setAuthLevelUri(authLevelUri);
            setPublicKey(publicKey);
            setState(generateRandomState());
        }

        @NonNull
        public RpCookieAuthenticationRequest build() {
            Logger.logEnter(TAG, "build", this);

            // Passes the current values without further checks, and optional fields never set stay
            // null.
            RpCookieAuthenticationRequest toReturn = new RpCookieAuthenticationRequest(rpCookieAuthenticationUri, redirectUri, prompt, state, serviceKey, authOtp, authLevelUri, publicKey, uiLocales, gap, app);

            Logger.logExit(TAG, "build", this, toReturn);

            return toReturn;
        }

        @NonNull
        Builder setApp(String app) {

            Logger.logEnterWithArg(TAG, "setApp", this, app);
            // The value returned by the precondition check is what gets stored; every optional
            // setter below follows the same pattern.
            this.app = Preconditions.checkNotEmptyOrNull(app, "app cannot be empty if defined");
            Logger.logExit(TAG, "setApp", this, this);

            return this;
        }

        @NonNull
        Builder setAuthLevelUri(@NonNull Uri authLevelUri) {
            Logger.logEnterWithArg(TAG, "setAuthLevelUri", this, authLevelUri);
            // Required URIs and the public key use checkNotNullMessage rather than
            // checkNotEmptyOrNull.
            this.authLevelUri = Preconditions.checkNotNullMessage(authLevelUri, "authLevel URI cannot be null or empty");

            Logger.logExit(TAG, "setAuthLevelUri", this, this);
            return this;
        }

        @NonNull
        Builder setAuthOtp(String authOtp) {
            Logger.logEnterWithArg(TAG, "setAuthOtp", this, authOtp);

            this.authOtp = Preconditions.checkNotEmptyOrNull(authOtp, "authOtp cannot be empty if defined");

            Logger.logExit(TAG, "setAuthOtp", this, this);

            return this;
        }

        @NonNull
        Builder setGap(String gap) {

            Logger.logEnterWithArg(TAG, "setGap", this, gap);
            this.gap = Preconditions.checkNotEmptyOrNull(gap, "gap cannot be empty if defined");
            Logger.logExit(TAG, "setGap", this, this);

            return this;
        }

        @NonNull
        Builder setPrompt(String prompt) {

            Logger.logEnterWithArg(TAG, "setPrompt", this, prompt);
            this.prompt = Preconditions.checkNotEmptyOrNull(prompt, "prompt must be null or non-empty");
            Logger.logExit(TAG, "setPrompt", this, this);

            return this;
        }

        @NonNull
        Builder setPublicKey(@NonNull String publicKey) {
            Logger.logEnterWithArg(TAG, "setPublicKey", this, publicKey);

            this.publicKey = Preconditions.checkNotNullMessage(publicKey, "publicKey cannot be null or empty");
            Logger.logExit(TAG, "setPublicKey", this, this);
            return this;
        }

        /**
         * Public, like setServiceKey, so callers outside the package can change the redirect URI
         * after construction.
         */
        @NonNull
        public Builder setRedirectUri(@NonNull Uri redirectUri) {
            Logger.logEnterWithArg(TAG, "setRedirectUri", this, redirectUri);

            this.redirectUri = Preconditions.checkNotNullMessage(redirectUri, "redirect URI cannot be null or empty");
            Logger.logExit(TAG, "setRedirectUri", this, this);
            return this;
        }

        @NonNull
        Builder setRpCookieAuthenticationUri(@NonNull Uri rpCookieAuthenticationUri) {


            Logger.logEnterWithArg(TAG, "setRpCookieAuthenticationUri", this, rpCookieAuthenticationUri);
            this.rpCookieAuthenticationUri = Preconditions.checkNotNullMessage(rpCookieAuthenticationUri, "serviceKey must be null or non-empty");
            Logger.logExit(TAG, "setRpCookieAuthenticationUri", this, this);

            return this;
        }

        public Builder setServiceKey(String serviceKey) {

            Logger.logEnterWithArg(TAG, "setServiceKey", this, serviceKey);
            this.serviceKey = Preconditions.checkNotEmptyOrNull(serviceKey, "serviceKey must be null or non-empty");
            Logger.logExit(TAG, "setServiceKey", this, this);

            return this;
        }

        @NonNull
        Builder setState(String state) {

            Logger.logEnterWithArg(TAG, "setState", this, state);
            // Overwrites the random state from the constructor; fromJson relies on this to restore
            // the serialized value.
            this.state = Preconditions.checkNotEmptyOrNull(state, "state cannot be empty if defined");
            Logger.logExit(TAG, "setState", this, this);

            return this;
        }

        @NonNull
        Builder setUiLocales(String uiLocales) {

            Logger.logEnterWithArg(TAG, "setUiLocales", this, uiLocales);
            this.uiLocales = Preconditions.checkNotEmptyOrNull(uiLocales, "uiLocales cannot be empty if defined");
            Logger.logExit(TAG, "setUiLocales", this, this);

            return this;
        }

    }
}
