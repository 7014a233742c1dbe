/*
 * A WebViewClient subclass that adds nothing, so every callback keeps its default behaviour.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.webkit.WebViewClient;

class OidcWebViewClient extends WebViewClient {
}
