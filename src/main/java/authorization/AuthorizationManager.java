/*
 * Gives the app a single entry point for starting authorization flows and hands every call to
 * AuthSession. getInstance creates the manager once and stores the application context in a static
 * field. getAuthCode, getRPCookieOTP and getTokenReqElements pass that stored context to
 * AuthSession.getInstance, so they depend on an earlier getInstance call. GetAuthCodeRequest
 * carries the request values, can copy them into an AnalyticsEvent, and picks a flow-control URI
 * with a fallback by client id. AuthParams is a mutable set of values for the cookie
 * one-time-password flow.
 */
package authorization;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixvano.android.openidconnectsdk.auth.AnalyticsEvent;
import com.ixvano.android.openidconnectsdk.auth.AuthSession;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import logging.Logger;

public class AuthorizationManager {

    /**
     * The nested classes use this tag too, so their entry and exit logs appear under the same tag
     * as the manager's.
     */
    private static final String logTag = "AuthorizationManager";

    /**
     * Immutable holder of the ID app state that AuthSession.getStateIdSettingConfirm reads; the
     * constructor takes result first and idState second, an order that differs from the field
     * order, so call sites must match the parameter list.
     */
    public static final class ConfigValues {
        public final long versionCode;
        public final String versionName;
        public final int idState;
        public final int bioState;
        public final int result;
        public final int idAuthState;

        public ConfigValues(int result, int idState, int idAuthState, int bioState, String versionName, long versionCode) {
            this.idState = idState;
            this.result = result;
            this.idAuthState = idAuthState;
            this.bioState = bioState;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    };
    public static final class AuthParams implements Serializable {
        @NonNull public String clientId;
        @NonNull public String redirectUri;
        public String scope;
        public String prompt;
        public String authif;
        public String idauth;
        public String authsp;
        public String authiden;
        public int startOptions;
        public String authenticationEndpointUri;
        public String authLevelUri;
        public String serviceKey;
        public String uiLocales;
        public String tag;
        public String authOtp;
    }

    /**
     * Every field is final except confEndpointUri. The three constructors chain, so leaving out
     * startOptions gives 0 and leaving out flowControlUri gives null.
     */
    public static final class GetAuthCodeRequest implements Serializable {

        // Fallback flow control URIs, keyed by client id
        private static final Map<String, String> flowControlUris = new HashMap<String, String>() {
            {
                put("d00_0372_0001_00", "https://if.service.example/check/limit/login");
                put("d00_0491_0001_00", "https://stg-if.service.example/check/limit/login");
            }
        };

        public final String flowControlUri;
        public final int startOptions;
        @NonNull public final String redirectUri;
        @NonNull public final String clientId;
        @NonNull public final String scope;
        public final String prompt;
        public final String authif;
        public final String idauth;
        public final String authsp;
        public final String authiden;
        public final String extraParamU;
        public final String authorizationEndpointUri;
        public final String tokenEndpointUri;
        public final String userInfoEndpointUri;
        public final String uiLocales;
        public final String acrValues;
        public final String nonce;
        /** Configuration endpoint; empty means AuthenticationActivity's default. */
        public String confEndpointUri;

        public GetAuthCodeRequest(
                @NonNull String clientId,
                @NonNull String redirectUri,
                @NonNull String scope,
                String prompt,
                String authif,
                String idauth,
                String authsp,
                String authiden,
                String extraParamU,
                String authorizationEndpointUri,
                String tokenEndpointUri,
                String userInfoEndpointUri,
                String uiLocales,
                String acrValues,
                String nonce
        ) {
            // Passes 0 as startOptions to the next constructor.
            this(clientId, redirectUri, scope, prompt, authif, idauth, authsp, authiden, extraParamU, authorizationEndpointUri,
                    tokenEndpointUri, userInfoEndpointUri, uiLocales, acrValues, nonce, 0);
        }

        public GetAuthCodeRequest(
                @NonNull String clientId,
                @NonNull String redirectUri,
                @NonNull String scope,
                String prompt,
                String authif,
                String idauth,
                String authsp,
                String authiden,
                String extraParamU,
                String authorizationEndpointUri,
                String tokenEndpointUri,
                String userInfoEndpointUri,
                String uiLocales,
                String acrValues,
                String nonce,
                int startOptions) {
            // Passes null as flowControlUri, so getFlowControlUri falls back to the client-id
            // table.
            this(clientId, redirectUri, scope, prompt, authif, idauth, authsp, authiden, extraParamU, authorizationEndpointUri, tokenEndpointUri,
                    userInfoEndpointUri, uiLocales, acrValues, nonce, startOptions, null);
        }

        public GetAuthCodeRequest(
                @NonNull String clientId,
                @NonNull String redirectUri,
                @NonNull String scope,
                String prompt,
                String authif,
                String idauth,
                String authsp,
                String authiden,
                String extraParamU,
                String authorizationEndpointUri,
                String tokenEndpointUri,
                String userInfoEndpointUri,
                String uiLocales,
                String acrValues,
                String nonce,
                int startOptions,
                String flowControlUri) {
            // Logs every argument before any field is set, with this passed while it is still only
            // partly built.
            Logger.constructorEntry(logTag,
                    "GetAuthCodeRequest",
                    this,
                    clientId,
                    redirectUri,
                    scope,
                    prompt,
                    authif,
                    idauth,
                    authsp,
                    authiden,
                    extraParamU,
                    authorizationEndpointUri,
                    tokenEndpointUri,
                    userInfoEndpointUri,
                    uiLocales,
                    acrValues,
                    nonce,
                    startOptions,
                    flowControlUri);
            // The @NonNull parameters are stored as given, with no null check.
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.scope = scope;
            this.prompt = prompt;
            this.authif = authif;
            this.idauth = idauth;
            this.authsp = authsp;
            this.authiden = authiden;
            this.extraParamU = extraParamU;
            this.authorizationEndpointUri = authorizationEndpointUri;
            this.tokenEndpointUri = tokenEndpointUri;
            this.userInfoEndpointUri = userInfoEndpointUri;
            this.uiLocales = uiLocales;
            this.acrValues = acrValues;
            this.nonce = nonce;
            this.startOptions = startOptions;
            this.flowControlUri = flowControlUri;
        }

        /**
         * Copies the request values into the event as named parameters and does nothing when the
         * event is null. clientId, scope, extraParamU, acrValues and nonce are never added.
         */
        public void addApiParameters(AnalyticsEvent analyticsEvent) {
            Logger.methodEntry(logTag, "addApiParameter", this);
            if (analyticsEvent != null) {
                analyticsEvent.addParam("redirectUri", redirectUri);
                analyticsEvent.addParam("prompt", prompt);
                analyticsEvent.addParam("authif", authif);
                analyticsEvent.addParam("idauth", idauth);
                analyticsEvent.addParam("authsp", authsp);
                analyticsEvent.addParam("authiden", authiden);
                analyticsEvent.addParam("authorizationEndpointUri", authorizationEndpointUri);
                analyticsEvent.addParam("tokenEndpointUri", tokenEndpointUri);
                analyticsEvent.addParam("userInfoEndpointUri", userInfoEndpointUri);
                analyticsEvent.addParam("uiLocales", uiLocales);
                // The int is turned into text, so the default 0 is recorded as "0".
                analyticsEvent.addParam("startOptions", String.valueOf(startOptions));
                analyticsEvent.addParam("flowControlUri", flowControlUri);
            }
            Logger.methodExit(logTag, "addApiParameter", this);
        }

        /**
         * Returns the explicit flowControlUri when it is non-empty and otherwise looks up clientId
         * in the table. For example, with a null flowControlUri and clientId "d00_0372_0001_00",
         * the table's first entry is returned.
         */
        public String getFlowControlUri() {
            Logger.methodEntry(logTag, "getFlowControlUri", this);
            String ret = flowControlUri;
            // TextUtils.isEmpty treats null and "" alike, so an explicitly passed empty string
            // also triggers the fallback.
            if (TextUtils.isEmpty(ret)) {
                // When the client id has no entry, ret keeps its original value. A request built
                // with "" therefore returns "", not null.
                if (flowControlUris.containsKey(clientId)) {
                    ret = flowControlUris.get(clientId);
                }
            }
            Logger.methodExitWithResult(logTag, "getFlowControlUri", this, ret);
            return ret;
        }
    }

    /**
     * Holds the one shared manager, which getInstance fills lazily.
     */
    private static final AtomicReference<AuthorizationManager> instance = new AtomicReference<>();
    /**
     * Static, and written only by the constructor. Every instance method reads the context from
     * here.
     */
    private static Context appContext;

    private AuthorizationManager(Context appContext) {
        AuthorizationManager.appContext = appContext;
    }

    /**
     * Returns the stored manager and ignores the context argument once a manager exists. Otherwise
     * it builds a manager from the application context, so no Activity is kept alive through the
     * static field.
     */
    public static AuthorizationManager getInstance(@NonNull Context context) {
        AuthorizationManager manager = instance.get();
        if (manager == null) {
            manager = new AuthorizationManager(context.getApplicationContext());
            instance.set(manager);
        }
        return manager;
    }

    /**
     * Logs entry, hands the request to AuthSession with the stored context, then logs exit. The
     * result is not returned here.
     */
    public void getAuthCode(Activity activity, int requestCode, GetAuthCodeRequest parameters) {
        Logger.methodEntryWithArgs(logTag, "getAuthCode", this, activity, requestCode, parameters);
        AuthSession.getInstance(AuthorizationManager.appContext).getAuthCode(activity, requestCode, parameters);
        Logger.methodExit(logTag, "getAuthCode", this);
    }

    /**
     * Starts the RP cookie one-time-password flow; the outcome comes back to the activity's
     * onActivityResult under requestCode, with a "requestCode" extra in multi mode.
     */
    public void getRPCookieOTP(Activity activity, int requestCode, AuthParams params, boolean isMulti, boolean isNoIdApp) {
        Logger.methodEntryWithArgs(logTag, "getRPCookieOTP", this, activity, requestCode, params, isMulti, isNoIdApp);
        AuthSession.getInstance(AuthorizationManager.appContext).getRPCookieOTP(activity, requestCode, params, isMulti, isNoIdApp);
        Logger.methodExit(logTag, "getRPCookieOTP", this);
    }

    /**
     * Returns the map AuthSession produces as is, and is logged with a single debug line instead
     * of entry and exit calls.
     */
    public Map<String, String> getTokenReqElements() {
        Logger.debug("AuthorizationManager.getTokenReqElements()");
        return AuthSession.getInstance(AuthorizationManager.appContext).getTokenReqElements();
    }
}
