/*
 * Wraps a discovery document's JSON after checking that the four required keys are present. The
 * strict getters read those keys with optString and parse the endpoints with Uri.parse. The
 * registration endpoint is optional and comes back as null when absent.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import app.crypto.Preconditions;

/**
 * An OpenID Connect discovery document (OpenID Connect Discovery 1.0, section 3).
 */
public class DiscoveryDocument {

    private static final String[] REQUIRED_FIELDS = {
            "issuer", "authorization_endpoint", "token_endpoint", "userinfo_endpoint"
    };

    @NonNull
    public final JSONObject json;

    /**
     * @throws MissingFieldException when a required field of the document is absent.
     */
    public DiscoveryDocument(@NonNull JSONObject discoveryDoc) throws MissingFieldException {
        json = Preconditions.checkNotNull(discoveryDoc);
        for (String field : REQUIRED_FIELDS) {
            // Only the key's presence is checked. A key present with an empty string passes, and
            // its getter then returns "" or an empty Uri.
            if (!json.has(field)) {
                throw new MissingFieldException(field);
            }
        }
    }

    @NonNull
    public String getIssuerStrict() {
        // The constructor has already ensured the key exists, so optString's fallback to "" is not
        // used for an absent key.
        return json.optString("issuer");
    }

    @NonNull
    public Uri getAuthorizationEndpointStrict() {
        return Uri.parse(json.optString("authorization_endpoint"));
    }

    @NonNull
    public Uri getTokenEndpointStrict() {
        return Uri.parse(json.optString("token_endpoint"));
    }

    @NonNull
    public Uri getUserInfoEndpointStrict() {
        return Uri.parse(json.optString("userinfo_endpoint"));
    }

    public Uri getRegistrationEndpoint() {
        // The has check makes an absent key give null rather than Uri.parse("").
        return json.has("registration_endpoint") ? Uri.parse(json.optString("registration_endpoint")) : null;
    }

    /**
     * Thrown when a required field is missing from a discovery document.
     */
    public static class MissingFieldException extends Exception {
        private final String field;

        MissingFieldException(String field) {
            // The message names the missing field, and getField returns the field name alone.
            super("Missing mandatory configuration field: " + field);
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }
}
