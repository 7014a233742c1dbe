/*
 * Converts between a collection of scopes and a single space-separated scope string. Both
 * directions drop duplicates but keep the order in which each scope first appears.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.text.TextUtils;

import app.crypto.Preconditions;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ScopeUtils {
    /**
     * Null input returns null. Any null or empty element fails Preconditions.checkArgument. An
     * empty iterable also gives null rather than an empty string, and duplicates are dropped, so
     * ["openid","profile","openid"] becomes "openid profile".
     */
    public static String joinScopes(Iterable<String> scopes) {
        if (scopes == null) {
            return null;
        } else {
            Set<String> scopeSet = new LinkedHashSet<>();
            for (String scope : scopes) {
                Preconditions.checkArgument(!TextUtils.isEmpty(scope), "individual scopes cannot be null or empty");
                scopeSet.add(scope);
            }
            if (scopeSet.isEmpty()) {
                return null;
            } else {
                return TextUtils.join(" ", scopeSet);
            }
        }
    }
    public static Set<String> splitScopes(String scopes) {
        if (scopes == null) {
            return null;
        } else {
            // Splits on single spaces; an empty string yields an empty set, while null input
            // returns null.
            List<String> split = Arrays.asList(TextUtils.split(scopes, " "));
            LinkedHashSet<String> scopeSet = new LinkedHashSet<>(split.size());
            scopeSet.addAll(split);
            return scopeSet;
        }
    }
}
