/*
 * Runs one OIDC authorization-code request (flow type 1) or one RP cookie one-time-password
 * request (flow type 2) for a calling app, and reports a single integer back through setResult.
 * onCreate checks the incoming request and builds mAuthRequest or mRpRequest. onResume then either
 * asks the external ID App, over bound services, for a one time token or an ID induction, or goes
 * straight to the browser. Blocking binder work runs on a single-thread executor and waits on
 * CountDownLatch fields that the ServiceConnection and callback objects release; dialogs are
 * posted to the main looper. The browser step first needs a BackgroundChecker run on the request
 * URL to pass, and the redirect comes back through onActivityResult or AuthSession.serviceUri,
 * where extractResponseData parses it before finish(int) returns the code.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.CompoundButton;

import androidx.browser.customtabs.CustomTabsIntent;

import app.crypto.KeyStoreAliasManager;
import app.crypto.RpCookieStore;

import authorization.AuthorizationManager;
import authorization.DialogMessages;

import logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import idmanager.AppService;
import idmanager.IdAppCustomService;
import idmanager.IdAppOidcCallbacks;
import idmanager.IdAppService;
import idmanager.ServiceCallbacks;

/**
 * Results always come back with RESULT_OK, and the outcome is the int extra "result", plus
 * "requestCode" in multi mode. Back presses are ignored, because onBackPressed is empty and
 * onCreate registers a back-disable callback, so the activity ends only through finish(int).
 */
public class AuthenticationActivity extends Activity {
    private static final String TAG = "AuthenticationActivity";

    /**
     * Bundle keys for onSaveInstanceState. Each key written there is read back by at least one of
     * the onCreateBy... restore branches, so renaming a key means changing both sides.
     */
    private static final String SERVICE_KEY = "SERVICE_KEY";
    private static final String IS_CHECKED_DONOTASKAGAIN = "IS_CHECKED_DONOTASKAGAIN";
    private static final String IS_SETTINGS_ID = "IS_SETTINGS_ID";
    private static final String IS_DISPLAYING_ID_INDUCTION = "IS_DISPLAYING_ID_INDUCTION";
    private static final String AUTH_REQUEST = "authRequest";
    private static final String AUTH_STARTED = "authStarted";
    private static final String IS_SET_USER_AGENT = "IS_SET_USER_AGENT";
    private static final String HIDE_WEB_VIEW_ACTION_BAR = "HIDE_WEB_VIEW_ACTION_BAR";
    private static final String REQUIRE_AUTHENTICATION = "requireAuthentication";
    private static final String SESSION_PARAM = "sessionParam";
    private static final String IS_WEB_VIEW = "IS_WEB_VIEW";

    /**
     * Explicit ID App component. bindIdAppService, bindIdAppServiceCustom and bindAppServiceApp
     * all target CLASS_ID_MANAGER and differ only in the action: none, ACTION_CUSTOM or
     * ACTION_OIDC. startIdApp launches the activity named by AUTH_ACTIVITY_NAME in the .activity
     * subpackage.
     */
    private static final String PACKAGE_ID_MANAGER = "com.ixvano.android.idmanager";
    private static final String CLASS_ID_MANAGER = PACKAGE_ID_MANAGER + ".DimServiceAppService";
    private static final String ACTION_OIDC = "DimServiceAppOIDCService";
    private static final String ACTION_CUSTOM = "DimServiceAppServiceCustom";
    private static final String AUTH_ACTIVITY_NAME = "OIDCAuthActivity";

    /**
     * mAlias keeps NO_ALIAS until the multi RP path picks a keystore alias. It is saved under
     * ALIAS and passed to generateState when the response arrives.
     */
    private static final String ALIAS = "ALIAS";
    private static final String NO_ALIAS = "";

    /**
     * Intent extra containing an error code.
     */
    private static final String EXTRA_ERROR_CODE = "errorCode";

    /* Request fields */
    private AuthRequest mAuthRequest;
    /**
     * Only one of mAuthRequest and mRpRequest is used, chosen by mFlowType. When an authotp value
     * is added, the request is rebuilt through JSON rather than changed in place.
     */
    private RpCookieAuthenticationRequest mRpRequest;
    /**
     * A fresh random UUID is made before each ID App OIDC call. Every OIDC callback compares the
     * value it echoes with this one and treats a mismatch as failure, so replies to an earlier
     * call are not acted on as success.
     */
    private String mSessionParam;
    private String mAlias = NO_ALIAS;

    /* ID App service connections */
    private IdAppService mIdAppService;
    /**
     * Binder proxies are filled in by onServiceConnected and set back to null on disconnect or
     * unbind. The unbind methods take a non-null proxy as the sign that a binding is held.
     */
    private IdAppCustomService mIdAppCustomService;

    /**
     * Handshake between the executor thread and the callbacks. Each blocking call creates a new
     * latch with count 1, and the matching callback counts it down. The connection callbacks
     * arrive on the main thread, so the awaits must run off it; that is why every caller goes
     * through mExecutor.
     */
    private CountDownLatch mConnectLatch;
    /**
     * Armed by checkService and registerService just before the remote call. Only
     * onCompleteCheckService, onCompleteRegistService and the disconnect callbacks of
     * idAppConnection and idAppCustomConnection release it.
     */
    private CountDownLatch mResultLatch;

    /** Status of service. */
    private int mServiceResult;

    /** Service key. */
    private String mServiceKey;

    /**
     * mDoNotAskAgain mirrors the dialog checkbox and becomes option 1 when ticked, else 0.
     * mSettingsId records whether the user accepted induction and gates prepareIdApp in
     * onCompleteSetHasIdInductionOIDC. mDisplayingIdInduction is true while an induction dialog is
     * up, and it survives recreation so induceIdSettings can reshow the dialog instead of asking
     * the ID App again.
     */
    private boolean mDoNotAskAgain;
    private boolean mSettingsId;
    private boolean mDisplayingIdInduction;

    /**
     * A single worker thread, so the token, start and induction runnables never overlap, and their
     * latch waits stay off the main thread.
     */
    private ExecutorService mExecutor;

    /** Analytics. */
    private AnalyticsEvent tracker = null;
    /** Cached service status information. */
    private AuthorizationManager.ConfigValues cachedServiceStatus;

    /**
     * 1 selects the authorization code request and 2 the RP cookie request. The value comes from
     * AuthSession.getLastAuthState() in onCreate, not from the intent. Every branch on it treats
     * other values as an illegal case: request code -901, result -999.
     */
    private int mFlowType;

    /**
     * Meaningful only in multi mode. A successful flow 2 response fills it through generateState,
     * and finish(int) returns it as "requestCode". It stays null on every error path.
     */
    private String requestCode = null;

    /**
     * True when the flow 2 intent carries isMulti. It picks a fresh keystore alias, skips the ID
     * App usage lookup, and sends the response to generateState instead of the single-session
     * update.
     */
    private boolean isMulti = false;
    /**
     * Set once the ID App or the browser has been launched. onResume uses it to tell a first
     * resume from a return, and it is saved across recreation.
     */
    private boolean authStarted = false;
    /**
     * Set by onActivityResult when the ID App returns a usable URI, and consumed by the next
     * onResume, which then opens the browser.
     */
    private boolean requireAuthentication = false;
    /**
     * Forces the WebView activity instead of a custom tab. Start option bit 1 or bit 4 sets it.
     */
    private boolean mIsWebView = false;
    /**
     * Flag to track whether to set user agent always in application as it is specified by user, or not.
     */
    private boolean mIsSetUserAgent = false;
    /**
     * Flag to track whether support bar needs to be removed or not in app webview.
     */
    private boolean mHideWebViewActionBar = false;

    /**
     * Id manager result codes
     */
    private static final int ID_MANAGER_STATE_NO_MATCH_SESSION_PARAM = -8003;
    /**
     * Compared with resultCode in both induction callbacks. 0 is the only value they accept as
     * success.
     */
    private static final int ID_MANAGER_STATE_OK_SELECTED_FREE = 0;
    /**
     * When the one time token reply carries this code, onCompleteGetOneTimeTokenOIDC switches to
     * induceIdSettings instead of opening the browser.
     */
    private static final int ID_MANAGER_STATE_OK_90_DAYS_AFTER_EXPIRE = -8008;

    /** Currently displayed dialog. */
    private AlertDialog dialog;
    /** Service connection for ID App. */
    private final ServiceConnection idAppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            Logger.enterWithArgs(TAG, "mIdAppServiceConnection.onServiceConnected", this, componentName, iBinder);
            // The proxy is converted before the latch is released. The countDown/await pair then
            // guarantees that the waiting executor thread sees the non-null mIdAppService.
            mIdAppService = IdAppService.Stub.asInterface(iBinder);
            mConnectLatch.countDown();
            Logger.exit(TAG, "mIdAppServiceConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Logger.enterWithArgs(TAG, "mIdAppServiceConnection.onServiceDisconnected", this, componentName);
            // Clearing the proxy also makes unbindIdAppService skip unbindService for this
            // connection.
            mIdAppService = null;
            mConnectLatch.countDown();
            // A service gone before its callback leaves the waiting call with -1.
            if (mResultLatch != null) {
                mResultLatch.countDown();
            }
            Logger.exit(TAG, "mIdAppServiceConnection.onServiceDisconnected", this);
        }
    };

    /** Service connection for ID App (unique ID). */
    private final ServiceConnection idAppCustomConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            Logger.enterWithArgs(TAG, "mIdAppServiceCustomConnection.onServiceConnected", this, componentName,
                    iBinder);
            // Same pattern as idAppConnection, for the custom-action binding used only by
            // registerService.
            mIdAppCustomService = IdAppCustomService.Stub.asInterface(iBinder);
            mConnectLatch.countDown();
            Logger.exit(TAG, "mIdAppServiceCustomConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Logger.enterWithArgs(TAG, "mIdAppServiceCustomConnection.onServiceDisconnected", this, componentName);
            mIdAppCustomService = null;
            // Releasing both latches on disconnect means a registerService waiting on either one
            // is let go instead of blocking.
            mConnectLatch.countDown();
            if (mResultLatch != null) {
                mResultLatch.countDown();
            }
            Logger.exit(TAG, "mIdAppServiceCustomConnection.onServiceDisconnected", this);
        }
    };

    /** Service callback (ID App). */
    private final ServiceCallbacks.ServiceCallback mServiceCallback = new ServiceCallbacks.ServiceCallback() {
        @Override
        public void onCompleteRegistService(final int resultCode, final int result) {
            Logger.enterWithArgs(TAG, "mServiceCallback.onCompleteRegistService", this, resultCode, result);
            // resultCode is ignored. Only the result value reaches registerService, through
            // mServiceResult, and the callers read 0 or 2 as success.
            mServiceResult = result;
            mResultLatch.countDown();
            Logger.exit(TAG, "mServiceCallback.onCompleteRegistService", this);
        }

        @Override
        public void onCompleteCheckService(final int resultCode, final int result, final String serviceKey,
                                           final String tag) {
            Logger.enterWithArgs(TAG, "mServiceCallback.onCompleteCheckService", this, resultCode, result, serviceKey,
                    tag);
            // serviceKey and tag from the reply are not kept. checkService returns only result,
            // which the runners compare with 1, -12 and -10.
            mServiceResult = result;
            mResultLatch.countDown();
            Logger.exit(TAG, "mServiceCallback.onCompleteCheckService", this);
        }

        // Empty: these replies are not used here and release no latch, so no call in this activity
        // waits on them.
        @Override
        public void onCompleteServiceFlags(final int resultCode, final int result, final String value,
                                           final boolean firstFlag, final boolean secondFlag,
                                           final boolean thirdFlag) {

        }

        @Override
        public void onCompleteServiceInfo(final int resultCode, final int result, final String firstValue,
                                          final String secondValue, final String thirdValue) {

        }

        @Override
        public void onCompleteServiceDetails(final int resultCode, final int result, final String firstValue,
                                             final String secondValue, final String thirdValue) {

        }

        @Override
        public void onCompleteServiceData(final int resultCode, final int result, final String firstValue,
                                          final String secondValue, final String thirdValue) {

        }
    };

    /** Service connection for client side app. */
    private final ServiceConnection appConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            Logger.enterWithArgs(TAG, "mAppConnection.onServiceConnected", this, componentName, iBinder);
            // This connection serves the OIDC calls (token and induction). Its disconnect handler
            // does not touch mResultLatch, because those calls wait only for the connection and
            // get their answer through mOidcCallbacks.
            mAppService = AppService.Stub.asInterface(iBinder);
            mConnectLatch.countDown();
            Logger.exit(TAG, "mAppConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Logger.enterWithArgs(TAG, "mAppConnection.onServiceDisconnected", this, componentName);
            mAppService = null;
            mConnectLatch.countDown();
            Logger.exit(TAG, "mAppConnection.onServiceDisconnected", this);
        }
    };

    /** App service of the ID App. */
    private AppService mAppService;

    /**
     * Possible OIDC induction states
     */
    public enum InductionState {
        /** Default value */
        DEFAULT_VALUE(-1),

        /** Execution of id induction */
        EXECUTE(0),

        /** Do not execute the id induction */
        DO_NOT_EXECUTE(1);

        /**
         * The numeric code as exchanged with the ID App. Only EXECUTE (0) is compared, against
         * inductionStatus in onCompleteUpdateExecutionIdInductionOIDC.
         */
        private final int value;

        InductionState(int value) {
            this.value = value;
        }

        /**
         * Returns value of InductionState
         *
         * @return int
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Checks the ID App service and requests a one time token, falling back to the in-app browser.
     */
    private void runGetOneTimeToken() {

        Logger.enter(TAG, "Runnable.run", this);

        // Runs on mExecutor. checkService returns the ID App status for mServiceKey. 1 or -12 go
        // straight to the token request, -10 first registers the service, and anything else falls
        // back to the browser, including -1 for a bind or remote failure.
        int check = checkService();
        int register;
        if ((1 == check) || (-12 == check)) {
            // A 0 here only means the request was accepted. The token arrives later in
            // mOidcCallbacks.onCompleteGetOneTimeTokenOIDC, which then decides the next step, so
            // no browser is opened here on success.
            register = getOneTimeTokenOidc();
            if (0 != register) {
                startAuthenticationInAppBrowser();
            }
        } else if (-10 == check) {
            register = registerService();
            // Registration results 0 and 2 both count as success. For example, status -10 then
            // registration 2 leads to the token request, while -10 then -1 opens the browser.
            if ((0 == register) || (2 == register)) {
                check = getOneTimeTokenOidc();
                if (0 != check) {
                    startAuthenticationInAppBrowser();
                }
            } else {
                startAuthenticationInAppBrowser();
            }
        } else {
            startAuthenticationInAppBrowser();
        }

        Logger.exit(TAG, "Runnable.run", this);
    }

    /**
     * Requests a one time token from the ID App.
     *
     * @return 0 on success, otherwise -1
     */
    private synchronized int getOneTimeTokenOidc() {

        Logger.enter(TAG, "getOneTimeTokenOidc", this);

        // Stays -1 unless the remote call returns normally. An interrupt or RemoteException leaves
        // it at -1 for the final return.
        int result = -1;
        try {
            // A new latch is needed for each call because appConnection counts down whatever latch
            // the field holds when the connection arrives.
            mConnectLatch = new CountDownLatch(1);
            if (!bindAppServiceApp()) {
                Logger.exitWithResult(TAG, "getOneTimeTokenOidc", this, -1);
                return -1;
            }
            // Blocks until appConnection.onServiceConnected, or a disconnect, counts down. That
            // callback is delivered on the main thread, so this method must run on the executor.
            mConnectLatch.await();
            result = startGetOneTimeTokenApi();
            // Any non-zero remote code is reported as -1, so runGetOneTimeToken only tells zero
            // from non-zero.
            if (result == 0) {
                return result;
            }
            Logger.exitWithResult(TAG, "getOneTimeTokenOidc", this, 0);
            return -1;
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "getOneTimeTokenOidc", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } finally {
            // Runs on every exit, including the early return after a failed bind.
            // unbindAppServiceApp does nothing when no proxy was ever set.
            unbindAppServiceApp();
        }

        Logger.exitWithResult(TAG, "getOneTimeTokenOidc", this, result);
        return result;
    }

    /**
     * Starts Get one time token api
     *
     * @return result
     * @throws RemoteException Remote exception
     */
    protected synchronized int startGetOneTimeTokenApi() throws RemoteException {

        Logger.enter(TAG, "startGetOneTimeTokenApi", this);

        // Called inside the synchronized getOneTimeTokenOidc, so the re-entrant lock is already
        // held. It relies on mAppService being set and on mSessionParam holding the value the
        // reply will echo.
        int result = mAppService.getOneTimeToken(mServiceKey, mSessionParam, mOidcCallbacks);

        Logger.exitWithResult(TAG, "startGetOneTimeTokenApi", this, result);
        return result;
    }

    /**
     * Bind to app service
     *
     * @return bind result.
     */
    private boolean bindAppServiceApp() {

        Logger.enter(TAG, "bindAppServiceApp", this);

        boolean result = false;
        // Explicit intent by package and class, with ACTION_OIDC. BIND_AUTO_CREATE starts the
        // service if needed, and the application context keeps the binding from depending on this
        // activity instance.
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_ID_MANAGER, CLASS_ID_MANAGER);
        intent.setAction(ACTION_OIDC);
        try {
            // bindService throws SecurityException when binding is not permitted. That case is
            // logged and reported as false, so callers return -1.
            result = getApplicationContext().bindService(intent, appConnection, BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.error(TAG, "bindAppServiceApp", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }

        Logger.exitWithResult(TAG, "bindAppServiceApp", this, result);
        return result;
    }

    /**
     * Unbind from app service.
     */
    private void unbindAppServiceApp() {

        Logger.enter(TAG, "unbindAppServiceApp", this);

        // mAppService is used as the "bound" marker, because calling unbindService for a
        // connection that is not bound throws IllegalArgumentException.
        if (mAppService != null) {
            getApplicationContext().unbindService(appConnection);
            mAppService = null;
        }

        Logger.exit(TAG, "unbindAppServiceApp", this);
    }

    /** oidc callbacks  */
    private final IdAppOidcCallbacks mOidcCallbacks = new IdAppOidcCallbacks.Stub() {
        @Override
        public void onCompleteGetOneTimeTokenOIDC(final int resultCode, final String token,
                                                  final String sessionParam) {
            Logger.enterWithArgs(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", this, resultCode, token, sessionParam);
            int result = resultCode;
            String tokenResult = token;

            // A reply for an older mSessionParam becomes -8003 with no token, so it falls through
            // to the browser instead of applying a stale token. mSessionParam is non-null here
            // because prepareGetOneTimeToken sets it before the request is queued.
            if (!mSessionParam.equals(sessionParam)) {
                result = ID_MANAGER_STATE_NO_MATCH_SESSION_PARAM;
                Logger.info(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", "sessionParam no match");
                tokenResult = "";
            }

            // For example, code 0 and token t with a matching session store t, URL-decoded, as
            // authotp and then reach startAuthenticationInAppBrowser below. Code 0 with an empty
            // token skips the store but still opens the browser. If the request cannot be rebuilt,
            // the activity ends with request code -909 and result -999.
            if (result == 0 && !TextUtils.isEmpty(tokenResult)) {
                if (!setAuthOtpParameter(tokenResult)) {
                    Logger.info(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", -999);
                    AuthSession.getInstance(getApplicationContext()).setRequestCode(-909);
                    finish(-999);
                    Logger.exit(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", this);
                    return;
                }
            } else if (result == ID_MANAGER_STATE_OK_90_DAYS_AFTER_EXPIRE) {
                // Code -8008 retries through ID induction. Every other code, including -8003,
                // opens the browser without a token.
                induceIdSettings();
                return;
            }
            startAuthenticationInAppBrowser();
            Logger.exit(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", this);

        }
        
        // The result, status and status-change replies are accepted but trigger nothing here.
        @Override
        public void onCompleteOidcResult(final int resultCode, final String firstValue, final String secondValue) {
        }

        @Override
        public void onCompleteOidcStatus(final int resultCode, final int status, final String value) {
        }

        @Override
        public void onCompleteOidcStatusChange(final int resultCode, final int status, final String value) {
        }

        @Override
        public void onCompleteSetHasIdInductionOIDC(final int resultCode, final String sessionParam) {
            Logger.enterWithArgs(TAG, "mIDimServiceAppOidcCallbacks.onCompleteSetHasIdInductionOIDC", this, resultCode, sessionParam);
            boolean started = false;
            // Opens the ID App only when the reply matches the current session, reports 0, and the
            // user chose yes in the dialog (mSettingsId). A decline, an error code or a stale
            // reply opens the browser instead.
            if (mSessionParam.equals(sessionParam) && resultCode == ID_MANAGER_STATE_OK_SELECTED_FREE && mSettingsId) {
                prepareIdApp();
                started = true;
            }
            if (!started) {
                startAuthenticationInAppBrowser();
            }
            Logger.exit(TAG, "mIDimServiceAppOidcCallbacks.onCompleteSetHasIdInductionOIDC", this);
        }

        @Override
        public void onCompleteUpdateExecutionIdInductionOIDC(final int resultCode, final int inductionStatus, final String sessionParam) {
            Logger.enterWithArgs(TAG, "mIDimServiceAppOidcCallbacks.onCompleteUpdateExecutionIdInductionOIDC", this, resultCode, inductionStatus, sessionParam);
            boolean started = false;
            // Shows the checkbox dialog only for a matching session, code 0 and inductionStatus 0
            // (EXECUTE); status 1 or -1 opens the browser. This runs on a binder thread, which is
            // why showIdSettingConfirmDialog posts to the main looper.
            if (mSessionParam.equals(sessionParam) && resultCode == ID_MANAGER_STATE_OK_SELECTED_FREE && (inductionStatus == InductionState.EXECUTE.getValue())) {
                showIdSettingConfirmDialog(true);
                started = true;
            }
            if (!started) {
                startAuthenticationInAppBrowser();
            }
            Logger.exit(TAG, "mIDimServiceAppOidcCallbacks.onCompleteUpdateExecutionIdInductionOIDC", this);
        }
    };

    /**
     * Creates an intent to start the authentication activity by get auth code request
     *
     * @param context Activity context
     * @param request Typed request
     * @return Intent Intent to launch.
     */
    public static Intent createStartForResultIntentByGetAuthCode(Context context,
                                                                 AuthorizationManager.GetAuthCodeRequest request) {
        Logger.enterWithArgs(TAG, "createStartForResultIntentByGetAuthCode", null, context, request);

        // The request goes in as a Serializable extra under "request" and is read back with
        // getSerializableExtraCompat. The flow type is not carried in the intent; onCreate takes
        // it from AuthSession.getLastAuthState().
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra("request", request);

        Logger.exitWithResult(TAG, "createStartForResultIntentByGetAuthCode", null, intent);

        return intent;
    }

    /**
     * Create an intent to Handle error
     *
     * @param context Context
     * @param error   Error code
     * @return Intent to start AuthenticationActivity for error.
     */
    public static Intent createErrorIntent(Context context, int error) {
        Logger.enterWithArgs(TAG, ErrorUtils.getCurrentMethodName(), null, context, error);

        Intent intent = new Intent(context, AuthenticationActivity.class);
        // onCreate checks this extra before anything else, so an activity started this way
        // finishes at once and returns error as its result without touching any request.
        intent.putExtra(EXTRA_ERROR_CODE, error);

        Logger.exitWithResult(TAG, ErrorUtils.getCurrentMethodName(), null, intent);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.enterWithArgs(TAG, "onCreate", this, savedInstanceState);

        super.onCreate(savedInstanceState);
        // Together with the empty onBackPressed, this keeps back from closing the activity
        // mid-flow. onDestroy undoes it.
        ErrorUtils.registerBackDisableCallback(this);
        mExecutor = Executors.newSingleThreadExecutor();

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_ERROR_CODE)) {
            finish(intent.getIntExtra(EXTRA_ERROR_CODE, 0));

        } else {
            // On recreation the analytics event is rebuilt from the bundle, and the begin, track,
            // record and open calls below are skipped so no second start event is created.
            if (savedInstanceState != null) {
                tracker = AnalyticsEvent.fromBundle(savedInstanceState);
            }
            // An unknown flow type ends the activity before any request is built, with request
            // code -901 and result -999.
            mFlowType = AuthSession.getLastAuthState();
            if (mFlowType == 1) {
                if (savedInstanceState == null) {
                    tracker = AnalyticsEvent.beginEvent(AnalyticsEvent.EventType.API_END);
                }
                onCreateByGetAuthCode(intent, savedInstanceState);
            } else if (mFlowType == 2) {
                // Multi mode resets requestCode to null, so a failed run returns null for it.
                if (intent.getBooleanExtra("isMulti", false)) {
                    isMulti = true;
                    requestCode = null;
                    if (savedInstanceState == null) {
                        tracker = AnalyticsEvent.trackEvent(AnalyticsEvent.EventType.API_END);
                    }
                } else {
                    isMulti = false;
                    if (savedInstanceState == null) {
                        // isNoIdApp picks recordEvent over openEvent. The same extra later keeps
                        // idAppUsage at "0" in onCreateByGetRpCookieOtp.
                        boolean isNoIdApp = intent.getBooleanExtra("isNoIdApp", false);
                        tracker = isNoIdApp ?
                                AnalyticsEvent.recordEvent(AnalyticsEvent.EventType.API_END) :
                                AnalyticsEvent.openEvent(AnalyticsEvent.EventType.API_END);
                    }
                }
                onCreateByGetRpCookieOtp(intent, savedInstanceState);
            } else {
                Logger.info(TAG, "onCreate", -999);
                AuthSession.getInstance(this).setRequestCode(-901);
                finish(-999);
            }
        }

        Logger.exit(TAG, "onCreate", this);
    }

    /**
     * Builds mAuthRequest from the intent on first start, or restores it and all flags from the
     * bundle on recreation. Each failed check calls finish(code) and returns before a request
     * exists. The checks run in a fixed order, so when several fail, the first one decides the
     * code.
     */
    void onCreateByGetAuthCode(Intent intent, Bundle savedInstanceState) {
        Logger.enterWithArgs(TAG, "onCreateByGetAuthCode", this, intent, savedInstanceState);

        if (savedInstanceState == null) {
            AuthorizationManager.GetAuthCodeRequest request = ErrorUtils.getSerializableExtraCompat(intent, "request", AuthorizationManager.GetAuthCodeRequest.class);
            // Logged before validation, so even rejected requests produce an API start event.
            // logApiStart accepts a null request.
            logApiStart(request);
            // Clears any redirect left in the static AuthSession.serviceUri by an earlier run, so
            // onResume does not read a response that belongs to another request.
            AuthSession.serviceUri = null;

            // Environment checks come first: -17000 when the asset loader check fails, -17001 when
            // canResolveRedirect reports true, and -1015 below API 23 (M).
            if (!ErrorUtils.isAssetLoaderSupported(this)) {
                Logger.info(TAG, "onCreateByGetAuthCode", -17000);
                finish(-17000);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            } else if (ErrorUtils.canResolveRedirect(this)) {
                Logger.info(TAG, "onCreateByGetAuthCode", -17001);
                finish(-17001);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.info(TAG, "onCreateByGetAuthCode", -1015);
                finish(-1015);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }
            // A missing or unreadable request extra ends with request code -902 and result -999.
            if (request == null) {
                Logger.info(TAG, "onCreateByGetAuthCode", -999);
                AuthSession.getInstance(this).setRequestCode(-902);
                if (tracker != null) {
                    tracker.setErrorMessage("Request is null.");
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finish(-999);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            // Empty endpoints fall back to built-in defaults. The https checks below still apply
            // to whichever value ends up in use.
            String confEndpointString = request.confEndpointUri;
            if (TextUtils.isEmpty(confEndpointString)) {
                confEndpointString = "https://conf.uw.docomo.ne.jp/";
            }

            String authEndpointString = request.authorizationEndpointUri;
            if (TextUtils.isEmpty(authEndpointString)) {
                authEndpointString = "https://id.smt.docomo.ne.jp/cgi8/oidc/v2_0/authorize";
            }

            String tokenEndpointString = request.tokenEndpointUri;
            if (TextUtils.isEmpty(tokenEndpointString)) {
                tokenEndpointString = "https://id.smt.docomo.ne.jp/cgi8/oidc/v2_0/token";
            }

            String userinfoEndpointString = request.userInfoEndpointUri;
            if (TextUtils.isEmpty(userinfoEndpointString)) {
                userinfoEndpointString = "https://id.smt.docomo.ne.jp/cgi8/oidc/userinfo";
            }

            // acrString falls back to an empty string for AuthConfiguration, but mServiceKey below
            // takes the raw acrValues, which may be null or empty.
            String acrString = request.acrValues;
            if (TextUtils.isEmpty(acrString)) {
                acrString = "";
            }

            // clientId, redirectUri and scope are required; any empty one gives -1.
            if (TextUtils.isEmpty(request.clientId) || TextUtils.isEmpty(request.redirectUri)
                    || TextUtils.isEmpty(request.scope)) {

                Logger.info(TAG, "onCreateByGetAuthCode", -1);
                finish(-1);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            // A plain prefix test: each of the four endpoints must begin with "https", otherwise
            // the result is -1014.
            if (!confEndpointString.startsWith("https")
                    || !authEndpointString.startsWith("https")
                    || !tokenEndpointString.startsWith("https")
                    || !userinfoEndpointString.startsWith("https")) {

                Logger.info(TAG, "onCreateByGetAuthCode", -1014);
                finish(-1014);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            // startOptions is a bit set: 1 means WebView with the user agent set, 2 hides the
            // WebView action bar, 4 means WebView without the user agent. For example, 5 has bits
            // 1 and 4 and gives -1, while 6 is accepted and yields WebView, hidden bar and no user
            // agent.
            int startOptions = request.startOptions;
            if (((startOptions & 1) != 0) && ((startOptions & 4) != 0)) {
                // Options 1 and 4 cannot both be set
                Logger.info(TAG, "onCreateByGetAuthCode", -1);
                finish(-1);
                Logger.exit(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            try {
                // The literal 2 and the empty string are passed to AuthConfiguration as given.
                // startIdApp later reads configuration.authType and configuration.serviceKey from
                // this object.
                AuthConfiguration configuration = new AuthConfiguration(
                        Uri.parse(authEndpointString), Uri.parse(tokenEndpointString), Uri.parse(userinfoEndpointString),
                        confEndpointString, "", 2, acrString);

                // Stored in AuthSession before the request is built. extractResponseData later
                // writes the outcome for flow 1 there through updateAuthInfo.
                AuthSession.getInstance(this).storeAuthInfo(configuration);

                // The response type is fixed to "code", and redirectUri and scope come straight
                // from the request.
                AuthRequest.Builder builder = new AuthRequest.Builder(
                        configuration, request.clientId, "code", Uri.parse(request.redirectUri))
                        .setScope(request.scope);

                if (!TextUtils.isEmpty(request.prompt)) {
                    builder.setPrompt(request.prompt);
                }


                // Optional values become extra query parameters only when non-empty, and the map
                // is attached only if it has at least one entry.
                Map<String, String> additionalParameters = new HashMap<>();
                if (!TextUtils.isEmpty(request.authif)) {
                    additionalParameters.put("authif", request.authif);
                }
                if (!TextUtils.isEmpty(request.idauth)) {
                    additionalParameters.put("idauth", request.idauth);
                }
                if (!TextUtils.isEmpty(request.authsp)) {
                    additionalParameters.put("authsp", request.authsp);
                }
                if (!TextUtils.isEmpty(request.authiden)) {
                    additionalParameters.put("authiden", request.authiden);
                }
                if (!TextUtils.isEmpty(request.uiLocales)) {
                    additionalParameters.put("ui_locales", request.uiLocales);
                }
                if (!TextUtils.isEmpty(request.nonce)) {
                    // The nonce is stored under the authotp key after URL-decoding. A request that
                    // has it reports sessionHasAuthOtp in onResume and skips the ID App. A broken
                    // percent escape makes URLDecoder throw IllegalArgumentException, which ends
                    // with -1 below.
                    additionalParameters.put("authotp", URLDecoder.decode(request.nonce, "UTF-8"));
                }
                if (additionalParameters.size() > 0) {
                    builder.setAdditionalParameters(additionalParameters);
                }

                // An empty service key means onResume never consults the ID App and goes straight
                // to the browser.
                mServiceKey = request.acrValues;
                mAuthRequest = builder.build();
                startOptions = request.startOptions;

                if ((startOptions & 1) != 0) {
                    // Set user agent and force in app
                    mIsWebView = true;
                    mIsSetUserAgent = true;
                }
                if ((startOptions & 2) != 0) {
                    // hide ActionBar
                    mHideWebViewActionBar = true;
                }
                if ((startOptions & 4) != 0) {
                    // Force in app
                    mIsWebView = true;
                    mIsSetUserAgent = false;
                }

                // A new request starts with clean dialog state; the restore branch reads these
                // flags from the bundle instead.
                mDoNotAskAgain = false;
                mSettingsId = false;
                mDisplayingIdInduction = false;
            } catch (NullPointerException | IllegalArgumentException | UnsupportedEncodingException e) {
                Logger.error(TAG, "onCreateByGetAuthCode", this, e);
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finish(-1);
            }
        } else {
            // Recreation path: restores what onSaveInstanceState wrote, so onResume continues
            // where the flow was.
            authStarted = savedInstanceState.getBoolean(AUTH_STARTED, false);
            mServiceKey = savedInstanceState.getString(SERVICE_KEY, null);
            mSessionParam = savedInstanceState.getString(SESSION_PARAM, null);
            requireAuthentication = savedInstanceState.getBoolean(REQUIRE_AUTHENTICATION, false);

            String requestJson = savedInstanceState.getString(AUTH_REQUEST, null);
            try {
                // A missing saved request (null JSON) or unreadable JSON ends with request code
                // -908 and result -999.
                mAuthRequest = AuthRequest.fromJson(requestJson);
            } catch (JSONException | NullPointerException e) {
                Logger.error(TAG, "onCreateByGetAuthCode", this, e);
                AuthSession.getInstance(this).setRequestCode(-908);
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finish(-999);
            }
            mDoNotAskAgain = savedInstanceState.getBoolean(IS_CHECKED_DONOTASKAGAIN, false);
            mSettingsId = savedInstanceState.getBoolean(IS_SETTINGS_ID, false);
            mDisplayingIdInduction = savedInstanceState.getBoolean(IS_DISPLAYING_ID_INDUCTION, false);
            mIsWebView = savedInstanceState.getBoolean(IS_WEB_VIEW, false);
            mIsSetUserAgent = savedInstanceState.getBoolean(IS_SET_USER_AGENT, false);
            mHideWebViewActionBar = savedInstanceState.getBoolean(HIDE_WEB_VIEW_ACTION_BAR, false);
        }

        Logger.exit(TAG, "onCreateByGetAuthCode", this);
    }

    /**
     * Same shape as onCreateByGetAuthCode for the RP cookie request: check the input, pick a
     * keystore alias and its public key, and build mRpRequest, or restore it from the bundle.
     * Failures use the same environment codes, plus -903 for a missing request and -904 for an
     * unusable public key.
     */
    void onCreateByGetRpCookieOtp(Intent intent, Bundle savedInstanceState) {
        Logger.enterWithArgs(TAG, "onCreateByGetRpCookieOtp", this, intent, savedInstanceState);

        if (savedInstanceState == null) {

            AuthorizationManager.AuthParams request = ErrorUtils.getSerializableExtraCompat(intent, "request", AuthorizationManager.AuthParams.class);
            logRpApiStart(request);
            AuthSession.serviceUri = null;

            if (!ErrorUtils.isAssetLoaderSupported(this)) {
                Logger.info(TAG, "onCreateByGetRpCookieOtp", -17000);
                finish(-17000);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            } else if (ErrorUtils.canResolveRedirect(this)) {
                Logger.info(TAG, "onCreateByGetRpCookieOtp", -17001);
                finish(-17001);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.info(TAG, "onCreateByGetRpCookieOtp", -1015);
                finish(-1015);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }
            if (request == null) {
                Logger.info(TAG, "onCreateByGetRpCookieOtp", -999);
                AuthSession.getInstance(this).setRequestCode(-903);
                if (tracker != null) {
                    tracker.setErrorMessage("Request is null.");
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finish(-999);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }

            // A built-in default endpoint is used when none is given. It still has to pass the
            // https prefix check below.
            String authString = request.authenticationEndpointUri;
            if (TextUtils.isEmpty(authString)) {
                authString = "https://cfg.smt.docomo.ne.jp/auth/cgi/rpauthentication";
            }

            String tagString = request.tag;
            if (TextUtils.isEmpty(tagString)) {
                tagString = "";
            }

            // redirectUri and authLevelUri are required, and the tag must be 0 to 8 ASCII letters
            // or digits. For example, "" and "ab12" pass, while "ab-12" or a nine-character tag
            // gives -1.
            if (TextUtils.isEmpty(request.redirectUri) || TextUtils.isEmpty(request.authLevelUri)
                    || !tagString.matches("[0-9a-zA-Z]{0,8}")) {

                Logger.info(TAG, "onCreateByGetRpCookieOtp", -1);
                finish(-1);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }

            // Only the authentication endpoint must start with "https". Because "https" also
            // begins with "http", any redirect starting with "http" is accepted.
            if (!authString.startsWith("https")
                    || (!request.redirectUri.startsWith("https") && !request.redirectUri.startsWith("http"))) {

                Logger.info(TAG, "onCreateByGetRpCookieOtp", -1014);
                finish(-1014);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }

            int startOptions = request.startOptions;
            if (((startOptions & 1) != 0) && ((startOptions & 4) != 0)) {
                // Options 1 and 4 cannot both be set
                Logger.info(TAG, "onCreateByGetRpCookieOtp", -1);
                finish(-1);
                Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                return;
            }

            try {
                String keyStoreAlias;
                // Multi mode takes the next free alias for the session key from RpCookieStore and
                // keeps it in mAlias for generateState. Single mode uses the temporary alias from
                // KeyStoreAliasManager.
                if (intent.getBooleanExtra("isMulti", false)) {
                    keyStoreAlias = RpCookieStore.getInstance(getApplicationContext())
                            .nextAvailableAlias(AuthSession.getInstance(this).getSessionKey());
                    mAlias = keyStoreAlias;
                } else {
                    keyStoreAlias = KeyStoreAliasManager.getInstance(getApplicationContext()).getTempKeyStoreAlias();
                }

                // The alias's public key is sent Base64-encoded with NO_WRAP, so the value has no
                // line breaks. A null key or null encoding ends with request code -904 and result
                // -999.
                PublicKey publicKey = KeystoreKeyPairHelper.getPublicKey(keyStoreAlias);
                if (null == publicKey || null == publicKey.getEncoded()) {
                    Logger.info(TAG, "onCreateByGetRpCookieOtp", -999);
                    AuthSession.getInstance(this).setRequestCode(-904);
                    if (tracker != null) {
                        tracker.setErrorMessage("PublicKey invalid.");
                        tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                    }
                    finish(-999);
                    Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
                    return;
                }
                String publicKeyString = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);

                String idAppUsage = "0";
                if (!intent.getBooleanExtra("isNoIdApp", false) && !intent.getBooleanExtra("isMulti", false)) {
                    cachedServiceStatus = AuthSession.getInstance(this).getStateIdSettingConfirm();
                    // idAppUsage reports the ID App state: "3" when result is -11003 or -4001,
                    // "1" or "2" when result is 0 (depending on idAuthState), and "0" for
                    // everything else, including the isNoIdApp and multi modes.
                    if ((cachedServiceStatus.result == -11003) || (cachedServiceStatus.result == -4001)) {
                        idAppUsage = "3";
                    } else if (cachedServiceStatus.result == 0) {
                        idAppUsage = (cachedServiceStatus.idAuthState == 0) ? "1" : "2";
                    }
                }

                RpCookieAuthenticationRequest.Builder builder = new RpCookieAuthenticationRequest.Builder(Uri.parse(authString), Uri.parse(request.redirectUri), Uri.parse(request.authLevelUri), publicKeyString);

                // The app parameter is a JSON string holding this app's package name and the tag,
                // for example {"package":<package name>,"Tag":"ab12"}.
                JSONObject extra = new JSONObject();
                extra.put("package", getApplicationContext().getPackageName());
                extra.put("Tag", tagString);

                builder.setApp(extra.toString());
                builder.setGap(idAppUsage);

                if (!TextUtils.isEmpty(request.prompt)) {
                    builder.setPrompt(request.prompt);
                }
                if (!TextUtils.isEmpty(request.serviceKey)) {
                    builder.setServiceKey(request.serviceKey);
                }
                if (!TextUtils.isEmpty(request.uiLocales)) {
                    builder.setUiLocales(request.uiLocales);
                }
                // authOtp is URL-decoded before it is set, matching how setAuthOtpParameter stores
                // values. A set value makes hasAuthOtp true, so onResume skips the ID App.
                if (!TextUtils.isEmpty(request.authOtp)) {
                    builder.setAuthOtp(URLDecoder.decode(request.authOtp, "UTF-8"));
                }

                // The request's service key drives onResume's choice between the ID App and the
                // browser. An empty key means browser only.
                mServiceKey = request.serviceKey;
                mRpRequest = builder.build();

                startOptions = request.startOptions;
                // Unlike flow 1, bit 1 only forces the WebView here; mIsSetUserAgent is never set
                // to true in this flow.
                if ((startOptions & 1) != 0) {
                    mIsWebView = true;
                }
                if ((startOptions & 2) != 0) {
                    // hide ActionBar
                    mHideWebViewActionBar = true;
                }
                if ((startOptions & 4) != 0) {
                    // Force in app
                    mIsWebView = true;
                }

                mDoNotAskAgain = false;
                mSettingsId = false;
                mDisplayingIdInduction = false;
            } catch (NullPointerException | IllegalArgumentException | UnsupportedEncodingException | JSONException e) {
                Logger.error(TAG, "onCreateByGetRpCookieOtp", this, e);
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finish(-1);
            }
        } else {
            // Recreation path, mirroring the flow 1 restore, plus mAlias for multi mode.
            authStarted = savedInstanceState.getBoolean(AUTH_STARTED, false);
            mSessionParam = savedInstanceState.getString(SESSION_PARAM, null);
            mServiceKey = savedInstanceState.getString(SERVICE_KEY, null);
            requireAuthentication = savedInstanceState.getBoolean(REQUIRE_AUTHENTICATION, false);

            String requestJson = savedInstanceState.getString(AUTH_REQUEST, null);
            try {
                mRpRequest = RpCookieAuthenticationRequest.fromJsonString(requestJson);
            } catch (JSONException | NullPointerException e) {
                Logger.error(TAG, "onCreateByGetRpCookieOtp", this, e);
                AuthSession.getInstance(this).setRequestCode(-908);
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finish(-999);
            }
            mDoNotAskAgain = savedInstanceState.getBoolean(IS_CHECKED_DONOTASKAGAIN, false);
            mSettingsId = savedInstanceState.getBoolean(IS_SETTINGS_ID, false);
            mDisplayingIdInduction = savedInstanceState.getBoolean(IS_DISPLAYING_ID_INDUCTION, false);
            // This restore leaves mIsSetUserAgent at its default false, the only value flow 2
            // uses.
            mAlias = savedInstanceState.getString(ALIAS, NO_ALIAS);
            mIsWebView = savedInstanceState.getBoolean(IS_WEB_VIEW, false);
            mHideWebViewActionBar = savedInstanceState.getBoolean(HIDE_WEB_VIEW_ACTION_BAR, false);

        }

        Logger.exit(TAG, "onCreateByGetRpCookieOtp", this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.enterWithArgs(TAG, "onNewIntent", this, intent);

        super.onNewIntent(intent);
        // A running request does not accept a second one: a new intent carrying "request" ends
        // this run with request code -905 and result -999. Any other intent only replaces
        // getIntent().
        if (intent.hasExtra("request")) {
            Logger.info(TAG, "onNewIntent", -999);
            AuthSession.getInstance(this).setRequestCode(-905);
            finish(-999);
        } else {
            setIntent(intent);
        }

        Logger.exit(TAG, "onNewIntent", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.enterWithArgs(TAG, "onSaveInstanceState", this, outState);

        super.onSaveInstanceState(outState);
        // Saves every field the restore branches read. onResume depends on authStarted and
        // requireAuthentication surviving recreation to know whether it is returning from an
        // external step.
        outState.putBoolean(AUTH_STARTED, authStarted);
        outState.putBoolean(REQUIRE_AUTHENTICATION, requireAuthentication);
        outState.putString(SESSION_PARAM, mSessionParam);
        outState.putString(SERVICE_KEY, mServiceKey);

        // The active request is saved as JSON under AUTH_REQUEST and parsed back by
        // AuthRequest.fromJson or RpCookieAuthenticationRequest.fromJsonString.
        if (mFlowType == 1) {
            String requestJson = mAuthRequest.toJsonString();
            outState.putString(AUTH_REQUEST, requestJson);
        } else if (mFlowType == 2) {
            String requestJson = mRpRequest.toJsonString();
            outState.putString(AUTH_REQUEST, requestJson);
        } else {
            Logger.info(TAG, "onSaveInstanceState", -999);
            AuthSession.getInstance(this).setRequestCode(-901);
            if (tracker != null) {
                tracker.setErrorMessage("Illegal case.");
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
            finish(-999);
        }

        outState.putBoolean(IS_CHECKED_DONOTASKAGAIN, mDoNotAskAgain);
        outState.putBoolean(IS_SETTINGS_ID, mSettingsId);
        outState.putBoolean(IS_DISPLAYING_ID_INDUCTION, mDisplayingIdInduction);
        outState.putString(ALIAS, mAlias);
        outState.putBoolean(IS_WEB_VIEW, mIsWebView);
        outState.putBoolean(IS_SET_USER_AGENT, mIsSetUserAgent);
        outState.putBoolean(HIDE_WEB_VIEW_ACTION_BAR, mHideWebViewActionBar);

        // The analytics event writes itself into the same bundle, and onCreate reads it back with
        // AnalyticsEvent.fromBundle.
        if (tracker != null) {
            tracker.saveToBundle(outState);
        }

        Logger.exit(TAG, "onSaveInstanceState", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBackDisableCallback in onCreate.
        ErrorUtils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.enterWithArgs(TAG, "onActivityResult", this, requestCode, resultCode, intent);

        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the ID App activity launched by startIdApp; other request codes are
        // ignored.
        if (requestCode == 1) {
            int errorCode;
            // With RESULT_OK the returned data URI is parsed. Any code other than -1011 (no URI)
            // and -999 keeps the activity open for the browser step. For example, an AuthOtp reply
            // gives 1 and a stored success gives 0, and both lead to the browser.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                errorCode = extractResponseData(uri);
                if (errorCode != -1011 && errorCode != -999) {
                    // Android delivers onActivityResult before onResume, so setting this flag is
                    // enough for the following onResume to open the browser.
                    requireAuthentication = true;
                    Logger.exit(TAG, "onActivityResult", this);
                    return;
                }
            } else {
                // Any other result code is treated as no URI, so the activity finishes with -1011.
                errorCode = extractResponseData(null);
            }
            finish(errorCode);
        }

        Logger.exit(TAG, "onActivityResult", this);
    }

    @Override
    protected void onResume() {
        Logger.enter(TAG, "onResume", this);

        super.onResume();

        // Computed up front from the request built in onCreate. An authotp already present, from
        // the nonce, the AuthOtp extra or an ID App token, means the ID App step is not needed.
        boolean sessionHasAuthOtp = (mFlowType == 1)
                ? mAuthRequest.parameters.containsKey("authotp")
                : mRpRequest.hasAuthOtp();

        // An open induction dialog owns the flow and its buttons choose the next step, so resuming
        // with it showing starts nothing.
        if (dialog != null && dialog.isShowing()) {
            // a dialog is already showing, nothing to do
        } else if (authStarted && requireAuthentication) {
            // The flag is cleared before the browser starts, so a later resume does not open it a
            // second time.
            requireAuthentication = false;
            startAuthenticationInAppBrowser();
        } else if (!(authStarted) && !(TextUtils.isEmpty(mServiceKey)) && !(sessionHasAuthOtp)) {
            // First run with a service key and no authotp: the ID App state is loaded from
            // AuthSession unless onCreateByGetRpCookieOtp already cached it. It is not saved
            // across recreation, so it is reloaded after one.
            if (null == cachedServiceStatus) {
                cachedServiceStatus = AuthSession.getInstance(this).getStateIdSettingConfirm();
            }
            // result == 0 with a non-zero state enables the ID App. idAuthState != 0 chooses ID
            // induction, while idAuthState == 0 with idState != 0 chooses the one time token. For
            // example, idAuthState 0 and idState 5 lead to startGetOtt(true).
            if ((cachedServiceStatus.result == 0) &&
                    ((cachedServiceStatus.idAuthState != 0) || (cachedServiceStatus.idState != 0))) {
                startGetOtt(cachedServiceStatus.idAuthState == 0);
            } else {
                startAuthenticationInAppBrowser();
            }
        } else {
            // When returning from the browser, the redirect is taken from the static
            // AuthSession.serviceUri, which both onCreate paths cleared to null. Null yields -1011.
            if (authStarted) {
                int error = extractResponseData(AuthSession.serviceUri);

                finish(error);
            } else {
                startAuthenticationInAppBrowser();
            }
        }

        Logger.exit(TAG, "onResume", this);
    }

    /**
     * Starts either the one time token flow or the ID induction flow.
     *
     * @param getOtt if true, startGetOneTimeToken; if false, ID induction flow.
     */
    protected void startGetOtt(boolean getOtt) {
        Logger.enterWithArgs(TAG, "startGetOtt", this, getOtt);
        // true goes to the token request and false to ID induction. onResume passes idAuthState ==
        // 0.
        if (getOtt) {
            prepareGetOneTimeToken();
        } else {
            induceIdSettings();
        }
        Logger.exit(TAG, "startGetOtt", this);
    }

    /**
     * Creates a new session parameter and runs the one time token flow on the executor.
     */
    protected void prepareGetOneTimeToken() {
        Logger.enter(TAG, "prepareGetOneTimeToken", this);
        // A new UUID for each request, so callbacks from earlier requests fail the session match.
        // It is set before the task is queued, so the task and its callback see the same value.
        mSessionParam = UUID.randomUUID().toString();
        mExecutor.execute(this::runGetOneTimeToken);
        Logger.exit(TAG, "prepareGetOneTimeToken", this);
    }

    /**
     * Verifies that ID App is installed and is of an appropriate version
     * for setHasIdInduction api.
     */
    protected void induceIdSettings() {
        Logger.enter(TAG, "induceIdSettings", this);
        // Three outcomes. If the version check does not report INSTALLED, the browser opens. If
        // the ID App is not usable under the don't-ask-again check, the simple dialog offers
        // prepareIdApp. Otherwise the ID App is asked for the induction state, or, if a dialog was
        // showing before recreation, the checkbox dialog is shown again directly.
        IdAppInstallChecker.InstallState checkAppVersion = IdAppInstallChecker.getVersionRpCookieIdSettingCheck(getApplicationContext());
        if (checkAppVersion == IdAppInstallChecker.InstallState.INSTALLED) {
            if (IdAppInstallChecker.getIdAppInstallStateWithDontAskAgain(getApplicationContext()) == IdAppInstallChecker.InstallState.INSTALLED) {
                if (!mDisplayingIdInduction) {
                    prepareUpdateExecutionIdInduction();
                } else
                    showIdSettingConfirmDialog(true);
            } else
                showIdSettingConfirmDialog(false);
        } else
            startAuthenticationInAppBrowser();
        Logger.exit(TAG, "induceIdSettings", this);
    }

    /**
     * Checks whether getOtt is able to start.
     *
     * @return int
     */
    private synchronized int checkService() {
        Logger.enter(TAG, "checkService", this);

        // Reset to -1 so every failure path, including a caught exception that falls through to
        // the end, reports -1.
        mServiceResult = -1;
        try {
            // A new connect latch for each call. bindIdAppService binds through idAppConnection,
            // which counts it down.
            mConnectLatch = new CountDownLatch(1);
            if (!bindIdAppService()) {
                Logger.exitWithResult(TAG, "checkService", this, -1);
                return -1;
            }
            mConnectLatch.await();

            // The result latch is armed before the remote call, so a callback that fires before
            // await still counts down the right latch.
            mResultLatch = new CountDownLatch(1);
            // A non-zero immediate return means the request was refused, and no callback is
            // awaited.
            if (mIdAppService.checkIdService(0, mServiceKey, mServiceCallback) != 0) {
                Logger.exitWithResult(TAG, "checkService", this, -1);
                return -1;
            }
            // Released by onCompleteCheckService, which stores the status in mServiceResult.
            // runGetOneTimeToken and runStartIdApp then branch on 1, -12 or -10.
            mResultLatch.await();
            Logger.exitWithResult(TAG, "checkService", this, mServiceResult);
            return mServiceResult;
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "checkService", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } finally {
            unbindIdAppService();
        }

        Logger.exitWithResult(TAG, "checkService", this, mServiceResult);
        return mServiceResult;
    }

    /**
     * Registers a service.
     *
     * @return Id manager status
     */
    private synchronized int registerService() {
        Logger.enter(TAG, "registerService", this);

        // Same latch sequence as checkService, but on the custom binding and released by
        // onCompleteRegistService. Callers treat 0 and 2 as success.
        mServiceResult = -1;
        try {
            mConnectLatch = new CountDownLatch(1);
            if (!bindIdAppServiceCustom()) {
                Logger.exitWithResult(TAG, "registerService", this, -1);
                return -1;
            }
            mConnectLatch.await();

            mResultLatch = new CountDownLatch(1);
            // The same receiver class name is passed for all four receiver arguments.
            String eventReceiver = DocomoIdEventReceiver.class.getName();
            if (mIdAppCustomService.registerService(0, mServiceKey,
                    eventReceiver, eventReceiver, eventReceiver, eventReceiver, mServiceCallback) != 0) {
                Logger.exitWithResult(TAG, "registerService", this, -1);
                return -1;
            }
            mResultLatch.await();
            Logger.exitWithResult(TAG, "registerService", this, mServiceResult);
            return mServiceResult;
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "registerService", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } finally {
            unbindIdAppServiceCustom();
        }

        Logger.exitWithResult(TAG, "registerService", this, mServiceResult);
        return mServiceResult;

    }

    /**
     * Runs the ID App start flow on the executor.
     */
    protected void prepareIdApp() {
        Logger.enter(TAG, "prepareIdApp", this);
        // Queued on the executor because runStartIdApp blocks on service latches. It is called
        // from a dialog button on the main thread and from a binder callback.
        mExecutor.execute(this::runStartIdApp);
        Logger.exit(TAG, "prepareIdApp", this);
    }

    /**
     * Displays a dialog asking for permission to call ID App.
     *
     * @param doNotAskAgainIfOptionAvailable for checkbox visible
     */
    private void showIdSettingConfirmDialog(boolean doNotAskAgainIfOptionAvailable) {
        Logger.enterWithArgs(TAG, "showIdSettingConfirmDialog", this, doNotAskAgainIfOptionAvailable);

        // Posting to the main looper lets this be called from binder and executor threads, since
        // dialogs must be shown on the main thread.
        new Handler(Looper.getMainLooper()).post(
                () -> showDialog(doNotAskAgainIfOptionAvailable)
        );

        Logger.exit(TAG, "showIdSettingConfirmDialog", this);
    }

    /**
     * Checks the ID App service and starts the ID App, falling back to the in-app browser.
     */
    private void runStartIdApp() {
        Logger.enter(TAG, "Runnable.run", this);
        // Same status ladder as runGetOneTimeToken, but a usable status launches the ID App
        // activity directly. For example, status -10 with registration result 0 calls startIdApp,
        // and a failed launch opens the browser.
        int check = checkService();
        int register;
        if ((1 == check) || (-12 == check)) {
            if (!startIdApp()) {
                startAuthenticationInAppBrowser();
            }
        } else if (-10 == check) {
            register = registerService();
            if ((0 == register) || (2 == register)) {
                if (!startIdApp()) {
                    startAuthenticationInAppBrowser();
                }
            } else {
                startAuthenticationInAppBrowser();
            }
        } else {
            startAuthenticationInAppBrowser();
        }
        Logger.exit(TAG, "Runnable.run", this);
    }

    /**
     * Initializes an intent to ID App for the induction.
     *
     * @param selected whether the user accepted the ID setting
     * @param option   Option
     */
    protected void prepareSetHasIdInduction(boolean selected, int option) {
        Logger.enterWithArgs(TAG, "prepareSetHasIdInduction", this, selected, option);
        // selected is kept in mSettingsId for onCompleteSetHasIdInductionOIDC. option is 1 when
        // the don't-ask-again box was ticked, else 0, and goes to the ID App unchanged.
        mSessionParam = UUID.randomUUID().toString();
        mSettingsId = selected;
        mExecutor.execute(() -> runSetHasIdInduction(option));

        Logger.exit(TAG, "prepareSetHasIdInduction", this);
    }

    /**
     * Initializes an intent to ID App instance for the induction.
     */
    protected void prepareUpdateExecutionIdInduction() {
        Logger.enter(TAG, "prepareUpdateExecutionIdInduction", this);

        // A new session value before queuing. The reply arrives in
        // onCompleteUpdateExecutionIdInductionOIDC and is matched against it.
        mSessionParam = UUID.randomUUID().toString();
        mExecutor.execute(this::runUpdateExecutionIdInduction);
        Logger.exit(TAG, "prepareUpdateExecutionIdInduction", this);
    }

    /**
     * Start id manager explicit intent start activity for result on clicking id induction
     *
     * @return Flag if able to start ID App
     */
    private boolean startIdApp() {
        Logger.enter(TAG, "startIdApp", this);

        boolean result = false;
        try {
            Intent cmp = new Intent();
            // Explicit component in the ID App, started with ACTION_VIEW and request code 1, so
            // onActivityResult picks up its reply.
            cmp.setClassName(PACKAGE_ID_MANAGER, PACKAGE_ID_MANAGER + ".activity." + AUTH_ACTIVITY_NAME);
            cmp.setAction(Intent.ACTION_VIEW);

            String serviceKey;
            // Flow 1 sends its configuration's auth type and service key; flow 2 sends the fixed
            // type 3 and the RP request's service key. Both send the full request URI.
            if (mFlowType == 1) {
                cmp.putExtra("AUTH_TYPE", mAuthRequest.configuration.authType);
                cmp.putExtra("REQUEST_URI", mAuthRequest.toUri().toString());
                serviceKey = mAuthRequest.configuration.serviceKey;
            } else if (mFlowType == 2) {
                cmp.putExtra("AUTH_TYPE", 3);
                cmp.putExtra("REQUEST_URI", mRpRequest.toUri().toString());
                serviceKey = mRpRequest.getServiceKey();
            } else {
                Logger.info(TAG, "startIdApp", -999);
                AuthSession.getInstance(this).setRequestCode(-901);
                if (tracker != null) {
                    tracker.setErrorMessage("Illegal case.");
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finish(-999);
                return false;
            }
            cmp.putExtra("SERVICE_KEY", serviceKey);

            // The launch intent is recorded as a connection start event before the activity
            // starts.
            if (tracker != null) {
                AnalyticsEvent event = new AnalyticsEvent(tracker, AnalyticsEvent.EventType.CONNECTION_START);
                event.recordServiceIntent(cmp);
                event.send(this);
            }

            startActivityForResult(cmp, 1);
            // Set only after startActivityForResult returns, so a failed launch leaves authStarted
            // as it was and the caller opens the browser.
            authStarted = true;
            result = true;
        } catch (Exception e) {
            Logger.error(TAG, "startIdApp", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }

        Logger.exitWithResult(TAG, "startIdApp", this, result);

        return result;
    }

    /**
     * Starts authentication in the in-app browser.
     */
    private void startAuthenticationInAppBrowser() {
        Logger.enter(TAG, "startAuthenticationInAppBrowser", this);

        // authStarted is set before any early return, so even a failed launch makes a later
        // onResume treat the flow as started and finish with whatever extractResponseData reports
        // for AuthSession.serviceUri.
        authStarted = true;

        // One connection start event per launch, carrying the request's parameters. It is sent
        // only when an analytics event exists.
        AnalyticsEvent event = (tracker != null) ? new AnalyticsEvent(tracker, AnalyticsEvent.EventType.CONNECTION_START) : null;

        Uri uri;
        // This method is reached from the main thread, the executor and binder threads. In flow 1
        // the full request URL is written to the log.
        if (mFlowType == 1) {
            uri = mAuthRequest.toUri();
            Logger.info(TAG, ErrorUtils.getCurrentMethodName(), "URL = " + uri.toString());
            if (event != null) {
                mAuthRequest.attachAnalytics(event);
                event.send(this);
            }
        } else if (mFlowType == 2) {
            uri = mRpRequest.toUri();
            if (event != null) {
                mRpRequest.addParameters(event);
                event.send(this);
            }
        } else {
            Logger.info(TAG, "startAuthenticationInAppBrowser", -999);
            AuthSession.getInstance(this).setRequestCode(-901);
            if (tracker != null) {
                tracker.setErrorMessage("Illegal case.");
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
            finish(-999);
            return;
        }

        // Without a network the result is -2 at once. Otherwise BackgroundChecker is given the
        // request URL and reports to onCompleteCheckRevokedSsl, which opens the browser.
        if (ErrorUtils.isNetworkConnected(this)) {
            new BackgroundChecker(this, uri.toString(), this::onCompleteCheckRevokedSsl);
        } else {
            Logger.info(TAG, "startAuthenticationInAppBrowser", -2);
            finish(-2);
        }

        Logger.exit(TAG, "startAuthenticationInAppBrowser", this);
    }

    /**
     * Opens the request URL and returns whether anything was launched. false makes
     * onCompleteCheckRevokedSsl finish with -1013.
     */
    private boolean startInAppBrowser() {
        Logger.enter(TAG, "startInAppBrowser", this);

        boolean result = false;
        try {
            Uri url;
            Uri redirectUrl;

            if (mFlowType == 1) {
                url = mAuthRequest.toUri();
                redirectUrl = mAuthRequest.redirectUri;
            } else if (mFlowType == 2) {
                url = mRpRequest.toUri();
                redirectUrl = mRpRequest.getRedirectUri();
            } else {
                Logger.info(TAG, "startInAppBrowser", -999);
                AuthSession.getInstance(this).setRequestCode(-901);
                if (tracker != null) {
                    tracker.setErrorMessage("Illegal case.");
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                finish(-999);
                return false;
            }

            // A custom tab is used unless a start option forced the WebView or custom tabs are
            // unusable. The tab is pinned to one fixed browser package with setPackage.
            if (!mIsWebView && ErrorUtils.isCustomTabsUsable(this)) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
                customTabsIntent.intent.setPackage("com.android.chrome");
                customTabsIntent.launchUrl(this, url);

                result = true;
            } else {
                // The WebView activity gets the request and redirect URIs plus the action bar and
                // user agent options. If no WebView is available, nothing starts and the method
                // returns false.
                if (ErrorUtils.isWebViewAvailable(this)) {
                    Intent intent = new Intent(this, AuthWebViewActivity.class);
                    intent.putExtra("requestUri", url.toString());
                    intent.putExtra("redirectUri", redirectUrl.toString());
                    intent.putExtra("hideActionBar", mHideWebViewActionBar);
                    intent.putExtra("isSetUserAgent", mIsSetUserAgent);
                    startActivity(intent);
                    result = true;
                }
            }
        } catch (Exception e) {
            // Exceptions also give false, for example ActivityNotFoundException from launchUrl
            // when the pinned package is missing.
            Logger.error(TAG, "startInAppBrowser", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }

        Logger.exitWithResult(TAG, "startInAppBrowser", this, result);
        return result;
    }

    /**
     * Extracts data from response.
     */
    private int extractResponseData(Uri uri) {
        // Return codes: -1011 for no URI, 1 for an AuthOtp to continue with, the server or ID App
        // error code, the state mismatch code, -999 for internal failures (with a request code set
        // in AuthSession), and 0 once the response has been stored.
        Logger.enterWithArgs(TAG, "extractResponseData", this, uri);

        // Only flow 1 records the missing URI in AuthSession; flow 2 just returns -1011.
        if (uri == null) {
            AuthError error = AuthError.Known.MISSING_URI;
            if (mFlowType == 1) {
                AuthSession.getInstance(this).updateAuthInfo(null, error);
            }
            Logger.exitWithResult(TAG, "extractResponseData", this, -1011);
            return -1011;
        }

        // authorization response/redirect
        logConnectionEnd(uri);

        // response carrying an AuthOtp - store it in the request
        if (uri.getQueryParameterNames().contains("AuthOtp") && !TextUtils.isEmpty(uri.getQueryParameter("AuthOtp"))) {
            // AuthOtp is checked before error, so a URI with both continues as AuthOtp. The value
            // is URL-encoded here and decoded again inside setAuthOtpParameter, so the stored
            // value equals the query parameter; for example, a b becomes a+b and then a b again.
            String authotp;
            try {
                authotp = URLEncoder.encode(uri.getQueryParameter("AuthOtp"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, "extractResponseData", this, e);
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                Logger.exitWithResult(TAG, "extractResponseData", this, 1);
                return 1;
            }

            // -910 marks an AuthOtp that could not be written into the request.
            if (!setAuthOtpParameter(authotp)) {
                AuthSession.getInstance(this).setRequestCode(-910);
                Logger.exitWithResult(TAG, "extractResponseData", this, -999);
                return -999;
            }

            Logger.exitWithResult(TAG, "extractResponseData", this, 1);
            return 1;
        }

        if (uri.getQueryParameterNames().contains("error")) {
            // response contains an error
            AuthError error = AuthError.fromUri(uri);
            // error is checked before id_error. AuthError.fromUri supplies the code that is
            // returned.
            if (mFlowType == 1) {
                AuthSession.getInstance(this).updateAuthInfo(null, error);
            }
            Logger.exitWithResult(TAG, "extractResponseData", this, error.errorCode);
            return error.errorCode;
        } else if (uri.getQueryParameterNames().contains("id_error")) {
            if (mFlowType == 1) {
                AuthError error = AuthError.Known.ID_APP_ERROR;
                AuthSession.getInstance(this).updateAuthInfo(null, error);
            }
            // id_error must be an integer. For example, id_error=5 returns 5, while id_error=x
            // returns -999 with request code -911.
            int errorCode = -999;
            String errorCodeString = uri.getQueryParameter("id_error");
            try {
                errorCode = Integer.parseInt(errorCodeString);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "extractResponseData", this, e);
                AuthSession.getInstance(this).setRequestCode(-911);
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
            }

            Logger.exitWithResult(TAG, "extractResponseData", this, errorCode);
            return errorCode;
        }

        try {
            if (mFlowType == 1) {
                // The state check rejects replies that belong to another request: a missing or
                // different state returns the STATE_MISMATCH code, which flow 1 also records in
                // AuthSession.
                AuthRequestParams response = new AuthRequestParams.Builder(mAuthRequest).fromUri(uri).build();
                if ((mAuthRequest == null) || (mAuthRequest.state == null) || !(mAuthRequest.state.equals(response.state))) {
                    AuthError error = AuthError.Known.STATE_MISMATCH;
                    AuthSession.getInstance(this).updateAuthInfo(null, error);
                    Logger.exitWithResult(TAG, "extractResponseData", this, error.errorCode);
                    return error.errorCode;
                }
                AuthSession.getInstance(this).updateAuthInfo(response, null);
            } else if (mFlowType == 2) {
                AuthResponse response = new AuthResponse.Builder().fromUri(uri).build();
                if ((mRpRequest == null) || !(mRpRequest.getState().equals(response.getState()))) {
                    AuthError error = AuthError.Known.STATE_MISMATCH;
                    Logger.exitWithResult(TAG, "extractResponseData", this, error.errorCode);
                    return error.errorCode;
                }
                // Flow 2 needs both RpOtp and token; if either is empty, the result is -999 with
                // request code -912.
                if (TextUtils.isEmpty(response.getRpOtp()) || TextUtils.isEmpty(response.getToken())) {
                    Logger.exitWithResult(TAG, "extractResponseData", this, -999);
                    AuthSession.getInstance(this).setRequestCode(-912);
                    return -999;
                }
                // Multi mode stores the result under mAlias and keeps the returned state string as
                // requestCode for finish(int). Single mode updates the session directly.
                if (isMulti) {
                    requestCode = AuthSession.getInstance(this).generateState(response, mAlias);
                } else {
                    AuthSession.getInstance(this).updateAfterRpCookieAuthentication(response);
                }
                Logger.info(TAG, "extractResponseData", "RefreshToken received");
            } else {
                Logger.info(TAG, "extractResponseData", -999);
                AuthSession.getInstance(this).setRequestCode(-901);
                if (tracker != null) {
                    tracker.setErrorMessage("Illegal case.");
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                return -999;
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "extractResponseData", this, e);
            Logger.exitWithResult(TAG, "extractResponseData", this, -999);
            AuthSession.getInstance(this).setRequestCode(-918);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
            return -999;
        }

        Logger.exitWithResult(TAG, "extractResponseData", this, 0);
        return 0;
    }

    private void logApiStart(AuthorizationManager.GetAuthCodeRequest request) {
        Logger.enter(TAG, ErrorUtils.getCurrentMethodName(), request);

        // Sends only when an analytics event exists. A null request still sends an API start event
        // without parameters.
        if (tracker != null) {
            AnalyticsEvent event = new AnalyticsEvent(tracker, AnalyticsEvent.EventType.API_START);
            if (request != null) {
                request.addApiParameters(event);
            }
            event.send(this);
        }

        Logger.exit(TAG, ErrorUtils.getCurrentMethodName(), this);
    }

    private void logRpApiStart(AuthorizationManager.AuthParams request) {
        Logger.enter(TAG, ErrorUtils.getCurrentMethodName(), request);

        if (tracker != null) {
            AnalyticsEvent event = new AnalyticsEvent(tracker, AnalyticsEvent.EventType.API_START);
            if (request != null) {
                // Each request field is added as its own parameter; authOtp is not among them.
                event.addParam("redirectUri", request.redirectUri);
                event.addParam("authLevelUri", request.authLevelUri);
                event.addParam("serviceKey", request.serviceKey);
                event.addParam("prompt", request.prompt);
                event.addParam("uiLocales", request.uiLocales);
                event.addParam("authenticationEndpointUri", request.authenticationEndpointUri);
                event.addParam("tag", request.tag);
                event.addParam("startOptions", String.valueOf(request.startOptions));
            }
            event.send(this);
        }

        Logger.exit(TAG, ErrorUtils.getCurrentMethodName(), this);
    }

    private void logConnectionEnd(Uri uri) {
        Logger.enter(TAG, ErrorUtils.getCurrentMethodName(), uri);

        if (uri != null && tracker != null) {
            AnalyticsEvent event = new AnalyticsEvent(tracker, AnalyticsEvent.EventType.CONNECTION_END);
            List<String> errorKeys;
            // Flow 1 records the standard error keys; every other flow records the ID error keys.
            if (mFlowType == 1) {
                errorKeys = AnalyticsEvent.ErrorKeys.errorKeys;
            } else {
                errorKeys = AnalyticsEvent.ErrorKeys.idErrorKeys;
            }
            event.recordQueryParams(uri, errorKeys);
            event.send(this);
        }

        Logger.exit(TAG, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Set parameter to auth request
     * Save auth request state with updated values
     *
     * @param authOtp AuthOtp value
     * @return boolean
     */
    private boolean setAuthOtpParameter(String authOtp) {
        Logger.enterWithArgs(TAG, "setAuthOtpParameter", this, authOtp);

        // Rebuilds the request by round-tripping through JSON instead of changing it in place. On
        // any failure the previous request stays and false is returned.
        boolean result = true;
        try {
            if (mFlowType == 1) {
                JSONObject jsonObjectRequest = mAuthRequest.toJsonObject();
                // Flow 1 keeps extra parameters under additionalParameters. If that object is
                // absent from the JSON, getJSONObject throws JSONException and the method returns
                // false.
                JSONObject additionalParameters = jsonObjectRequest.getJSONObject("additionalParameters");
                // The value is URL-decoded before it is stored, so callers pass it encoded.
                jsonObjectRequest.put("additionalParameters", additionalParameters.put("authotp", URLDecoder.decode(authOtp, "UTF-8")));
                mAuthRequest = AuthRequest.fromJsonObject(jsonObjectRequest);
            } else if (mFlowType == 2) {
                JSONObject jsonObjectRequest = mRpRequest.toJsonObject();
                // For flow 2 the value is placed at the top level of the JSON, and hasAuthOtp
                // reflects it after the rebuild.
                jsonObjectRequest.put("authotp", URLDecoder.decode(authOtp, "UTF-8"));
                mRpRequest = RpCookieAuthenticationRequest.fromJson(jsonObjectRequest);
            } else {
                result = false;
                if (tracker != null) {
                    tracker.setErrorMessage("Illegal case.");
                    tracker.setMethodName(ErrorUtils.getCurrentMethodName());
                }
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.error(TAG, "setAuthOtpParameter", this, e);
            result = false;
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }

        Logger.exitWithResult(TAG, "setAuthOtpParameter", this, result);
        return result;
    }

    /** Bind to id app service. */
    private boolean bindIdAppService() {
        Logger.enter(TAG, "bindIdAppService", this);

        boolean result = false;
        // Binds CLASS_ID_MANAGER with no action through idAppConnection. The other two bind
        // methods add ACTION_CUSTOM or ACTION_OIDC.
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_ID_MANAGER, CLASS_ID_MANAGER);
        try {
            result = getApplicationContext().bindService(intent, idAppConnection, BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.error(TAG, "bindIdAppService", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }

        Logger.exitWithResult(TAG, "bindIdAppService", this, result);
        return result;
    }

    /** Bind to id app service (unique ID). */
    private boolean bindIdAppServiceCustom() {
        Logger.enter(TAG, "bindIdAppServiceCustom", this);

        boolean result = false;
        Intent intent = new Intent();
        intent.setClassName(PACKAGE_ID_MANAGER, CLASS_ID_MANAGER);
        intent.setAction(ACTION_CUSTOM);
        try {
            // A SecurityException is reported as false, so registerService returns -1 and the
            // runner falls back to the browser.
            result = getApplicationContext().bindService(intent, idAppCustomConnection, BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.error(TAG, "bindIdAppServiceCustom", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }

        Logger.exitWithResult(TAG, "bindIdAppServiceCustom", this, result);
        return result;
    }

    /** Unbind from id app service. */
    private void unbindIdAppService() {
        Logger.enter(TAG, "unbindIdAppService", this);

        // A non-null mIdAppService is the only sign of a live binding. The disconnect callback
        // clears it, after which unbindService is skipped.
        if (mIdAppService != null) {
            getApplicationContext().unbindService(idAppConnection);
            mIdAppService = null;
        }

        Logger.exit(TAG, "unbindIdAppService", this);
    }

    /** Unbind from id app service (unique ID). */
    private void unbindIdAppServiceCustom() {
        Logger.enter(TAG, "unbindIdAppServiceCustom", this);

        if (mIdAppCustomService != null) {
            getApplicationContext().unbindService(idAppCustomConnection);
            mIdAppCustomService = null;
        }

        Logger.exit(TAG, "unbindIdAppServiceCustom", this);
    }

    /**
     * Sets hasIdInduction value
     *
     * @param hasIdInductionValue Id value
     * @param sessionParam        Session param
     * @param oidcCallbacks       oidc callbacks
     * @return result
     */
    protected synchronized int setHasIdInduction(int hasIdInductionValue, String sessionParam, IdAppOidcCallbacks oidcCallbacks) {
        Logger.enterWithArgs(TAG, "setHasIdInduction", this, hasIdInductionValue, sessionParam, oidcCallbacks);

        // Reports only 0 or -1. A failed bind, a non-zero remote code or an exception all become
        // -1, and runSetHasIdInduction then opens the browser.
        int result = -1;
        try {
            mConnectLatch = new CountDownLatch(1);
            if (bindAppServiceApp()) {
                mConnectLatch.await();
                // 0 means the request was accepted; the outcome arrives later in
                // onCompleteSetHasIdInductionOIDC.
                result = mAppService.setHasIdInduction(hasIdInductionValue, sessionParam, oidcCallbacks);
                if (result != 0) {
                    result = -1;
                }
            }
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "setHasIdInduction", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } finally {
            unbindAppServiceApp();
        }

        Logger.exitWithResult(TAG, "setHasIdInduction", this, result);
        return result;
    }

    /**
     * Updates the execution state of the ID induction.
     *
     * @param sessionParam  Session param
     * @param oidcCallbacks oidc callbacks
     * @return result
     */
    protected synchronized int updateExecutionIdInduction(String sessionParam, IdAppOidcCallbacks oidcCallbacks) {
        Logger.enterWithArgs(TAG, "updateExecutionIdInduction", this, sessionParam, oidcCallbacks);

        // Same pattern as setHasIdInduction. The reply arrives in
        // onCompleteUpdateExecutionIdInductionOIDC.
        int result = -1;
        try {
            mConnectLatch = new CountDownLatch(1);
            if (bindAppServiceApp()) {
                mConnectLatch.await();
                result = mAppService.updateExecutionIdInduction(sessionParam, oidcCallbacks);
                if (result != 0) {
                    result = -1;
                }
            }
        } catch (InterruptedException | RemoteException e) {
            Logger.error(TAG, "updateExecutionIdInduction", this, e);
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } finally {
            unbindAppServiceApp();
        }

        Logger.exitWithResult(TAG, "updateExecutionIdInduction", this, result);
        return result;
    }

    /**
     * Receives the result of the certificate revocation check and opens the browser.
     *
     * @param checkPassed whether the check succeeded
     */
    public void onCompleteCheckRevokedSsl(boolean checkPassed) {
        Logger.enterWithArgs(TAG, "onCompleteCheckRevokedSsl", this, checkPassed);

        // A failed check ends with -1006, and a passed check that cannot open any browser ends
        // with -1013. Otherwise the activity stays open until the redirect comes back.
        if (!checkPassed) {
            Logger.info(TAG, "onCompleteCheckRevokedSsl", -1006);
            finish(-1006);
        } else if (!startInAppBrowser()) {
            Logger.info(TAG, "onCompleteCheckRevokedSsl", -1013);
            finish(-1013);
        }

        Logger.exit(TAG, "onCompleteCheckRevokedSsl", this);
    }

    /**
     * Sends the result back to the caller and finishes the activity.
     *
     * @param result Result
     */
    private void finish(int result) {

        Logger.enterWithArgs(TAG, "finish", this, result);

        // Each call sends the analytics event with the result added, so every finish(int) exit
        // records one final event.
        if (tracker != null) {
            tracker.addParam("result", String.valueOf(result));
            tracker.send(this);
        }

        Intent data = new Intent();
        data.putExtra("result", result);

        // Always RESULT_OK, even for errors; the outcome is the "result" extra.
        setResult(Activity.RESULT_OK, data);
        // In multi mode requestCode is added to the same Intent. It is null unless generateState
        // ran.
        if (isMulti) {
            data.putExtra("requestCode", requestCode);
        }

        finish();
        Logger.exit(TAG, "finish", this);
    }

    /**
     * Sends the ID induction choice to the ID App, falling back to the in-app browser on failure.
     */
    private void runSetHasIdInduction(int option) {

        Logger.enter(TAG, "Runnable.run", this);

        // Runs on the executor. setHasIdInduction returns 0 or -1: -1 falls back to the browser,
        // while 0 waits for the callback.
        if (setHasIdInduction(option, mSessionParam, mOidcCallbacks) != 0) {
            startAuthenticationInAppBrowser();
        }

        Logger.exit(TAG, "Runnable.run", this);
    }

    /**
     * Executor task queued by prepareUpdateExecutionIdInduction. A refused or failed request falls
     * back to the browser; otherwise onCompleteUpdateExecutionIdInductionOIDC continues the flow.
     */
    private void runUpdateExecutionIdInduction() {

        Logger.enter(TAG, "Runnable.run", this);

        if (updateExecutionIdInduction(mSessionParam, mOidcCallbacks) != 0) {
            startAuthenticationInAppBrowser();
        }

        Logger.exit(TAG, "Runnable.run", this);
    }

    /**
     * Display Dialog
     *
     * @param isShowCheckBox managing display of DialogFactory
     */
    private void showDialog(boolean isShowCheckBox) {

        Logger.enter(TAG, "Runnable.run", this);

        try {
            // Nothing is created only when a dialog is already showing and the activity is
            // finishing. In every other case a new dialog replaces the field.
            if (dialog != null && dialog.isShowing() && isFinishing()) {
                //do nothing
            } else {
                // The checkbox dialog starts with the saved mDoNotAskAgain, so a recreated dialog
                // keeps the tick, and its buttons call prepareSetHasIdInduction. The simple dialog
                // offers either starting the ID App or the browser.
                if (isShowCheckBox) {
                    dialog = DialogFactory.createCheckboxDialog(this, DialogMessages.title,
                            DialogMessages.message, DialogMessages.positiveButton,
                            DialogMessages.negativeButton, DialogMessages.checkBoxText,
                            mDoNotAskAgain, this::onConfirmClick, this::onDeclineClick,
                            this::onCheckedChanged);
                } else {
                    dialog = DialogFactory.createSimpleDialog(this, DialogMessages.title, DialogMessages.message,
                            DialogMessages.positiveButton, DialogMessages.negativeButton,
                            this::onSettingsConfirmClick, this::onSettingsCancelClick);
                }
                dialog.show();
                // Set after show, so onResume and induceIdSettings know a dialog is up. Every
                // button handler clears it.
                mDisplayingIdInduction = true;

                Logger.exit(TAG, "Runnable.run", this);
            }
        } catch (Exception e) {
            // If the dialog cannot be built or shown, the flow continues in the browser.
            if (tracker != null) {
                tracker.setException(e);
                tracker.setMethodName(ErrorUtils.getCurrentMethodName());
            }
            startAuthenticationInAppBrowser();
        }
    }

    /**
     * Method that start actions on click of Confirm Button on DialogFactory for ID induction
     */
    private void onConfirmClick(DialogInterface dialog, int which) {
        Logger.enterWithArgs(TAG, "OnClickListener.onClick", this, dialog, which);

        // For example, confirming with the box ticked calls prepareSetHasIdInduction(true, 1). A
        // matching reply then starts the ID App through prepareIdApp.
        mDisplayingIdInduction = false;
        prepareSetHasIdInduction(true, mDoNotAskAgain ? 1 : 0);

        Logger.exit(TAG, "OnClickListener.onClick", this);
    }

    /**
     * Method that start actions on click of cancel Button on DialogFactory for ID induction
     */
    private void onDeclineClick(DialogInterface dialog, int which) {
        Logger.enterWithArgs(TAG, "OnClickListener.onClick", this, dialog, which);

        // A decline is still reported to the ID App, with selected false, so the reply leads to
        // the browser.
        mDisplayingIdInduction = false;
        prepareSetHasIdInduction(false, mDoNotAskAgain ? 1 : 0);

        Logger.exit(TAG, "OnClickListener.onClick", this);
    }

    /**
     * Update boolean flag for ID induction check box
     *
     * @param buttonView CompoundButton
     * @param isChecked  check box value
     */
    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only stored here. It is read when a button is pressed and saved across recreation.
        mDoNotAskAgain = isChecked;
    }

    /**
     * Method that start actions on Confirm Button on DialogFactory for ID induction setting
     */
    private void onSettingsConfirmClick(DialogInterface dialog, int which) {
        Logger.enterWithArgs(TAG, "OnClickListener.onClick", this, dialog, which);

        mDisplayingIdInduction = false;
        // Skips the induction call and goes straight to the ID App status check and launch.
        prepareIdApp();

        Logger.exit(TAG, "OnClickListener.onClick", this);
    }

    /**
     * Method that start actions on cancel Button on DialogFactory for ID induction setting
     */
    private void onSettingsCancelClick(DialogInterface dialog, int which) {
        Logger.enterWithArgs(TAG, "OnClickListener.onClick", this, dialog, which);

        mDisplayingIdInduction = false;
        // Cancel goes straight to the browser, without contacting the ID App.
        startAuthenticationInAppBrowser();

        Logger.exit(TAG, "OnClickListener.onClick", this);
    }


    /**
     * Back is swallowed, so the flow ends only through finish(int) with a result.
     */
    @Override
    public void onBackPressed() {
        // no-op
    }
}
