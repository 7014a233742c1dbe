/*
 * Hosts an authorization page in a WebView and watches each navigation it is asked to decide. A
 * URL starting with the redirect URI from the launch intent, or one whose scheme is not https,
 * goes to RedirectActivity instead of loading, while https pages load normally. onCreate builds
 * the layout and picks a WebViewClient by API level; on R and above that client also answers
 * requests through a WebViewAssetLoader. It then disables file and content access and either loads
 * requestUri or restores the saved WebView state. The redirect URI is kept in a field that
 * onSaveInstanceState writes and onCreate reads back, so handleUrl keeps working after recreation.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.webkit.WebViewAssetLoader;

import logging.Logger;
import authorization.ColorResId;

public class AuthWebViewActivity extends Activity {
    /**
     * Created in onCreate; back navigation and onSaveInstanceState both go through it.
     */
    private WebView webView;
    /**
     * Prefix that marks the auth response. It comes from the intent on a fresh start or from the
     * saved bundle after recreation, and handleUrl reads it.
     */
    private String redirectUri = null;

    private boolean handleUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        Uri uri = Uri.parse(url);
        final Intent intent;
        // A plain string prefix test, so query and fragment variants of the redirect URI all
        // match.
        if (url.startsWith(redirectUri)) { // auth response
            Logger.d("auth response detected");
            intent = new Intent(this, RedirectActivity.class);
            intent.setData(uri);
        } else {
            if (uri.getScheme().equals("https")) {
                return false;
            }
            Logger.d("invalid_scheme");
            intent = new Intent(this, RedirectActivity.class);
            intent.setData(Uri.parse(redirectUri).buildUpon().appendQueryParameter("error", "invalid_scheme").build());
        }
        startActivity(intent);
        return true;
    }

    /**
     * Back walks through the WebView history first and closes the activity only when no earlier
     * page exists.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create main linear layout
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(mainLayout);

        // Create web view
        try {
            // WebView construction can throw on some devices; the activity closes rather than
            // showing an empty layout.
            webView = new WebView(this);
        } catch (Exception e) {
            Logger.i("Failed to create WebView");
            finish();
            return;
        }
        WebViewClient client;
        // On R and above every request is offered to the asset loader, and if the loader can't be
        // made the activity closes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
           final WebViewAssetLoader assetLoader;
            try{
                assetLoader = ErrorUtils.createAssetLoader(this);
            } catch (Throwable t) {
                Logger.i("Failed to create WebViewAssetLoader");
                finish();
                return;
            }
            client = new WebViewClient() {
                // A certificate error closes the whole page flow instead of going on to the page.
                @Override
                public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
                    Logger.d("onReceivedSslError");
                    finish();
                }

                // Returns the loader's response for URLs it serves; a null result lets the WebView
                // fetch the URL itself.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return assetLoader.shouldInterceptRequest(request.getUrl());
                }

                // Navigations that handleUrl claims are stopped here; the rest get the default
                // handling.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (handleUrl(request.getUrl().toString()))
                        return true;
                    return super.shouldOverrideUrlLoading(view, request);
                }
            };
        } else {
            client = new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
                    Logger.d("onReceivedSslError");
                    finish();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (handleUrl(request.getUrl().toString()))
                        return true;
                    return super.shouldOverrideUrlLoading(view, request);
                }

                // The string overload runs handleUrl only below N, because the request overload is
                // not called there; on newer levels this keeps a URL from being handled twice.
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        if (handleUrl(url))
                            return true;
                    }
                    return super.shouldOverrideUrlLoading(v, url);
                }
            };
        }
        webView.setWebViewClient(client);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        mainLayout.addView(webView);


        // The home button gets a custom icon, and onOptionsItemSelected closes the activity when
        // it is tapped.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(ColorResId.resourceId);

        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptEnabled(true);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // When the caller sets this flag, a fixed token is appended to the default user-agent
        // string.
        if (intent.getBooleanExtra("isSetUserAgent",false)) {
            String userAgent = settings.getUserAgentString();
            userAgent += " lemino_tv";
            settings.setUserAgentString(userAgent);
        }
        // A fresh start clears the cache and needs both requestUri and redirectUri. It returns
        // right after loading, and any missing value falls through to finish().
        if (savedInstanceState == null) {
            webView.clearCache(true);

            String requestUri = intent.getStringExtra("requestUri");
            redirectUri = intent.getStringExtra("redirectUri");
            if (TextUtils.isEmpty(requestUri) || TextUtils.isEmpty(redirectUri)) {
                Logger.d("empty parameters");
            } else {
                webView.loadUrl(requestUri);
                boolean hideActionBar = intent.getBooleanExtra("hideActionBar",false);
                if (hideActionBar) {
                    actionBar.hide();
                }
                return;
            }
        } else {
            // After recreation only the redirect URI comes from the bundle and the WebView
            // restores its own page and history. A missing URI closes the activity.
            redirectUri = savedInstanceState.getString("redirectUri");
            if (!TextUtils.isEmpty(redirectUri)) {
                webView.restoreState(savedInstanceState);
                return;
            }
            Logger.d("Failed to restore parameters");
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are what onCreate's restore branch needs: the WebView history and the
        // redirect URI.
        webView.saveState(outState);
        outState.putString("redirectUri", redirectUri);
    }
}
