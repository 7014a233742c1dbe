/*
 * Maps authorization errors to fixed negative codes from -1101 to -1113 and back. fromUri matches
 * a redirect's "error" parameter against the eight server-side names and returns the shared
 * constant for a match. Any other name gets a new instance with code -1109. toJsonObject and
 * fromJsonObject carry the code and the name through the stored JSON that AuthInfo writes.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error of the authorization flow. Each error the authorization server may send (RFC 6749
 * 4.1.2.1) and each error of the library has its own negative code, returned as the result.
 */
public class AuthError {

    public final int errorCode;

    public final String error;

    private AuthError(int errorCode, String error) {
        this.errorCode = errorCode;
        this.error = error;
    }

    public static final class Known {
        public static final AuthError INVALID_REQUEST = new AuthError(-1101, "invalid_request");
        public static final AuthError UNAUTHORIZED_CLIENT = new AuthError(-1102, "unauthorized_client");
        public static final AuthError ACCESS_DENIED = new AuthError(-1103, "access_denied");
        public static final AuthError UNSUPPORTED_RESPONSE_TYPE = new AuthError(-1104, "unsupported_response_type");
        public static final AuthError INVALID_SCOPE = new AuthError(-1105, "invalid_scope");
        public static final AuthError SERVER_ERROR = new AuthError(-1106, "server_error");
        public static final AuthError TEMPORARILY_UNAVAILABLE = new AuthError(-1107, "temporarily_unavailable");
        public static final AuthError INVALID_SCHEME = new AuthError(-1108, "invalid_scheme");
        /**
         * Its name is null, which keeps it out of SERVER_ERRORS: there, known.error.equals would
         * throw.
         */
        public static final AuthError OTHER = new AuthError(-1109, null);
        public static final AuthError MISSING_URI = new AuthError(-1110, "missing_uri");
        public static final AuthError STATE_MISMATCH = new AuthError(-1111, "state_mismatch");
        public static final AuthError INVALID_RESPONSE = new AuthError(-1112, "invalid_response");
        public static final AuthError ID_APP_ERROR = new AuthError(-1113, "id_error");

        /**
         * fromUri matches only these eight. A redirect with "error=state_mismatch" therefore gets
         * code -1109 and the name "state_mismatch", not STATE_MISMATCH's -1111.
         */
        private static final AuthError[] SERVER_ERRORS = {INVALID_REQUEST, UNAUTHORIZED_CLIENT,
                ACCESS_DENIED, UNSUPPORTED_RESPONSE_TYPE, INVALID_SCOPE, SERVER_ERROR,
                TEMPORARILY_UNAVAILABLE, INVALID_SCHEME};
    }

    /**
     * Reads the redirect's "error" parameter; a name not listed gets the code of Known.OTHER.
     */
    @NonNull
    public static AuthError fromUri(@NonNull Uri uri) {
        String error = uri.getQueryParameter("error");
        for (AuthError known : Known.SERVER_ERRORS) {
            // equals is called on the known name, so a redirect without an "error" parameter does
            // not throw. It falls through to code -1109 with a null name.
            if (known.error.equals(error)) {
                return known;
            }
        }
        // A fresh instance keeps the unlisted name: "error=login_required" gives (-1109,
        // "login_required"). It is not the same object as Known.OTHER, so compare such errors by
        // errorCode rather than with ==.
        return new AuthError(Known.OTHER.errorCode, error);
    }

    @NonNull
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.putInt(json, "errorCode", errorCode);
        // A null name is left out of the JSON, which is why fromJsonObject reads "error" as
        // optional.
        JsonUtils.putString(json, "error", error);
        return json;
    }

    @NonNull
    public static AuthError fromJsonObject(@NonNull JSONObject json) throws JSONException {
        // This always builds a new instance, even for a known code, so a restored error never
        // equals a Known constant by identity.
        return new AuthError(JsonUtils.getInteger(json, "errorCode"), JsonUtils.getOptionalString(json, "error"));
    }
}
