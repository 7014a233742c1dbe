/*
 * Wraps org.json access for the stored JSON. The put helpers turn JSONException into
 * IllegalStateException. The required getters check the key themselves, so their exception message
 * names the missing field. The optional getters return null for an absent key, matching the put
 * helpers' handling of null values, so written and read fields stay symmetric.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the JSON fields of the stored requests and configurations. A required getter
 * throws JSONException when the key is absent; an optional one returns null.
 */
final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * JSONObject.put leaves a null value out.
     */
    static void putString(@NonNull JSONObject json, @NonNull String field, String value) {
        try {
            // With a non-null field name and a String value, put has nothing to reject; the catch
            // only converts the checked exception into an unchecked one.
            json.put(field, value);
        } catch (JSONException ex) {
            throw new IllegalStateException("JSONException thrown in violation of contract", ex);
        }
    }

    static void putInt(@NonNull JSONObject json, @NonNull String field, int value) {
        try {
            // An int is always finite, so the non-finite-number case of put cannot arise here.
            json.put(field, value);
        } catch (JSONException ex) {
            throw new IllegalStateException("JSONException thrown in violation of contract", ex);
        }
    }

    static void putJson(@NonNull JSONObject json, @NonNull String field, JSONObject value) {
        try {
            json.put(field, value);
        } catch (JSONException ex) {
            throw new IllegalStateException("JSONException thrown in violation of contract", ex);
        }
    }

    @NonNull
    static String getString(@NonNull JSONObject json, @NonNull String field) throws JSONException {
        // JSONObject.getString would also throw for an absent key, but this check gives a message
        // with the field name.
        if (!json.has(field)) {
            throw new JSONException("field \"" + field + "\" not found in json object");
        }
        return json.getString(field);
    }

    static String getOptionalString(@NonNull JSONObject json, @NonNull String field) throws JSONException {
        return json.has(field) ? json.getString(field) : null;
    }

    static int getInteger(@NonNull JSONObject json, @NonNull String field) throws JSONException {
        if (!json.has(field)) {
            throw new JSONException("field \"" + field + "\" not found in json object");
        }
        // getInt also accepts a numeric string, so "42" reads as 42; a non-numeric value throws
        // JSONException.
        return json.getInt(field);
    }

    @NonNull
    static Uri getUri(@NonNull JSONObject json, @NonNull String field) throws JSONException {
        // Uri.parse does not validate its input, so any stored string becomes a Uri; only an
        // absent field throws.
        return Uri.parse(getString(json, field));
    }

    static Uri getOptionalUri(@NonNull JSONObject json, @NonNull String field) throws JSONException {
        String value = getOptionalString(json, field);
        return value == null ? null : Uri.parse(value);
    }
}
