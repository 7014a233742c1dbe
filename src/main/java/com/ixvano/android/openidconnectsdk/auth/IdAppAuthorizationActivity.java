/*
 * Runs an OpenID Connect authorization through a separate ID app. onCreate validates the launching
 * intent's extras, stores an AuthConfiguration in AuthSession and builds an AuthRequest. The first
 * onResume checks the ID app's install state and hands runAuthFlow to a single-thread executor.
 * That worker binds to the ID app's service and waits on serviceLatch for the connection. It then
 * waits on resultLatch for the binder callback that writes the shared resultCode, then checks or
 * registers the service and launches the ID app's auth screen for result. onActivityResult parses
 * the returned URI and records success or error in AuthSession, and finishAuth returns one integer
 * code to the caller.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import idapp.IdAppCustomService;
import idapp.IdAppService;
import idapp.ServiceCallback;
import logging.Logger;

public class IdAppAuthorizationActivity extends Activity {
	private static final String TAG = AuthorizationActivity.class.getSimpleName();

    /**
     * Built in onCreate from intent extras or restored from the saved JSON. startIdApp sends it as
     * REQUEST_URI, and handleAuthResponse compares its state with the response's.
     */
    private AuthRequest authRequest;
    private IdAppService idAppService;
    private IdAppCustomService customService;

    private ExecutorService executor;
    /**
     * Counted down by either connection callback, connected or disconnected, so the worker blocked
     * in checkService or registerService wakes in both cases.
     */
    private CountDownLatch serviceLatch;
    /**
     * Created just before each remote call and counted down by the matching service callback or by
     * a disconnect.
     */
    private CountDownLatch resultLatch;
    /**
     * Written by serviceCallback before it releases resultLatch and read by the worker after await
     * returns. It is reset to -1 at the start of each service call, so a disconnect without a
     * callback yields -1.
     */
    int resultCode;
    private boolean authStarted = false;
    /**
     * Set on the main thread before the worker starts and cleared on the worker thread, then read
     * by onSaveInstanceState on the main thread, hence volatile.
     */
    private volatile boolean authFlowRunning = false;
    /**
     * API_END event created on a fresh launch or restored from the bundle. Error paths attach the
     * exception and method name, and finishAuth adds the result and sends it.
     */
    private AnalyticsEvent eventLogger = null;

    /**
     * Shared by checkService and registerService; only the check and register completions act, and
     * the other completions are ignored.
     */
    private final ServiceCallback.Stub serviceCallback = new ServiceCallback.Stub() {

        @Override
        public void onCompleteDataRequest(int arg0, int arg1, String arg2, String arg3,
                String arg4) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteTextRequest(int arg0, int arg1, String arg2, String arg3,
                String arg4) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteFlagRequest(int arg0, int arg1, String arg2, boolean arg3,
                boolean arg4, boolean arg5) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteRegistService(int requestCode, int result) throws RemoteException {
            Logger.d("onCompleteRegistService:"+result);

            // The result is stored before the countdown so the worker reads it once its await
            // returns.
            resultCode = result;
            resultLatch.countDown();
        }

        @Override
        public void onCompleteInfoRequest(int arg0, int arg1, String arg2, String arg3, String arg4) throws RemoteException {
            // nop
        }

        @Override
        public void onCompleteCheckService(int requestCode, int result, String serviceKey, String tag) throws RemoteException {
            Logger.d("onCompleteCheckService:"+result);

            resultCode = result;
            resultLatch.countDown();
        }
    };
    
    /**
     * Binding to the ID app's plain service interface, used only by checkService.
     */
    private ServiceConnection idAppConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("mIdAppServiceConnection.onServiceConnected");

            idAppService = IdAppService.Stub.asInterface(service);

            // Releases the worker waiting in checkService. This callback arrives on the main
            // thread, which is why the waiting must happen on the executor thread and not on the
            // main thread.
            serviceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("mIdAppServiceConnection.onServiceDisconnected");

            idAppService = null;

            serviceLatch.countDown();
            // A service gone before its callback leaves the waiting call with -1.
            if (resultLatch != null) {
                resultLatch.countDown();
            }
        }
    };

    /**
     * Same pattern as idAppConnection but for the custom binding, filling customService; used only
     * by registerService.
     */
    private ServiceConnection customConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("mIdAppServiceCustomConnection.onServiceConnected");

            customService = IdAppCustomService.Stub.asInterface(service);

            serviceLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("mIdAppServiceCustomConnection.onServiceDisconnected");

            customService = null;

            serviceLatch.countDown();
            if (resultLatch != null) {
                resultLatch.countDown();
            }
        }
    };

    /**
     * Binds through the application context and returns true only when bindService accepts the
     * request. A refusal or SecurityException returns false, the latter recorded on eventLogger,
     * and checkService then answers -1 without waiting.
     */
    private boolean bindIdAppService() {
        Logger.d("bindIdAppService");

        Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");

        try {
            if (getApplicationContext().bindService(intent, idAppConnection, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            Logger.d("Failed to bindIdAppService");
        } catch (SecurityException e) {
            Logger.e(e,"Failed to bindIdAppService");
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }
        return false;
    }

    private boolean bindIdAppServiceCustom() {
        Logger.d("bindIdAppServiceCustom");

        Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        // The action makes this Intent differ from the one in bindIdAppService, so the same
        // component receives it as a separate binding.
        intent.setAction("DimServiceAppServiceCustom");

        try {
            if (getApplicationContext().bindService(intent, customConnection, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            Logger.d("Failed to bindIdAppServiceCustom");
        } catch (SecurityException e) {
            Logger.e(e, "Failed to bindIdAppServiceCustom");
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }
        return false;
    }

    /**
     * Unbinds only while a connected interface is held; after a disconnect or a failed bind
     * idAppService is null and nothing is unbound.
     */
    private void unbindIdAppService() {
        Logger.d("unbindIdAppService");

        if (idAppService != null) {
            getApplicationContext().unbindService(idAppConnection);
            idAppService = null;
        }
    }

    private void unbindIdAppServiceCustom() {
        Logger.d("unbindIdAppServiceCustom");

        if (customService != null) {
            getApplicationContext().unbindService(customConnection);
            customService = null;
        }
    }

    /**
     * Blocks until the ID app answers, so it is called only from the executor thread. It binds,
     * waits for the connection, asks the service to check the saved identifier and waits for
     * onCompleteCheckService. It returns the callback's result, or -1 when binding fails, the call
     * is refused or a disconnect comes before the callback. The finally block unbinds on every
     * path, including interruption from onDestroy.
     */
    private synchronized int checkService() {
        resultCode = -1;
        try {
            // IDアプリサービスを実行する。
            serviceLatch = new CountDownLatch(1);

            if (!bindIdAppService()) {
                return -1;
            }

            serviceLatch.await();

            // Created before the remote call, not after, so a callback that fires before await is
            // reached still counts down a latch the worker will see.
            resultLatch = new CountDownLatch(1);

            final String serviceKey = AuthSession.getInstance(this).getSavedIdentifier();

            int result = idAppService.checkService(0, serviceKey, serviceCallback);

            // A nonzero return means the request was not accepted and no callback is awaited; a
            // return of 2, for example, makes this method give -1.
            if (result != 0) {
                return -1;
            }

            resultLatch.await();
        } catch (InterruptedException e) {
            Logger.e(e, "Failed to complete checkService");
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } catch (RemoteException e) {
            Logger.e(e, "Failed to complete checkService");
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } finally {
            unbindIdAppService();
        }

        return resultCode;
    }

    /**
     * Mirrors checkService over the custom binding. It registers the saved identifier with the ID
     * app and returns the result of onCompleteRegistService, or -1 on a failed bind, a refused
     * call or a disconnect before the callback.
     */
    private synchronized int registerService() {
        resultCode = -1;
        try {
            // IDアプリサービスを実行する。
            serviceLatch = new CountDownLatch(1);

            if (!bindIdAppServiceCustom()) {
                return -1;
            }

            serviceLatch.await();

            resultLatch = new CountDownLatch(1);

            final String serviceKey = AuthSession.getInstance(this).getSavedIdentifier();

            final String className = DocomoIdEventReceiver.class.getName();

            // One receiver class name fills all four name arguments of the registration call.
            int result = customService.registerService(0, serviceKey, className, className, className, className, serviceCallback);

            if (result != 0) {
                return -1;
            }

            resultLatch.await();
        } catch (InterruptedException e) {
            Logger.e(e, "Failed to complete registerService");
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } catch (RemoteException e) {
            Logger.e(e, "Failed to complete registerService");
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        } finally {
            unbindIdAppServiceCustom();
        }

        return resultCode;
    }

    /**
     * Launches the ID app's auth activity with the auth type, the request URI and the service key
     * as extras, and logs a CONNECTION_START event with the intent. Request code 1 ties the answer
     * to onActivityResult. Any exception returns false, which runAuthFlow turns into -999.
     */
    private boolean startIdApp() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.activity.OIDCAuthActivity");
            intent.setAction(Intent.ACTION_VIEW);

            intent.putExtra("AUTH_TYPE", authRequest.configuration.authType);
            intent.putExtra("REQUEST_URI", this.authRequest.toUri().toString());
            intent.putExtra("SERVICE_KEY", this.authRequest.configuration.serviceKey);

            AnalyticsEvent connectionStartEvent = AnalyticsEvent.startEvent(AnalyticsEvent.EventType.CONNECTION_START);
            connectionStartEvent.recordServiceIntent(intent);
            connectionStartEvent.send(this);

            startActivityForResult(intent, 1);
            return true;
        } catch (Exception e) {
            Logger.e(e, "Failed to startIdApp");
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
            }
        }
        return false;
    }

    /**
     * Left empty so back presses cannot end the activity before a result is set.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        ErrorUtils.registerBackDisableCallback(this);
        // A fresh executor per instance; onDestroy shuts it down.
        executor = Executors.newSingleThreadExecutor();

        // A null bundle means a fresh launch; otherwise the activity is being recreated and
        // restores its request.
        if (savedInstanceBundle == null) {
            eventLogger = AnalyticsEvent.startEvent(AnalyticsEvent.EventType.API_END);
            final Intent intent = getIntent();
            final int authType = intent.getIntExtra("authType", -1);
            AnalyticsEvent startEvent = AnalyticsEvent.startEvent(AnalyticsEvent.EventType.API_START);
            startEvent.recordAuthIntent(this.getIntent(),authType);
            startEvent.send(this);

            String issuer = intent.getStringExtra("issuer");
            String clientId = intent.getStringExtra("clientId");
            String redirectUri = intent.getStringExtra("redirectUri");
            String scope = intent.getStringExtra("scope");

            String authorizationEndpointUri = intent.getStringExtra("authorizationEndpointUri");
            String tokenEndpointUri = intent.getStringExtra("tokenEndpointUri");
            String userInfoEndpointUri = intent.getStringExtra("userInfoEndpointUri");

            String serviceKey = intent.getStringExtra("serviceKey");
            String prompt = intent.getStringExtra("prompt");
            String authif = intent.getStringExtra("authif");
            String idauth = intent.getStringExtra("idauth");

            String authsp = intent.getStringExtra("authsp");
            String authiden = intent.getStringExtra("authiden");
            String uiLocales = intent.getStringExtra("uiLocales");

            // authType must be 0 or 1 and every required extra non-empty; prompt, authif, idauth,
            // authsp, authiden and uiLocales are optional. Finishing here inside onCreate means
            // onResume never runs, so no flow starts.
            if ((authType != 0 && authType != 1) || TextUtils.isEmpty(issuer) || TextUtils.isEmpty(clientId)
                    || TextUtils.isEmpty(redirectUri) || TextUtils.isEmpty(scope)
                    || TextUtils.isEmpty(authorizationEndpointUri) || TextUtils.isEmpty(tokenEndpointUri) || TextUtils.isEmpty(userInfoEndpointUri) ||TextUtils.isEmpty(serviceKey)) {
                finishAuth(-1);
            } else if (!issuer.startsWith("https")
                    || !authorizationEndpointUri.startsWith("https")
                    || !tokenEndpointUri.startsWith("https")
                    || !userInfoEndpointUri.startsWith("https")) {
                // Reached when any of the four URIs fails the plain prefix test; an issuer
                // starting with "http:" gives -1014.
                finishAuth(-1014);
            } else {
                try {
                    AuthConfiguration authConfig = new AuthConfiguration(Uri.parse(authorizationEndpointUri),
                            Uri.parse(tokenEndpointUri),
                            Uri.parse(userInfoEndpointUri),
                            issuer,
                            "",
                            authType,
                            serviceKey);

                    AuthSession authSession = AuthSession.getInstance(this);
                    authSession.storeAuthInfo(authConfig);

                    // Asks for the authorization code response type with the given client ID,
                    // redirect URI and scope.
                    AuthRequest.Builder builder = new AuthRequest.Builder(authConfig, clientId,
                            "code", Uri.parse(redirectUri)).setScope(scope);

                    if (!TextUtils.isEmpty(prompt)) {
                        builder.setPrompt(prompt);
                    }

                    // Only non-empty optional extras become parameters, and uiLocales is sent
                    // under the key "ui_locales".
                    Map<String, String> additionalParams = new HashMap<>();

                    if (!TextUtils.isEmpty(authif)) {
                        additionalParams.put("authif", authif);
                    }

                    if (!TextUtils.isEmpty(idauth)) {
                        additionalParams.put("idauth", idauth);
                    }

                    if (!TextUtils.isEmpty(authsp)) {
                        additionalParams.put("authsp", authsp);
                    }

                    if (!TextUtils.isEmpty(authiden)) {
                        additionalParams.put("authiden", authiden);
                    }

                    if (!TextUtils.isEmpty(uiLocales)) {
                        additionalParams.put("ui_locales", uiLocales);
                    }

                    if (additionalParams.size() > 0) {
                        builder.setAdditionalParameters(additionalParams);
                    }
                    authRequest = builder.build();
                } catch (NullPointerException | IllegalArgumentException e) {
                    Logger.e(e, "Failed to complete auth request");
                    if (eventLogger != null) {
                        eventLogger.setException(e);
                        eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
                    }
                    finishAuth(-1);
                }
            }
        } else {
            // On recreation the analytics event and authStarted come from the bundle written by
            // onSaveInstanceState.
            eventLogger = AnalyticsEvent.fromBundle(savedInstanceBundle);
            authStarted = savedInstanceBundle.getBoolean("authStarted", false);

            final String authRequestJson = savedInstanceBundle.getString("authRequest", null);
            try {
                authRequest = AuthRequest.fromJson(authRequestJson);
                // Success returns here. Only a missing or unreadable request reaches the -999
                // finish below, after -908 is recorded as the request code.
                return;
            } catch (JSONException | NullPointerException e) {
                Logger.e(e, "Failed to deserialize auth request");
                AuthSession.getInstance(this).setRequestCode(-908);
                if (eventLogger != null) {
                    eventLogger.setException(e);
                    eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
                }
            }
            finishAuth(-999);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a worker blocked on a latch; its InterruptedException is caught
        // and its finally block unbinds the service.
        executor.shutdownNow();
        ErrorUtils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the one used by startIdApp, is handled.
        if (requestCode == 1) {
            Uri uri = null;
            int errorCode;
            // Any other result code leaves uri null, which handleAuthResponse maps to -1011.
            if (resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }

            errorCode = handleAuthResponse(uri);

            finishAuth(errorCode);
        }
    }

    /**
     * Turns the ID app's redirect URI into a result code and stores either the response or an
     * AuthError in AuthSession. A null URI gives -1011, an "error" parameter gives that error's
     * code, and an "id_error" parameter gives its integer value. A response that fails to parse
     * gives -999, and a parsed response gives 0 only when its state matches the request's.
     */
    private int handleAuthResponse(Uri uri) {
        if (uri == null) {
            final AuthError error = AuthError.Known.MISSING_URI;
            AuthSession.getInstance(this).updateAuthInfo(null, error);
            return -1011;
        }

        // Logged only for a non-null URI, recording the query parameters named in the error keys.
        final AnalyticsEvent connectionEndEvent = AnalyticsEvent.startEvent(AnalyticsEvent.EventType.CONNECTION_END);
        connectionEndEvent.recordQueryParams(uri, AnalyticsEvent.ErrorKeys.errorKeys);
        connectionEndEvent.send(this);

        // "error" is checked first, so a URI carrying both "error" and "id_error" takes this
        // branch.
        if (uri.getQueryParameterNames().contains("error")) {
            final AuthError authError = AuthError.fromUri(uri);
            AuthSession.getInstance(this).updateAuthInfo(null, authError);
            return authError.errorCode;
        }
        else if (uri.getQueryParameterNames().contains("id_error")) {
            final AuthError error = AuthError.Known.INVALID_RESPONSE;
            AuthSession.getInstance(this).updateAuthInfo(null, error);
            final String errorCodeStr = uri.getQueryParameter("id_error");
            // Stays -999 when the value is not an integer, such as "abc" or an empty value, since
            // Integer.parseInt throws NumberFormatException for both; -911 is then recorded as the
            // request code.
            int errorCode = -999;
            try {
                errorCode = Integer.parseInt(errorCodeStr);
            } catch (NumberFormatException e) {
                AuthSession.getInstance(this).setRequestCode(-911);
                if (eventLogger != null) {
                    eventLogger.setException(e);
                    eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
                }
            }
            return errorCode;
        }
        else {
            AuthRequestParams response;
            try {
                // A response the builder cannot read records -919 as the request code and returns
                // -999.
                response = new AuthRequestParams.Builder(authRequest)
                        .fromUri(uri)
                        .build();
            } catch (RuntimeException e) {
                Logger.e(e,"Failed to extract auth response");
                final AuthError error = AuthError.Known.INVALID_RESPONSE;
                AuthSession.getInstance(this).updateAuthInfo(null, error);
                AuthSession.getInstance(this).setRequestCode(-919);
                if (eventLogger != null) {
                    eventLogger.setException(e);
                    eventLogger.setMethodName(ErrorUtils.getCurrentMethodName());
                }
                return -999;
            }

            String responseState = response.state;
            String requestState = authRequest.state;

            // Both states null count as a match; otherwise the request's state must equal the
            // response's. A request state "a" with a response state of null or "b" is a mismatch.
            if (requestState == null && responseState == null
                    || (requestState != null && requestState.equals(responseState))) {
                AuthSession.getInstance(this).updateAuthInfo(response, null);
                return 0;
            } else {
                final AuthError error = AuthError.Known.STATE_MISMATCH;
                AuthSession.getInstance(this).updateAuthInfo(null, error);
                return error.errorCode;
            }
        }
    }

    /**
     * Always sets RESULT_OK and carries the outcome in the "result" extra, with 0 on the success
     * path. The analytics event is sent with the same code before finishing. It is called both
     * from the main thread and from the executor thread.
     */
    private void finishAuth(int resultCode) {
        Logger.d("auth finished:"+resultCode);

        Intent intent = new Intent();
        intent.putExtra("result", resultCode);
        setResult(Activity.RESULT_OK, intent);
        if (eventLogger != null) {
            eventLogger.addParam("result", String.valueOf(resultCode));
            eventLogger.send(this);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // authStarted is saved and restored once the ID app has been started, so recreating the
        // activity then does not start a second flow.
        if (!authStarted) {
            // Set before the flow starts, so later resumes of this instance, such as the return
            // from the ID app, do not run it again.
            authStarted = true;
            startAuthFlow();
        }
    }

    
    /**
     * Ends at once with -4000 when the ID app is not installed or -4001 when it needs an update.
     * Otherwise it runs runAuthFlow on the executor, since its service calls block.
     */
    private void startAuthFlow() {
        IdAppInstallChecker.InstallState installState =
                IdAppInstallChecker.getLegacyInstallState(this);

        if (installState == IdAppInstallChecker.InstallState.NOT_INSTALLED) {
            finishAuth(-4000);
        } else if (installState == IdAppInstallChecker.InstallState.NEEDUPDATE) {
            finishAuth(-4001);
        } else {
            // Set before the task is queued, so an onSaveInstanceState in between already sees the
            // flow as running.
            authFlowRunning = true;
            executor.execute(() -> {
                runAuthFlow();
                // Cleared after runAuthFlow returns, whether it finished the activity or handed
                // over to the ID app.
                authFlowRunning = false;
            });
        }
    }

    /**
     * Maps service codes to the result. A check result of 1 or -12 launches the ID app, and -10
     * triggers registration. After registration, 0 or 2 launches the app, while -8, -3 and -2 give
     * -4004, -4005 and -4006. A check result of -7 gives -4002, and any other remaining code gives
     * -4003. For example, check -10 followed by register -3 finishes with -4005.
     */
    private void runAuthFlow() {
        int resultCode = checkService();

        if (resultCode == 1
                || resultCode == -12) {
            if (startIdApp()) {
                return;
            }

            // A failed launch records -920 here, or -921 after registration, and finishes with
            // -999.
            AuthSession.getInstance(this).setRequestCode(-920);
            finishAuth(-999);

        } else if (resultCode == -10) {
            resultCode = registerService();

            if (resultCode == 0
                    || resultCode == 2) {
                if (startIdApp()) {
                    return;
                }

                AuthSession.getInstance(this).setRequestCode(-921);
                finishAuth(-999);

            } else if (resultCode == -8) {
                finishAuth(-4004);
            } else if (resultCode == -3) {
                finishAuth(-4005);
            } else if (resultCode == -2) {
                finishAuth(-4006);
            } else {
                finishAuth(-4003);
            }
        } else if (resultCode == -7) {
            finishAuth(-4002);
        } else {
            finishAuth(-4003);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A flow whose worker is still running is shut down in onDestroy, so it counts as started
        // only once the worker has handed over to the ID app.
        outState.putBoolean("authStarted", authStarted && !authFlowRunning);
        // Serialized so the recreation path in onCreate can rebuild the request and match the
        // state of the eventual response.
        outState.putString("authRequest", authRequest.toJsonString());
        if (eventLogger != null) {
            eventLogger.saveToBundle(outState);
        }
    }
}
