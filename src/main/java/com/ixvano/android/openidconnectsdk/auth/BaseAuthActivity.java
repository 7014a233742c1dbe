package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import idapp.AppService;
import idapp.IdAppCallbacks;
import idapp.IdAppCustomService;
import idapp.IdAppService;
import logging.Logger;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for API activities of the SDK.
 */
public abstract class BaseAuthActivity extends Activity {

    /**
     * Enum for check the existence of d Account id
     */
    public enum CheckResult {
        /**
         * Not checked.
         */
        NO_CHECK(-1),
        /**
         * Mistake in D ACCOUNT  ID
         */
        CHECK_NG(0),
        /**
         * D Account  ID at there
         */
        CHECK_OK(1);
        /**
         * Numeric value written into the result extras; NO_CHECK (-1) is what an error result
         * carries.
         */
        private final int code;

        CheckResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Service key passed in the SERVICE_KEY extra.
     */
    protected String serviceKey;

    /**
     * String value that uniquely identifies the authentication session.
     */
    protected String sessionParam;

    /**
     * Extra request parameter available to subclasses.
     */
    protected String authParam;

    /**
     * Connection standby latch for binding.
     */
    private CountDownLatch connectLatch;

    /**
     * Result standby latch from DocomoID application.
     */
    protected CountDownLatch resultLatch;

    /**
     * Result code from the DocomoID application.
     */
    protected int resultCode;

    /**
     * Thread for executing in background.
     */
    private ExecutorService executor;

    /**
     * Binder for AppService.
     */
    protected AppService appService;

    /**
     * Binder for IdAppService.
     */
    private IdAppService idAppService;

    /**
     * Binder for IdAppCustomService.
     */
    private IdAppCustomService idAppCustomService;

    /**
     * Whether the auth flow has already been started.
     */
    private boolean authStarted = false;

    /**
     * Executes API call.
     *
     * @return api call response code
     * @throws RemoteException if failed to call api
     */
    protected abstract int callService() throws RemoteException;

    /**
     * Connection to the app OIDC service.
     */
    private ServiceConnection appServiceConnection = new ServiceConnection() {
        // Runs on the main thread; counting down releases the worker blocked in bindAndCall.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("mIdAppServiceConnection.onServiceConnected");
            BaseAuthActivity.this.appService = AppService.Stub.asInterface(service);
            connectLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also counts down so a worker still waiting on the latch is released and not left
            // blocked.
            Logger.debug("mIdAppServiceConnection.onServiceDisconnected");
            BaseAuthActivity.this.appService = null;
            connectLatch.countDown();
        }

    };

    /**
     * Connection to the ID app service.
     */
    private ServiceConnection idAppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("mIdAppServiceConnection.onServiceConnected");
            idAppService = IdAppService.Stub.asInterface(service);
            connectLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("mIdAppServiceConnection.onServiceDisconnected");
            idAppService = null;
            connectLatch.countDown();
            // A service gone before its callback leaves the waiting call with -1.
            if (resultLatch != null) {
                resultLatch.countDown();
            }
        }
    };

    /**
     * Connection to the custom ID app service.
     */
    private ServiceConnection idAppCustomServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceConnected");
            idAppCustomService = IdAppCustomService.Stub.asInterface(service);
            connectLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceDisconnected");
            idAppCustomService = null;
            connectLatch.countDown();
            if (resultLatch != null) {
                resultLatch.countDown();
            }
        }

    };

    /**
     * Bind the appService.
     *
     * @return true if bind success.
     */
    private boolean bindAppServiceApp() {
        Logger.debug("bindAppServiceApp");
        Intent intent = new Intent();

        // Same component as the other two binds; only the action differs between the three
        // intents.
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        intent.setAction("DimServiceAppOIDCService");

        boolean bindResult = false;

        try {
            // When bindService returns false no connection callback will come, so the caller must
            // not await the latch.
            if (getApplicationContext().bindService(intent, appServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                bindResult = true;
            } else {
                Logger.debug("Failed to bindAppServiceApp");
            }
        } catch (SecurityException se) {
            Logger.error(se, "Failed to bindAppServiceApp");
        }
        return bindResult;
    }

    /**
     * Bind the idAppService.
     *
     * @return true if bind success.
     */
    private boolean bindIdAppService() {
        Logger.debug("bindIdAppService");
        Intent intent = new Intent();

        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");

        boolean bindResult = false;

        try {
            if (getApplicationContext().bindService(intent, idAppServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                bindResult = true;
            } else {
                Logger.debug("Failed to bindIdAppService");
            }
        } catch (SecurityException se) {
            Logger.error(se, "Failed to bindIdAppService");
        }
        return bindResult;
    }

    /**
     * Bind the idAppCustomService.
     *
     * @return true if bind success.
     */
    private boolean bindIdAppServiceCustom() {
        Logger.debug("bindIdAppServiceCustom");
        Intent intent = new Intent();

        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        intent.setAction("DimServiceAppServiceCustom");

        boolean bindResult = false;

        try {
            if (getApplicationContext().bindService(intent, idAppCustomServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                bindResult = true;
            } else {
                Logger.debug("Failed to bindIdAppServiceCustom");
            }
        } catch (SecurityException se) {
            Logger.error(se, "Failed to bindIdAppServiceCustom");
        }
        return bindResult;
    }

    /**
     * Binds to the d account app and check for the existence of a client.
     *
     * @return Result code
     */
    private synchronized int checkService() {

        // Runs on the executor thread only. Awaiting these latches on the main thread would block
        // forever, because connection callbacks are delivered there.
        Logger.debug("checkService");
        // Reset first, so an interrupt or RemoteException returns -1, which checkAndFinish maps to
        // -4003.
        resultCode = -1;

        try {
            // A new latch for each bind; the connection callbacks count down whichever latch this
            // field holds at that moment.
            connectLatch = new CountDownLatch(1);

            if (!bindIdAppService()) {
                return -1;
            }

            connectLatch.await();

            // Must exist before the remote call, because the callback may count it down before the
            // call returns.
            resultLatch = new CountDownLatch(1);

            int callResult = idAppService.checkIdAppService(0, this.serviceKey, resultCallback);
            // A non-zero return means no callback will arrive, so do not await the result.
            if (callResult != 0) {
                return -1;
            }

            resultLatch.await();
        } catch (InterruptedException e) {
            Logger.error(e, "Failed to complete checkService");
        } catch (RemoteException re) {
            Logger.error(re, "Failed to complete checkService");
        } finally {
            // Runs on every exit path, including the early returns, so the binding never outlives
            // the check.
            unbindIdAppService();
        }

        return resultCode;
    }

    /**
     * Check if api can be executed or not and execute it.
     * Check and registration results are mapped to the error codes passed to {@link #finishWithError(int)}.
     */
    private void checkAndFinish() {

        int result;
        AuthSession authSession;

        // Codes from checkService: -10 means the service is not registered yet, 1 means it can be
        // used, -7 and -12 are passed on as errors, and -1 or anything else becomes -4003.
        result = checkService();

        switch (result) {
            case -10: {
                result = registerService();

                // Registration results 0 and 2 both allow the API call to go ahead.
                if (result == 0 || result == 2) {
                    // On success the method returns without finishing; the activity is not
                    // finished here.
                    if (bindAndCall() == 0) {
                        return;
                    }
                    // The request code tells an API failure after registration (-915) apart from
                    // one after a passed check (-914).
                    authSession = AuthSession.getInstance(this);
                    authSession.setRequestCode(-915);
                    finishWithError(-999);

                } else if (result == -8) {
                    finishWithError(-6004);
                } else if (result == -3) {
                    finishWithError(-4005);
                } else if (result == -2) {
                    finishWithError(-4006);
                } else {
                    finishWithError(-4003);
                }
                break;
            }

            case 1: {
                if ((result = bindAndCall()) == 0) {
                    break;
                }
                authSession = AuthSession.getInstance(this);
                authSession.setRequestCode(-914);
                finishWithError(-999);
                break;
            }
            case -7: {
                finishWithError(-4002);
                break;
            }
            case -12: {
                // Forwarded unchanged to mapErrorCode.
                finishWithError(-12);
                break;
            }
            default: {
                finishWithError(-4003);
                break;
            }
        }
    }

    /**
     * Receives service check and registration results from the DocomoID application.
     */
    private final IdAppCallbacks.ServiceCallback resultCallback = new IdAppCallbacks.ServiceCallback() {

        @Override
        public void onCompleteRequest(int requestCode, int result, String arg1, String arg2,
                                      String arg3) {
        }

        @Override
        public void onCompleteStatus(int requestCode, int result, String arg1, boolean arg2,
                                     boolean arg3, boolean arg4) {
        }

        @Override
        public void onCompleteCheckService(int requestCode, int result, String arg1, String arg2) {
            Logger.debug("onCompleteCheckService:" + result);
            // Written on the binder thread and read after resultLatch.await, which makes the write
            // visible to the waiting worker.
            BaseAuthActivity.this.resultCode = result;
            resultLatch.countDown();
        }

        @Override
        public void onCompleteQuery(int requestCode, int result, String arg1, String arg2,
                                    String arg3) {
        }

        @Override
        public void onCompleteRegistService(int requestCode, int result) {
            Logger.debug("onCompleteRegistService:" + result);
            BaseAuthActivity.this.resultCode = result;
            resultLatch.countDown();
        }

        @Override
        public void onCompleteUpdate(int requestCode, int result, String arg1, String arg2,
                                     String arg3) {
        }

    };

    /**
     * Starts the authentication flow. If the ID app is not installed or needs an update, finishes with an error;
     * otherwise runs the check in the background.
     */
    private void startAuthFlow() {

        // Runs on the main thread; an app that is missing or too old ends the activity before any
        // bind is tried.
        final IdAppInstallChecker.InstallState state = IdAppInstallChecker.getInstallStateCheck66(this);

        if (state == IdAppInstallChecker.InstallState.NOT_INSTALLED) {
            finishWithError(-6000);
            return;
        } else if (state == IdAppInstallChecker.InstallState.NEEDUPDATE) {
            finishWithError(-4001);
            return;
        }
        // The check blocks on latches, so it runs on the single worker thread.
        executor.execute(this::checkAndFinish);
    }

    /**
     * Service registration to the d account app.
     *
     * @return result code
     */
    private synchronized int registerService() {

        Logger.debug("registerService");
        // Reset so an interrupted or failed call returns -1.
        resultCode = -1;

        try {
            connectLatch = new CountDownLatch(1);

            if (!bindIdAppServiceCustom()) {
                return -1;
            }

            connectLatch.await();

            resultLatch = new CountDownLatch(1);

            // The same class name is passed for all four name arguments of registerCustomService.
            String receiverName = DocomoIdEventReceiver.class.getName();

            int callResult = idAppCustomService.registerCustomService(0, this.serviceKey, receiverName, receiverName, receiverName, receiverName, this.resultCallback);
            if (callResult != 0) {
                return -1;
            }

            resultLatch.await();
        } catch (InterruptedException e) {
            Logger.error(e, "Failed to complete registerService");
        } catch (RemoteException re) {
            Logger.error(re, "Failed to complete registerService");
        } finally {
            unbindIdAppCustomService();
        }
        return resultCode;
    }

    /**
     * Set the result of error to the intent.
     *
     * @param intent intent for setting API execution result
     */
    private void setErrorResultData(Intent intent) {
        String resultDataKey;
        // Each API activity has its own result key; on error it carries an empty token or NO_CHECK
        // (-1).
        if (this instanceof OIDCGetAuthTokenActivity) {
            resultDataKey = "auth_token_key";
            intent.putExtra(resultDataKey, "");
        } else if (this instanceof OIDCGetOneTimeTokenActivity) {
            resultDataKey = "one_time_token_key";
            intent.putExtra(resultDataKey, "");
        } else if (this instanceof OIDCCheckDAccountIDActivity) {
            int result = CheckResult.NO_CHECK.getCode();
            resultDataKey = "d_account_id_check_result";
            intent.putExtra(resultDataKey, result);
        } else if (this instanceof OIDCCheckOpenIDActivity) {
            int result = CheckResult.NO_CHECK.getCode();
            resultDataKey = "open_id_check_result";
            intent.putExtra(resultDataKey, result);
        } else {
            Logger.debug("Failed to setErrorResultData");
        }
    }

    /**
     * Bind api class and call it.
     *
     * @return Return code: 0-Success, -1-fail
     */
    private synchronized int bindAndCall() {

        Logger.logInfo("OIDCBaseActivity parameter :", sessionParam, serviceKey);

        try {
            connectLatch = new CountDownLatch(1);

            if (!bindAppServiceApp()) {
                return -1;
            }

            connectLatch.await();

            // The binder is set by the connection callback before the latch opens; any non-zero
            // result becomes -1.
            int doCallRet = callService();
            if (doCallRet != 0) {
                return -1;
            }

            return doCallRet;
        } catch (InterruptedException e) {
            Logger.error(e, "Failed to complete registerService");
        } catch (RemoteException re) {
            Logger.error(re, "Failed to complete registerService");
        } finally {
            unbindAppService();
        }
        return -1;
    }

    /**
     * Return to the original activity and end itself.
     *
     * @param errorCode error code
     */
    protected void finishWithError(int errorCode) {
        Logger.debug("error finished:" + errorCode);

        int sdkErrorCode = mapErrorCode(errorCode);

        Intent intent = new Intent();
        intent.putExtra("errorCode", sdkErrorCode);
        setErrorResultData(intent);
        // RESULT_OK even on error; the caller has to read the errorCode extra to see the failure.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Maps DocomoID server error code to SDK error code.
     *
     * @param idAppCode error code to be mapped
     * @return SDK error code
     */
    protected abstract int mapErrorCode(int idAppCode);

    @Override
    public void onBackPressed() {
        /*
         * Back navigation is ignored.
         */
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together with onBackPressed, this keeps the user from leaving before a result is set.
        ErrorUtils.registerBackDisableCallback(this);

        executor = Executors.newSingleThreadExecutor();

        // A new session id is made only on first creation. On recreation the saved id and key are
        // reused, so the session stays the same.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            sessionParam = UUID.randomUUID().toString();
            serviceKey = intent.getStringExtra("SERVICE_KEY");
        } else {
            sessionParam = savedInstanceState.getString("sessionParam");
            serviceKey = savedInstanceState.getString("SERVICE_KEY");
            // authStarted is not restored: the old instance's onDestroy shut its worker down and
            // the service answers that instance, so onResume starts the flow again.
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.debug("onDestroy mExecutor.shutdownNow");
        // Interrupts the worker, so a pending await throws InterruptedException and the finally
        // blocks unbind.
        executor.shutdownNow();

        ErrorUtils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs every time the activity returns to the foreground; the flag makes the flow
        // start only once.
        if (!authStarted) {
            authStarted = true;
            startAuthFlow();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sessionParam", sessionParam);
        outState.putString("SERVICE_KEY", serviceKey);
    }

    /**
     * Unbind from the appService only.
     */
    private void unbindAppService() {
        Logger.debug("unbindIdAppServiceCustom");

        // The binder is null unless onServiceConnected has run, so the unbind happens only after a
        // connection.
        if (appService != null) {
            getApplicationContext().unbindService(appServiceConnection);
            appService = null;
        }
    }

    /**
     * Unbind from the idAppService only.
     */
    private void unbindIdAppService() {
        Logger.debug("unbindIdAppService");

        if (idAppService != null) {
            getApplicationContext().unbindService(idAppServiceConnection);
            idAppService = null;
        }
    }
    /**
     * Unbind from the idAppCustomService only.
     */
    private void unbindIdAppCustomService() {
        Logger.debug("unbindIdAppServiceCustom");

        if (idAppCustomService != null) {
            getApplicationContext().unbindService(idAppCustomServiceConnection);
            idAppCustomService = null;
        }
    }
}
