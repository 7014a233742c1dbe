package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.crypto.Preconditions;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authorization configuration for Idp.
 */
public class AuthConfiguration{

    /**
     * Authorization endpoint URI for Idp.
     */
    @NonNull
    public final Uri authorizationEndpoint;

    /**
     * Token endpoint URI for Idp.
     */
    @NonNull
    public final Uri tokenEndpoint;

    /**
     * Registration endpoint URI for Idp.
     */
    public final Uri registrationEndpoint;

    /**
     * User Info endpoint URI for Idp.
     */
    @NonNull
    public final Uri userInfoEndpoint;

    /**
     * issuer information.
     */
    @NonNull
    public final String issuer;

    /**
     * Client secret for client.
     */
    @NonNull
    public final String clientSecret;

    /**
     * Auth type.
     */
    public final int authType;

    /**
     * Service key.
     */
    public final String serviceKey;

    /**
     * discoveryDocument.
     */
    public final DiscoveryDocument discoveryDocument;


    /**
     * Creates an instance with the specified values.
     *
     * @param authorizationEndpoint The URI to use for the authorization endpoint.
     * @param tokenEndpoint The URI to use for the token endpoint.
     * @param registrationEndpoint The URI to use for the registration endpoint, may be null.
     * @param userInfoEndpoint The URI to use for the userinfo endpoint.
     * @param issuer The issuer identifier.
     * @param clientSecret The client secret.
     * @param authType The auth type.
     * @param serviceKey The service key, may be null.
     */
    public AuthConfiguration(@NonNull Uri authorizationEndpoint,
                             @NonNull Uri tokenEndpoint,
                             @SuppressWarnings("SameParameterValue") Uri registrationEndpoint,
                             @NonNull Uri userInfoEndpoint,
                             @NonNull String issuer,
                             @NonNull String clientSecret,
                             @SuppressWarnings("SameParameterValue") int authType,
                             @SuppressWarnings("SameParameterValue") String serviceKey) {
        // Only the registration endpoint and service key may be null. The other references are
        // rejected here, so later code such as toJson can dereference them.
        this.authorizationEndpoint = Preconditions.checkNotNull(authorizationEndpoint);
        this.tokenEndpoint = Preconditions.checkNotNull(tokenEndpoint);
        this.registrationEndpoint = registrationEndpoint;
        this.userInfoEndpoint = Preconditions.checkNotNull(userInfoEndpoint);
        // Instances built from explicit values carry no discovery document, so toJson never writes
        // a "discoveryDoc" entry for them.
        this.discoveryDocument = null;
        this.issuer = Preconditions.checkNotNull(issuer);
        this.clientSecret = Preconditions.checkNotNull(clientSecret);
        this.authType = authType;
        this.serviceKey = serviceKey;
    }

    /**
     * Creates an instance with the specified values.
     *
     * @param authorizationEndpoint The URI to use for the authorization endpoint.
     * @param tokenEndpoint         The URI to use for the token endpoint.
     * @param userInfoEndpoint      The URI to use for the userinfo endpoint.
     */
    public AuthConfiguration(@NonNull Uri authorizationEndpoint,
                             @NonNull Uri tokenEndpoint,
                             @NonNull Uri userInfoEndpoint,
                             @NonNull String issuer, @NonNull String clientSecret,
                             @SuppressWarnings("SameParameterValue") int authType,
                             @SuppressWarnings("SameParameterValue") String serviceKey) {
        // Delegates with a null registration endpoint, which toJson then leaves out of the JSON.
        this(authorizationEndpoint, tokenEndpoint, null, userInfoEndpoint, issuer, clientSecret,
                authType, serviceKey);
    }

    /**
     * Creates an instance from the endpoints of the specified discovery document.
     *
     * @param docJson the discovery document.
     */
    public AuthConfiguration(@NonNull DiscoveryDocument docJson) {
        Preconditions.checkNotNullMessage(docJson, "docJson cannot be null");
        discoveryDocument = docJson;
        // The endpoints and the issuer come from the document through strict getters. Only the
        // registration endpoint is read with the non-strict getter, as it may be absent.
        authorizationEndpoint = docJson.getAuthorizationEndpointStrict();
        tokenEndpoint = discoveryDocument.getTokenEndpointStrict();
        registrationEndpoint = discoveryDocument.getRegistrationEndpoint();
        userInfoEndpoint = discoveryDocument.getUserInfoEndpointStrict();
        issuer = discoveryDocument.getIssuerStrict();
        // A discovery document carries no client data, so these get fixed defaults: an empty
        // secret, auth type 0 and an empty service key.
        clientSecret = "";
        authType = 0;
        serviceKey = "";
    }

    /**
     * Reads an instance from the specified JSON object.
     *
     * @throws JSONException If the required properties are not found within the specified
     *                       JSON object.
     */
    @NonNull
    public static AuthConfiguration fromJson(@NonNull JSONObject json)
            throws JSONException {
        Preconditions.checkNotNullMessage(json, "json object cannot be null");
        // is this a full discovery doc or the AuthConfiguration?
        if (json.has("discoveryDoc")) {
            try {
                JSONObject discDoc = json.optJSONObject("discoveryDoc");
                DiscoveryDocument disc = new DiscoveryDocument(discDoc);
                return new AuthConfiguration(disc);
            } catch (DiscoveryDocument.MissingFieldException e) {
                throw new JSONException(
                        "Missing required field in discovery doc: " + e.getField());
            }
        } else {
            // Only these two keys are checked up front. The remaining fields are left to the
            // JsonUtils getters.
            Preconditions.checkArgument(json.has("authorizationEndpoint"),
                    "missing authorizationEndpoint");
            Preconditions.checkArgument(json.has("tokenEndpoint"), "missing tokenEndpoint");
            // The key "clientSsecret" must stay spelled exactly as toJson writes it, or stored
            // configurations will not read back.
            return new AuthConfiguration(
                    JsonUtils.getUri(json, "authorizationEndpoint"),
                    JsonUtils.getUri(json, "tokenEndpoint"),
                    JsonUtils.getOptionalUri(json, "registrationEndpoint"),
                    JsonUtils.getUri(json, "userInfoEndpoint"),
                    JsonUtils.getString(json, "issuer"),
                    JsonUtils.getString(json, "clientSsecret"),
                    JsonUtils.getInteger(json, "authType"),
                    JsonUtils.getOptionalString(json, "serviceKey"));
        }
    }

    /**
     * Prepares values for this class to be serialized as a JSON object.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "authorizationEndpoint", authorizationEndpoint.toString());
        JsonUtils.putString(json, "tokenEndpoint", tokenEndpoint.toString());
        JsonUtils.putString(json, "userInfoEndpoint", userInfoEndpoint.toString());
        JsonUtils.putString(json, "issuer", issuer);
        JsonUtils.putString(json, "clientSsecret", clientSecret);
        JsonUtils.putInt(json, "authType", authType);
        // Optional values are written only when set, matching the optional getters used in
        // fromJson.
        if(null != serviceKey) {
            JsonUtils.putString(json, "serviceKey", serviceKey);
        }

        if (null != registrationEndpoint) {
            JsonUtils.putString(json, "registrationEndpoint", registrationEndpoint.toString());
        }
        // Writing the document makes fromJson rebuild this instance through the discovery path.
        if (null != discoveryDocument) {
            JsonUtils.putJson(json, "discoveryDoc", discoveryDocument.json);
        }
        return json;
    }

}
