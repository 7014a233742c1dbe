/*
 * Runs one authorization request from launch to result code. onCreate validates the launch intent
 * (required values, https endpoints, option bits) and builds an AuthRequest, or restores it from
 * the saved bundle. The first onResume checks the network and starts a BackgroundChecker. Its
 * callback, onPreflightResult, opens the request in AuthWebViewActivity or a custom tab. A later
 * onResume reads the redirect left in AuthSession.serviceUri, validates it in handleRedirect,
 * stores the outcome in the shared AuthSession and ends through finishWithResult. The authStarted
 * flag separates these two onResume phases and is saved across recreation.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import logging.Logger;

/**
 * An activity which manages the life cycle of an auth flow, delegating authorization to
 * custom tabs or a WebView.
 *
 * <p>The result code of the auth flow is returned to onActivityResult in the "result" extra.</p>
 */
public class AuthorizationActivity extends Activity {
    private static final String TAG = AuthorizationActivity.class.getSimpleName();

    /**
     * False until the first onResume. Once it is true, every later onResume treats the return as
     * the end of the browser step.
     */
    private boolean authStarted = false;
    private AuthRequest request;
    /**
     * Set by option bit 0x01 or 0x04. It forces the WebView path even where custom tabs are
     * usable.
     */
    private boolean useWebView = false;
    private boolean hideWebViewActionBar = false;
    /**
     * Analytics event for the whole call. It collects exceptions and the final result, and
     * finishWithResult sends it. Every use checks it for null.
     */
    private AnalyticsEvent auditLog = null;

    /**
     * Turns the redirect URI into a result code and records the outcome in AuthSession: 0 with the
     * parsed response on success, otherwise an error. The checks run in this order: no URI, an
     * error parameter from the server, a response that fails to parse against the request, and a
     * state that differs from the one sent.
     */
    private int handleRedirect(Uri redirectData) {
        if (redirectData == null) {
            final AuthError error = AuthError.Known.MISSING_URI;
            AuthSession.getInstance(this).updateAuthInfo(null, error);
            return -1011;
        }
        logRedirect(redirectData);
        // An error query parameter, such as the invalid_scheme one AuthWebViewActivity appends,
        // becomes the error's own code without the rest of the URI being parsed.
        if (redirectData.getQueryParameterNames().contains("error")) {
            final AuthError error = AuthError.fromUri(redirectData);
            AuthSession.getInstance(this).updateAuthInfo(null, error);
            return error.errorCode;
        }

        // Validate the redirect response
        final AuthRequestParams response;
        try {
            // The builder gets the original request so the response is checked against it; any
            // runtime exception counts as an invalid response.
            response = new AuthRequestParams.Builder(request).fromUri(redirectData).build();
        } catch (RuntimeException e) {
            final AuthError error = AuthError.Known.INVALID_RESPONSE;
            Logger.e(e, "Failed to extract auth response");
            AuthSession.getInstance(this).updateAuthInfo(null, error);
            AuthSession.getInstance(this).setRequestCode(-919);
            if (auditLog != null) {
                auditLog.setException(e);
                auditLog.setMethodName(ErrorUtils.getCurrentMethodName());
            }
            return -999;
        }

        final String reqState = request.state;
        final String respState = response.state;
        // State must match exactly, and a request without state accepts only a response without
        // one. E.g. request abc with response null fails, null with abc fails, and null with null
        // passes.
        if ((reqState == null && respState != null) || (reqState != null && !reqState.equals(respState))) {
            final AuthError error = AuthError.Known.STATE_MISMATCH;
            AuthSession.getInstance(this).updateAuthInfo(null, error);
            return error.errorCode;
        }

        AuthSession.getInstance(this).updateAuthInfo(response, null);
        return 0;
    }

    /**
     * The one exit of the flow. It adds the result to the audit event, sends the event, and always
     * sets RESULT_OK, so callers must read the result extra rather than the result code.
     */
    private void finishWithResult(int result) {
        if (auditLog != null) {
            auditLog.addParam("result", String.valueOf(result));
            auditLog.send(this);
        }
        Logger.d("auth finished:" + result);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", result);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Sends a separate connection-end event with the redirect's error-related query parameters,
     * but only when an audit log exists.
     */
    private void logRedirect(Uri redirectData) {
        Logger.enter(TAG, ErrorUtils.getCurrentMethodName(), redirectData);
        if (redirectData != null && auditLog != null) {
            AnalyticsEvent authFinished = AnalyticsEvent.startEvent(AnalyticsEvent.EventType.CONNECTION_END);
            authFinished.recordQueryParams(redirectData, AnalyticsEvent.ErrorKeys.errorKeys);
            authFinished.send(this);
        }
        Logger.exit(TAG, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Opens the request URI outside this activity and returns whether that started. The WebView
     * path is used when asked for or when custom tabs can't be used, and it gives false if no
     * WebView is available; otherwise a custom tab is launched. A launch exception is logged and
     * also gives false.
     */
    private boolean startAuthFlow() {
        boolean result = false;
        try {
            if (useWebView || !ErrorUtils.isCustomTabsUsable(this)) {
                if (!ErrorUtils.isWebViewAvailable(this)) {
                    return false;
                }
                final Intent intent = new Intent(this, AuthWebViewActivity.class);
                intent.putExtra("requestUri", request.toUri().toString());
                intent.putExtra("redirectUri", request.redirectUri.toString());
                intent.putExtra("hideActionBar", hideWebViewActionBar);
                startActivity(intent);
            } else {
                new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                        .launchUrl(this, Uri.parse(request.toUri().toString()));
            }
            result = true;
        } catch (Exception e) {
            Logger.e(e, "Failed to start activity");
            if (auditLog != null) {
                auditLog.setException(e);
                auditLog.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }
        return result;
    }

    /**
     * Callback from BackgroundChecker. A failed check ends with -1006 and a failed launch with
     * -1013; on success the activity stays open waiting for the redirect.
     */
    public void onPreflightResult(boolean result) {
        if (!result) {
            finishWithResult(-1006);
        } else if (!startAuthFlow()) {
            finishWithResult(-1013);
        }
    }

    /**
     * Back is ignored, so the flow ends only through finishWithResult.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ErrorUtils.registerBackDisableCallback(this);
        // Only a fresh start validates the intent and resets AuthSession's last state and
        // serviceUri, so a redirect left by an earlier flow can't be read in onResume.
        if (savedInstanceState == null) {
            auditLog = AnalyticsEvent.startEvent(AnalyticsEvent.EventType.API_END);
            final AnalyticsEvent authStarted = AnalyticsEvent.startEvent(AnalyticsEvent.EventType.API_START);
            authStarted.recordAuthIntent(getIntent(), 2);
            authStarted.send(this);
            AuthSession.setLastAuthState(0);
            AuthSession.serviceUri = null;
            // Environment checks run in order, and each ends with its own code and returns at
            // once, so later steps never run on a finished activity.
            if (!ErrorUtils.isAssetLoaderSupported(this)) {
                Logger.info(TAG, "onCreate", -17000);
                finishWithResult(-17000);
                Logger.exit(TAG, "onCreate", this);
                return;
            }
            if (ErrorUtils.canResolveRedirect(this)) {
                Logger.info(TAG, "onCreate", -17001);
                finishWithResult(-17001);
                Logger.exit(TAG, "onCreate", this);
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.info(TAG, "onCreate", -1015);
                finishWithResult(-1015);
                Logger.exit(TAG, "onCreate", this);
                return;
            }

            final Intent intent = getIntent();
            String issuer = intent.getStringExtra("issuer");
            String clientId = intent.getStringExtra("clientId");
            String redirectUri = intent.getStringExtra("redirectUri");
            String scope = intent.getStringExtra("scope");
            String intentAuthEndpoint = intent.getStringExtra("authorizationEndpointUri");
            String intentTokenEndpoint = intent.getStringExtra("tokenEndpointUri");
            String intentUserinfoEndpoint = intent.getStringExtra("userInfoEndpointUri");
            String prompt = intent.getStringExtra("prompt");
            String authif = intent.getStringExtra("authif");
            String idAuth = intent.getStringExtra("idauth");
            String authsp = intent.getStringExtra("authsp");
            String authiden = intent.getStringExtra("authiden");
            String uiLocales = intent.getStringExtra("uiLocales");
            String authOtp = intent.getStringExtra("authOtp");
            int startOptions = intent.getIntExtra("startOptions", 0);
            // These seven values are required; the remaining extras are optional.
            if (TextUtils.isEmpty(issuer) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri) ||
                    TextUtils.isEmpty(scope) || TextUtils.isEmpty(intentAuthEndpoint) ||
                    TextUtils.isEmpty(intentTokenEndpoint) || TextUtils.isEmpty(intentUserinfoEndpoint)) {
                finishWithResult(-1);
                return;
            }
            // A prefix test only: any string beginning with https passes.
            if (!issuer.startsWith("https") ||
                    !intentAuthEndpoint.startsWith("https") ||
                    !intentTokenEndpoint.startsWith("https") ||
                    !intentUserinfoEndpoint.startsWith("https")) {
                finishWithResult(-1014);
                return;
            }

            // startOptions is a bit mask. 0x01 and 0x04 both select the WebView but may not be set
            // together, and 0x02 hides the WebView's action bar. E.g. 5 (0x01|0x04) ends with -1,
            // and 3 picks the WebView without an action bar.
            boolean webViewOption = (startOptions & 0x01) != 0;
            if (webViewOption && (startOptions & 0x04) != 0) {
                finishWithResult(-1);
                return;
            }

            try {
                AuthConfiguration config = new AuthConfiguration(
                        Uri.parse(intentAuthEndpoint),
                        Uri.parse(intentTokenEndpoint),
                        Uri.parse(intentUserinfoEndpoint),
                        issuer,
                        "",
                        2,
                        null
                );
                AuthSession.getInstance(this).storeAuthInfo(config);
                AuthRequest.Builder builder = new AuthRequest.Builder(config, clientId, "code", Uri.parse(redirectUri)).setScope(scope);
                if (!TextUtils.isEmpty(prompt))
                    builder.setPrompt(prompt);
                // Optional extras become extra request parameters only when non-empty. authOtp is
                // URL-decoded first, e.g. a%2Bb becomes a+b, and a bare + becomes a space.
                Map<String, String> additionalParams = new HashMap<>();
                if (!TextUtils.isEmpty(authif))
                    additionalParams.put("authif", authif);
                if (!TextUtils.isEmpty(idAuth))
                    additionalParams.put("idauth", idAuth);
                if (!TextUtils.isEmpty(authsp))
                    additionalParams.put("authsp", authsp);
                if (!TextUtils.isEmpty(authiden))
                    additionalParams.put("authiden", authiden);
                if (!TextUtils.isEmpty(uiLocales))
                    additionalParams.put("ui_locales", uiLocales);
                if (!TextUtils.isEmpty(authOtp))
                    additionalParams.put("AuthOtp", URLDecoder.decode(authOtp, "UTF-8"));
                if (additionalParams.size() > 0)
                    builder.setAdditionalParameters(additionalParams);
                request = builder.build();
            } catch (NullPointerException | IllegalArgumentException | UnsupportedEncodingException e) {
                // Any of these failures while building the request ends the flow with -1.
                Logger.e(e, "Failed to complete auth request");
                if (auditLog != null) {
                    auditLog.setException(e);
                    auditLog.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finishWithResult(-1);
                return;
            }
            // The option fields are set only after the request has been built, so a build failure
            // leaves them false.
            if (webViewOption)
                useWebView = true;
            if ((startOptions & 0x02) != 0)
                hideWebViewActionBar = true;
            if ((startOptions & 0x04) != 0)
                useWebView = true;
        } else {
            // Restored state: the request comes back from the JSON that onSaveInstanceState wrote,
            // and if it can't be read the flow ends with -999 instead of going on without a
            // request.
            auditLog = AnalyticsEvent.fromBundle(savedInstanceState);
            authStarted = savedInstanceState.getBoolean("authStarted", false);
            String request = savedInstanceState.getString("authRequest", null);
            try {
                this.request = AuthRequest.fromJson(request);
            } catch (JSONException | NullPointerException jsonException) {
                Logger.e(jsonException, "Failed to deserialize auth request");
                AuthSession.getInstance(this).setRequestCode(-908);
                if (auditLog != null) {
                    auditLog.setException(jsonException);
                    auditLog.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finishWithResult(-999);
                return;
            }
            useWebView = savedInstanceState.getBoolean("isWebView", false);
            hideWebViewActionBar = savedInstanceState.getBoolean("hideWebViewActionBar", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ErrorUtils.unregisterBackDisableCallback(this);
    }

    /**
     * Keeps the newest intent as getIntent(); the redirect itself is read from
     * AuthSession.serviceUri in onResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume sends a connection-start event carrying the request, then either ends
        // with -2 when there is no network or starts the preflight check.
        if (!authStarted) {
            authStarted = true;

            if (auditLog != null) {
                final AnalyticsEvent connStart = AnalyticsEvent.startEvent(AnalyticsEvent.EventType.CONNECTION_START);
                request.attachAnalytics(connStart);
                connStart.send(this);

            }

            if (!ErrorUtils.isNetworkConnected(this)) {
                finishWithResult(-2);
            } else {
                // The checker reports through onPreflightResult, and the activity stays open until
                // then.
                new BackgroundChecker(this, request.toUri().toString(), this::onPreflightResult);
            }
            return;
        }

        // Any later resume ends the flow, including one where the browser step produced no
        // redirect; a null serviceUri gives -1011 through handleRedirect.
        Uri redirectData = AuthSession.serviceUri;
        finishWithResult(handleRedirect(redirectData));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("authStarted", authStarted);
        // Stored as JSON so onCreate's restore branch can rebuild it with AuthRequest.fromJson.
        outState.putString("authRequest", request.toJsonString());
        outState.putBoolean("isWebView", useWebView);
        outState.putBoolean("hideWebViewActionBar", hideWebViewActionBar);

        if (auditLog != null)
            auditLog.saveToBundle(outState);
    }
}
