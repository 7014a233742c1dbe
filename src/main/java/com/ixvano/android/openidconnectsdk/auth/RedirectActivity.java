/*
 * Receives a redirect URI, stores it in AuthSession.serviceUri, and forwards it to
 * AuthenticationActivity when the last auth state is 1 or 2, or to AuthorizationActivity
 * otherwise, then finishes at once.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import logging.Logger;

public class RedirectActivity extends Activity {
    private static final String TAG = RedirectActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter(TAG, "onCreate", this, savedInstanceState);

        super.onCreate(savedInstanceState);

        int lastAuthState = AuthSession.getLastAuthState();
        Intent intent = (lastAuthState == 1
                || lastAuthState == 2) ?
                new Intent(this, AuthenticationActivity.class)
                : new Intent(this, AuthorizationActivity.class);
        AuthSession.serviceUri = getIntent().getData();
        intent.setData(getIntent().getData());
        // CLEAR_TOP together with SINGLE_TOP reuses an existing target instance at the top of the
        // stack and hands it the URI instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Logger.detail(TAG, "onCreate", intent);
        startActivity(intent);

        finish();

        Logger.exit(TAG, "onCreate", this);
    }
}
