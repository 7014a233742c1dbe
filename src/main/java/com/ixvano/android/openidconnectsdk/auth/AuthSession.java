/*
 * Runs an Android OpenID Connect sign-in session: it launches the authentication activity, keeps
 * encrypted authorization and relying-party state, and sends analytics events around each step.
 * getAuthCode first probes the flow-control URL with an HTTP GET on a background AsyncTask. When
 * the status code comes back on the main thread, completeCallback starts either the prepared auth
 * intent or an error intent. The nested AuthStorage saves AuthInfo and RpState in
 * SharedPreferences, using AES encryption on API 23 and up and RSA below that, behind a lock with
 * in-memory caches. Static fields hold the session key, state token, flow number and OTP, so every
 * caller of the singleton shares them.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import authorization.AuthorizationManager;
import app.crypto.AesKeyStoreCipher;
import app.crypto.KeyStoreAliasManager;
import app.crypto.RpCookie;
import app.crypto.RsaKeyStoreCipher;
import network.HttpConnections;
import logging.Logger;
import android.os.AsyncTask;

/**
 * Nearly all of its state is static, so values set through one instance are seen by every caller,
 * and creating an instance replaces appContext.
 */
public class AuthSession {
    private static final String TAG = "AuthSession";

    private static Context appContext;
    private static String rpInfo;
    private static String rpState;
    private static String rpOtp;
    /**
     * Holds the number of the flow last started: 0 before any flow, 1 after getAuthCode and 2
     * after getRPCookieOTP.
     */
    private static int lastAuthState = 0;
    public static Uri serviceUri;
    private static String sessionKey;
    private static int requestCode;

    /**
     * Stays empty until generateState stores a fresh UUID here.
     */
    private static String stateToken = "";

    private interface ResultCallback {
        void onResult(int result);
    }

    /**
     * Runs a single GET against a URL off the main thread and hands the status code to the
     * callback in onPostExecute, which runs on the main thread.
     */
    private static class CheckUrlTask extends AsyncTask<Void, Void, Integer> {
        private final String url;
        private final ResultCallback callback;

        CheckUrlTask(String url, ResultCallback callback) {
            Logger.enterConstructor(TAG, ErrorUtils.getCurrentMethodName(), this, url, callback);
            this.url = url;
            this.callback = callback;
        }


        @Override
        protected Integer doInBackground(Void... params) {
            final String methodName = getClass().getSimpleName() + "." + ErrorUtils.getCurrentMethodName();
            Logger.enter(TAG, methodName, this);
            // Starts as 200 and stays 200 when the URL is null or empty, when the revocation check
            // fails, or when connecting throws IOException. So the only status completeCallback
            // treats as an error comes from a real server reply.
            int httpResult = HttpURLConnection.HTTP_OK;
            if (!TextUtils.isEmpty(url)) {
                final Uri uri = Uri.parse(url);
                // The start event is sent before any network work. The end event is filled with
                // the status code, the exception or the revocation message, and is sent on every
                // branch once a URL is present.
                final AnalyticsEvent connectionStartTrace = AnalyticsEvent.beginEvent(AnalyticsEvent.EventType.CONNECTION_START);
                connectionStartTrace.recordUri(uri, null);
                connectionStartTrace.send(appContext);
                final AnalyticsEvent connectionEndTrace = AnalyticsEvent.beginEvent(AnalyticsEvent.EventType.CONNECTION_END);
                // The connection is made only if the revocation check passes. Otherwise the end
                // event records "SSL revoked." and no request is sent.
                if (ErrorUtils.checkSslRevocation(appContext, url)) {
                    try {
                        final HttpURLConnection con = HttpConnections.INSTANCE.getHttpUrlConnection(uri);
                        // Both timeouts are 3000 ms. A timeout surfaces as an IOException, which
                        // is caught below, so the result stays 200.
                        con.setReadTimeout(3000);
                        con.setConnectTimeout(3000);
                        con.setRequestMethod("GET");
                        con.setDoInput(true);
                        con.connect();
                        httpResult = con.getResponseCode();
                        connectionEndTrace.setHttpStatusCode(httpResult);
                    } catch (IOException e) {
                        Logger.error(TAG, methodName, this, e);
                        connectionEndTrace.setException(e);
                        connectionEndTrace.setMethodName(methodName);
                    }
                } else {
                    connectionEndTrace.setErrorMessage("SSL revoked.");
                    connectionEndTrace.setMethodName(methodName);
                }
                connectionEndTrace.send(appContext);
            }
            Logger.exitWithResult(TAG, methodName, this, httpResult);
            return httpResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            callback.onResult(result);
        }
    }

    // Singleton management.
    private static final AtomicReference<AuthSession> instance = new AtomicReference<>();

    /**
     * The constructor only stores the context. getInstance passes the application context, so an
     * Activity is not held here.
     */
    private AuthSession(Context context) {
        appContext = context;
    }

    /**
     * Gets the singleton instance of this class.
     */
    public static AuthSession getInstance(@NonNull final Context context) {
        // Builds the instance lazily on first use and keeps it in the atomic reference for later
        // calls.
        AuthSession intern = instance.get();
        if (null == intern) {
            intern = new AuthSession(context.getApplicationContext());
            instance.set(intern);
        }
        return intern;
    }
   static int getLastAuthState()
    {
        Logger.enter(TAG, "getLastAuthState", null);
        Logger.exitWithResult(TAG, "getLastAuthState", null, lastAuthState);
        return lastAuthState;
    }
    static void setLastAuthState(final int state) {
        Logger.enterWithArgs(TAG, "setLastAuthState", null, state);
        lastAuthState = state;
        Logger.exit(TAG, "setLastAuthState", null);
    }
    private static void setRpOtp(String rpotp)
    {
        Logger.enterWithArgs(TAG, "setRpOtp", null, rpotp);
        rpOtp = rpotp;
        Logger.exit(TAG, "setRpOtp", null);
    }
       /**
        * Starts flow 1. The activity launch waits for the URL probe, so this method returns before
        * the activity starts, and the given activity must still be able to start activities when
        * the probe finishes.
        */
       public void getAuthCode(
                final Activity activity,
                final int requestCode,
                final AuthorizationManager.GetAuthCodeRequest getAuthCodeRequest) {
            Logger.enterWithArgs(TAG, ErrorUtils.getCurrentMethodName(), this, activity, requestCode, getAuthCodeRequest);

            // The API_END event is created now and handed to the callback, which sends it only
            // when the probe returns 429.
            AnalyticsEvent endTrace = AnalyticsEvent.beginEvent(AnalyticsEvent.EventType.API_END);
            setLastAuthState(1);
                // Create intent for launching the auth request activity.
            final Intent intent = AuthenticationActivity.createStartForResultIntentByGetAuthCode(appContext, getAuthCodeRequest);
            // If this URL is null or empty, the task skips the network and reports 200, so the
            // normal auth intent is launched.
            String requestUrl = getAuthCodeRequest.getFlowControlUri();
            final ResultCallback callback = result -> {
                completeCallback(getAuthCodeRequest, endTrace, activity, requestCode, intent, result);
            };
            new CheckUrlTask(requestUrl, callback).execute(new Void[0]);

            Logger.exit(TAG, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Starts flow 2 directly, with no URL probe. The params and the two flags go to
     * AuthenticationActivity as the extras "request", "isMulti" and "isNoIdApp".
     */
    public void getRPCookieOTP(final Activity activity, final int requestCode, final AuthorizationManager.AuthParams params,
                               final boolean isMulti, final boolean isNoIdApp) {
        Logger.enterWithArgs(TAG, ErrorUtils.getCurrentMethodName(), this, activity, requestCode, params, isMulti, isNoIdApp);
        // Flow 2 in AuthenticationActivity and RedirectActivity.
        setLastAuthState(2);
        final Intent intent = new Intent(appContext, AuthenticationActivity.class)
                .putExtra("request", params)
                .putExtra("isMulti", isMulti)
                .putExtra("isNoIdApp", isNoIdApp);
        activity.startActivityForResult(intent, requestCode);
        Logger.exit(TAG, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Chooses which activity to start from the probe status. Only 429 sends the user to the error
     * intent, and any other code, including the default 200, starts the prepared intent unchanged.
     */
    private void completeCallback(AuthorizationManager.GetAuthCodeRequest getAuthCodeRequest, AnalyticsEvent endTrace, Activity activity, int requestCode, Intent intent, int result) {
        Logger.enter(TAG, "completeCallback", this);
            //接続チェック
            Intent actIntent = intent;
            // HTTP 429 (too many requests): show the error screen instead
            if(result == 429)
            {
                // On 429 the error intent carries -1017. An API_START event with the request's
                // parameters is sent, then the pending API_END with result -1017. For other
                // statuses neither event is sent here.
                actIntent = AuthenticationActivity.createErrorIntent(appContext, -1017);
                AnalyticsEvent startTrace = AnalyticsEvent.beginEvent(AnalyticsEvent.EventType.API_START);
                getAuthCodeRequest.addApiParameters(startTrace);
                startTrace.send(appContext);
                endTrace.addParam("result", String.valueOf(-1017));
                endTrace.send(appContext);
            }
            // Both paths use the caller's request code, so one onActivityResult handler receives
            // the outcome whether the auth screen or the error screen ran.
            activity.startActivityForResult(actIntent, requestCode);
        Logger.exit(TAG, "completeCallback", this);
    }

    @NonNull
    public String getSessionKey() {
        // sessionKey is assigned only in generateState.
        Logger.enter(TAG, ErrorUtils.getCurrentMethodName(), this);
        Logger.exitWithResult(TAG, ErrorUtils.getCurrentMethodName(), this, sessionKey);
        return sessionKey;
    }
    //判定情報保存済みかどうか
    public String getSavedIdentifier()
    {
        // Reads through the storage cache, loading and decrypting from preferences on first use.
        // It returns the RP data's serviceKey, or null when no RP data is stored.
        AuthStorage storage = AuthStorage.getInstance(appContext);
        AuthInfo authInfo = storage.getAuthInfo();
        AuthConfiguration rpData = authInfo.getRpData();
        if(rpData == null)
        {
            return null;
        }
        else
        {
            return rpData.serviceKey;
        }
    }
    //SetIDステータス確認
    public AuthorizationManager.ConfigValues getStateIdSettingConfirm()
    {
        // These defaults are returned as they stand unless a branch below changes them. For
        // example, a null cursor leaves the result at -11003 with idState 1.
        int result = -11003;
        int idState = 1;
        int idAuthState = 0;
        int bioState = -1;
        String versionName = null;
        long versionCode = 0;

        // The install state of the companion ID app decides whether its content provider is
        // queried at all.
        IdAppInstallChecker.InstallState installed = IdAppInstallChecker.getInstallStateCheck76(appContext);
        switch (installed)
        {
            case INSTALLED:
                Uri providerUri = Uri.parse("content://com.ixvano.android.idmanager.idstateconfirmprovider/id_state");
                //問い合わせ
                try
                {
                    // Appends id 0 to the provider URI and reads one row from the result.
                    Uri resultUri = ContentUris.withAppendedId(providerUri, 0);
                    Cursor cursor = appContext.getContentResolver().query(resultUri, null, null, null, null);
                    if(cursor != null)
                    {
                        try {
                            // An empty cursor or a missing column makes the reads below throw. The
                            // outer catch logs it, and the result keeps -11003 while the default
                            // values remain.
                            cursor.moveToFirst();
                            idState = cursor.getInt(cursor.getColumnIndex("id_state"));
                            idAuthState = cursor.getInt(cursor.getColumnIndex("id_auth_state"));
                            bioState = cursor.getInt(cursor.getColumnIndex("bio_state"));
                            versionName = cursor.getString(cursor.getColumnIndex("version_name"));
                            versionCode = cursor.getLong(cursor.getColumnIndex("version_code"));
                            // Set only after all five columns have been read, so a partial read
                            // never reports success.
                            result = 0;
                        } finally {
                            // Closed in finally so the cursor is released even when a column read
                            // throws.
                            cursor.close();
                        }
                    }
                }
                catch(Exception e)
                {
                    Logger.error(TAG, "getStateIdSettingConfirm", this, e);
                }
                break;
            case NEEDUPDATE:
                // Without the install, no query runs and only the result code changes: -4001 when
                // an update is needed, -11000 when the app is absent, and 0 for any other state.
                result = -4001;
                break;
            case NOT_INSTALLED:
                result = -11000;
                break;
            default:
                result = 0;
                break;
        }
        return new AuthorizationManager.ConfigValues(result, idState, idAuthState, bioState, versionName, versionCode);
    }

    /**
     * Builds the parameters for the token request from AuthInfo. It reads through a new
     * AuthStorage straight from preferences rather than through the shared cache. A field that is
     * null is left out of the map, not stored as null, so the map can be empty.
     */
    public Map<String,String> getTokenReqElements()
    {
        // The end event is created first, the start event is sent at once, and the end event is
        // sent only after the map is built.
        AnalyticsEvent apiTrace = AnalyticsEvent.launchEvent(AnalyticsEvent.EventType.API_END);

        AnalyticsEvent startApi = AnalyticsEvent.launchEvent(AnalyticsEvent.EventType.API_START);
        startApi.send(appContext);

        AuthStorage storage = new AuthStorage(appContext);
        AuthInfo authInfo = storage.readAuthInfo();
        String authCode = authInfo.getAuthCode();
        String codeVerifier = authInfo.getCodeVerifier();
        String nonce = authInfo.getNonce();

        Map<String,String> paramMap = new HashMap<>();
        if(authCode != null) {
            paramMap.put("authCode", authCode);
        } else {
            Logger.debug("Authorization Code is null");
        }
        if(codeVerifier != null) {
            paramMap.put("codeVerifier", codeVerifier);
        }else {
            Logger.debug("codeVerifier is null");
        }
        if(nonce != null) {
            paramMap.put("nonce", nonce);
        }else {
            Logger.debug("nonce is null");
        }

        apiTrace.send(appContext);

        return paramMap;
    }

    @NonNull
    public AuthInfo storeAuthInfo(AuthConfiguration configuration) {
        // Wraps the configuration in a new AuthInfo, writes it to preferences and makes it the
        // cached copy, replacing whatever was stored before.
        final AuthStorage storage = AuthStorage.getInstance(appContext);
        return storage.cacheAuthInfo(new AuthInfo(configuration));
    }

    public void setRequestCode(int request)
    {
        Logger.enterWithArgs(TAG, ErrorUtils.getCurrentMethodName(), this, request);
        // Kept in a static field, so the last value set is shared by every instance.
        requestCode = request;
        Logger.exit(TAG, ErrorUtils.getCurrentMethodName(), this);
    }
    @NonNull
    public AuthInfo updateAuthInfo(AuthRequestParams params, AuthError error) {
        // Merges the request parameters and error into the current AuthInfo, then persists it and
        // caches it again.
        final AuthStorage storage = AuthStorage.getInstance(appContext);
        return storage.applyAuthUpdate(params, error);
    }


    @NonNull
    public RpState updateAfterRpCookieAuthentication(@NonNull final AuthResponse authResponse) {
        // Order: the keystore alias is changed first, then the OTP is stored statically, and then
        // the RP state is updated and written.
        Logger.enterWithArgs(TAG, "updateAfterRpCookieAuthentication", this, authResponse);
        KeyStoreAliasManager.getInstance(appContext).changeCurrentKeyStoreAlias();
        setRpOtp(authResponse.getRpOtp());
        final AuthStorage storage = AuthStorage.getInstance(appContext);
        RpState rpState =  storage.updateAfterRpCookieAuthentication(authResponse);
        Logger.exitWithResult(TAG, "updateAfterRpCookieAuthentication", this, rpState);
        return rpState;
    }
    /**
     * Persists AuthInfo under "inf" and RpState under "inf_rp_auth" in one private preferences
     * file. Each value is encrypted, and the getters serve it from atomic caches after the first
     * decrypt.
     */
    private static class AuthStorage {
        /**
         * Held weakly: once no caller keeps a strong reference, the storage can be collected, and
         * the next getInstance builds a new one with empty caches that reloads from preferences.
         */
        private static final AtomicReference<WeakReference<AuthStorage>> instanceRef = new AtomicReference<>(new WeakReference<>(null));

        public static AuthStorage getInstance(@NonNull final Context context) {
            WeakReference<AuthStorage> ref = instanceRef.get();
            AuthStorage storage = ref.get();
            if (null == storage) {
                storage = new AuthStorage(context.getApplicationContext());
                instanceRef.set(new WeakReference<>(storage));
            }
            return storage;
        }

        private final Context context;
        private final SharedPreferences prefs;
        /**
         * Serializes every preference read and write so a decrypt never runs while another thread
         * writes the same key.
         */
        private final ReentrantLock lock;
        private final AtomicReference<AuthInfo> cachedAuthInfo;
        private final AtomicReference<RpState> cachedRpState;

        private AuthStorage(final Context context) {
            this.context = context;
            prefs = context.getSharedPreferences("dac_inf", Context
                    .MODE_PRIVATE);
            lock = new ReentrantLock();
            cachedAuthInfo = new AtomicReference<>();
            cachedRpState = new AtomicReference<>();
        }

        @NonNull
        private RpState readRpState() {
            Logger.enter(TAG, "readRpState", this);
            RpState rpState;
            lock.lock();
            try {
                // A missing entry yields a new, empty RpState instead of null.
                final String serialized = prefs.getString("inf_rp_auth", null);
                if (null == serialized) {
                    rpState = new RpState();
                    Logger.exitWithResult(TAG, "readRpState", this, rpState);
                    return rpState;
                }

                try {
                    final String json;
                    // The cipher is chosen by API level and must match the choice in writeRpState,
                    // or stored data cannot be decrypted. API 23 and up uses AES, and lower levels
                    // use RSA with the context.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        json = AesKeyStoreCipher.decrypt(serialized);
                    }else {
                        json = RsaKeyStoreCipher.decrypt(context, serialized);
                    }
                    rpState = RpState.deserialize(json);
                } catch (JSONException ex) {
                    Logger.error(TAG, "readRpState", this, ex);
                    rpState = new RpState();
                    Logger.exitWithResult(TAG, "readRpState", this, rpState);
                    return rpState;
                }
            } finally {
                lock.unlock();
            }

            Logger.exitWithResult(TAG, "readRpState", this, rpState);
            return rpState;
        }
        @NonNull
        private AuthInfo readAuthInfo()
        {
            AuthInfo authInfo;
            lock.lock();
            try
            {
                final String serialized = prefs.getString("inf", null);
                if (null == serialized) {
                    // No stored value gives an empty AuthInfo. Invalid JSON is handled the same
                    // way below, after a warning.
                    authInfo = new AuthInfo();
                } else {
                    try {
                        final String json;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            json = AesKeyStoreCipher.decrypt(serialized);
                        }else {
                            json = RsaKeyStoreCipher.decrypt(context, serialized);
                        }
                        authInfo = AuthInfo.deserialize(json);
                    } catch (JSONException e) {
                        Logger.warn("Failed to deserialize stored auth state - discarding");
                        authInfo = new AuthInfo();
                    }
                }
            }
            finally {
                lock.unlock();
            }
            return authInfo;

        }
        private void writeRpState(final RpState rpState) {
            Logger.enterWithArgs(TAG, "writeRpState", this, rpState);
            lock.lock();
            try {
                final SharedPreferences.Editor editor = prefs.edit();
                // A null state removes the key, so the next read returns an empty RpState.
                if (null == rpState) {
                    editor.remove("inf_rp_auth");
                } else {
                    final String json;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        json = AesKeyStoreCipher.encrypt(rpState.toJsonString());
                    }else {
                        json = RsaKeyStoreCipher.encrypt(context, rpState.toJsonString());
                    }
                    editor.putString("inf_rp_auth", json);
                }
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a read right after this call sees the new value.
                editor.apply();
            } finally {
                lock.unlock();
            }
            Logger.exit(TAG, "writeRpState", this);
        }

        private void writeAuthInfo(AuthInfo authInfo)
        {
            lock.lock();
            try {
                final SharedPreferences.Editor editor = prefs.edit();
                if (null == authInfo) {
                    editor.remove("inf");
                } else {
                    final String json;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        json = AesKeyStoreCipher.encrypt(authInfo.serialize());
                    }else {
                        json = RsaKeyStoreCipher.encrypt(context, authInfo.serialize());
                    }
                    editor.putString("inf", json);

                }
                editor.apply();
            } finally {
                lock.unlock();
            }
        }


        @NonNull
        public AuthInfo getAuthInfo() {
            AuthInfo authInfo = cachedAuthInfo.get();
            if (null == authInfo) {
                authInfo = readAuthInfo();
                // If two threads load at the same time, compareAndSet lets only the first result
                // into the cache. The loser returns the cached object, so both threads share one
                // AuthInfo.
                if (cachedAuthInfo.compareAndSet(null, authInfo)) {
                    return authInfo;
                } else {
                    return cachedAuthInfo.get();
                }
            }
            return authInfo;
        }

        @NonNull
        public RpState getCurrentRp() {
            Logger.enter(TAG, "getCurrentRp", this);
            RpState rpState = cachedRpState.get();
            if (null == rpState) {
                rpState = readRpState();
                // The same compareAndSet pattern as getAuthInfo, so concurrent first loads settle
                // on one RpState object.
                if (cachedRpState.compareAndSet(null, rpState)) {
                    Logger.exitWithResult(TAG, "getCurrentRp", this, rpState);
                    return rpState;
                } else {
                    rpState = cachedRpState.get();
                    Logger.exitWithResult(TAG, "getCurrentRp", this, rpState);
                    return rpState;
                }
            }

            Logger.exitWithResult(TAG, "getCurrentRp", this, rpState);
            return rpState;
        }

        @NonNull
        public AuthInfo cacheAuthInfo(@NonNull final AuthInfo confirmedAuthInfo) {
            // Writes to preferences before updating the cache, so the cache never holds a value
            // that was not handed to storage.
            writeAuthInfo(confirmedAuthInfo);
            cachedAuthInfo.set(confirmedAuthInfo);
            return confirmedAuthInfo;
        }

        @NonNull
        public RpState replaceRpState(@NonNull final RpState rpState) {
            Logger.enterWithArgs(TAG, "replace", this, rpState);
            writeRpState(rpState);
            cachedRpState.set(rpState);
            Logger.exitWithResult(TAG, "replace", this, rpState);
            return rpState;
        }

        @NonNull
        public AuthInfo applyAuthUpdate(final AuthRequestParams params,
                                        final AuthError error) {
            // Mutates the cached object in place before persisting it, so any caller already
            // holding this AuthInfo sees the update.
            AuthInfo authInfo = getAuthInfo();
            authInfo.update(params, error);
            return cacheAuthInfo(authInfo);
        }

        @NonNull
        public RpState updateAfterRpCookieAuthentication(final AuthResponse authResponse) {
            Logger.enterWithArgs(TAG, "updateAfterRpCookieAuthentication", this, authResponse);
            // Loads or reuses the cached RpState, applies the response to it in place, then
            // encrypts it, writes it back and caches it.
            RpState rpState = getCurrentRp();
            rpState.update(authResponse);
            RpState result = replaceRpState(rpState);
            Logger.exitWithResult(TAG, "updateAfterRpCookieAuthentication", this, result);
            return result;
        }
    }




    @NonNull
    public String generateState(@NonNull final AuthResponse authResponse, @NonNull String sKey) {
        Logger.enterWithArgs(TAG, ErrorUtils.getCurrentMethodName(), this, authResponse);
        sessionKey = sKey;
        // This assigns the static String field. The local RpState declared two lines below shadows
        // that name for the rest of the method.
        rpState = authResponse.getRpOtp();
        final AuthStorage store = AuthStorage.getInstance(appContext);
        RpState rpState = store.updateAfterRpCookieAuthentication(authResponse);
        // Builds an RpCookie from the freshly persisted state, with its other arguments null, and
        // keeps its auth state string in the static rpInfo.
        rpInfo = new RpCookie(null,rpState, null, appContext).getAuthState();
        stateToken = UUID.randomUUID().toString();
        Logger.exitWithResult(TAG, ErrorUtils.getCurrentMethodName(), this, stateToken);
        return stateToken;
    }

}
