/*
 * Runs a one-shot identification request against the external ID manager app and reports an
 * errorCode and an openIDCheckResult to its caller through setResult. onResume starts the flow
 * once. checkInstallation rejects a missing or outdated install, then a single-thread executor
 * runs runIdentification. The worker binds the app's service and checks the service key,
 * registering the key first when the check returns -10, and then launches the identification
 * screen with request code 3. Each service call blocks the worker on bindLatch until a connection
 * callback fires and on callbackLatch until a completion callback stores resultCode.
 * onActivityResult forces errorCode to -1 when the returned sessionParam differs from the UUID
 * made in onCreate.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import idapp.IdAppCustomService;
import idapp.ServiceCallbacks;
import logging.Logger;

public class OIDCIdentificationActivity extends Activity {
    /**
     * Set to -1 when the launching intent has no authType extra; it is forwarded unchanged as
     * AUTH_TYPE.
     */
    private int authType;
    private String openId = null;
    private String sessionParam;
    private String serviceKey;
    /**
     * Set on the first onResume and restored from saved state, so later resumes, including the one
     * after the identification screen returns, do not start a second flow.
     */
    private boolean authStarted = false;
    /**
     * Written by the worker thread and read on the main thread in onSaveInstanceState, hence
     * volatile; it is true from submission to the executor until runIdentification returns.
     */
    private volatile boolean authFlowRunning = false;

    private idapp.IdAppService idAppService;
    private IdAppCustomService idAppCustomService;
    private ExecutorService executor;
    /**
     * Both latches are recreated by checkService and registerService before each bind and each
     * service call, and are counted down by the connection and callback objects.
     */
    private CountDownLatch bindLatch;
    private CountDownLatch callbackLatch;
    /**
     * Holds the last completion result and is reset to -1 at the start of each service call, so a
     * wait released without a completion callback, such as by a disconnect, yields -1.
     */
    int resultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ErrorUtils.registerBackDisableCallback(this);

        // A single worker thread lets only one blocking flow run at a time; shutdownNow in
        // onDestroy interrupts it if it is waiting on a latch.
        executor = Executors.newSingleThreadExecutor();
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            authType = intent.getIntExtra("authType", -1);
            openId = intent.getStringExtra("OpenID");
            // A fresh random token for each launch; it goes out with the identification intent and
            // must come back unchanged in onActivityResult.
            sessionParam = UUID.randomUUID().toString();
            serviceKey = intent.getStringExtra("SERVICE_KEY");
        } else {
            authType = savedInstanceState.getInt("authType");
            openId = savedInstanceState.getString("OpenID");
            sessionParam = savedInstanceState.getString("sessionParam");
            serviceKey = savedInstanceState.getString("SERVICE_KEY");
            authStarted = savedInstanceState.getBoolean("authStarted", false);
        }
        // An empty or missing OpenID ends the activity with -6010 before any service is contacted.
        if (TextUtils.isEmpty(openId)) {
            Logger.d( "getOpenID Error");
            finishWithError(-6010);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An interrupted await throws InterruptedException inside checkService or registerService,
        // whose finally blocks then unbind.
        executor.shutdownNow();

        ErrorUtils.unregisterBackDisableCallback(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("authType", authType);
        outState.putString("sessionParam", sessionParam);
        outState.putString("OpenID", openId);
        outState.putString("SERVICE_KEY", serviceKey);

        // Saved so that a recreated activity does not start a second check-and-launch flow. A
        // worker still running is shut down in onDestroy, so the flow counts as started only once
        // the worker has launched the identification screen.
        outState.putBoolean("authStarted", authStarted && !authFlowRunning);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!authStarted) {
            authStarted = true;

            checkInstallation();
        }
    }

    @Override
    public void onBackPressed() {
        // ignore
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d("onActivityResult");

        // Request code 3 is the one startIdentificationActivity uses; errorCode stays -4 when the
        // reply, or a null data intent, has no errorCode extra.
        if (requestCode == 3) {
            int errorCode = -4;
            int openIDCheckResult = 0;
            String usedSessionParam = null;
            if (data != null) {
                if(data.hasExtra("sessionParam")) {
                    usedSessionParam = data.getStringExtra("sessionParam");
                    Logger.detail("sessionParam :",usedSessionParam);
                }
                if(data.hasExtra("openIDCheckResult")) {
                    openIDCheckResult = data.getIntExtra("openIDCheckResult", 0);
                    Logger.d("openIdCheckResult :" ,openIDCheckResult);
                }
                if(data.hasExtra("errorCode")) {
                    errorCode = data.getIntExtra("errorCode", -4);
                    Logger.d("errorCode :" ,errorCode);
                }
            }

            // A missing or different token forces -1 while openIDCheckResult is still passed on;
            // for example, a reply with errorCode 0 and no sessionParam extra ends as (-1,
            // openIDCheckResult).
            if (!sessionParam.equals(usedSessionParam)) {
                errorCode = -1;
                Logger.i("sessionParam no match.");
            }
            Logger.d("result :" ,errorCode, openIDCheckResult);
            finishWithResult(errorCode, openIDCheckResult);
        }
    }

    private void checkInstallation() {
        // NOT_INSTALLED maps to -6000 and NEEDUPDATE to -4001; any other state goes on to the
        // worker.
        IdAppInstallChecker.InstallState state = IdAppInstallChecker.getInstallStateCheck57(this);
        if (state == IdAppInstallChecker.InstallState.NOT_INSTALLED) {
            finishWithError(-6000);
            return;
        }
        if (state == IdAppInstallChecker.InstallState.NEEDUPDATE) {
            finishWithError(-4001);
            return;
        }

        // Set before submission, so a save while the task is still queued already treats the flow
        // as running.
        authFlowRunning = true;
        executor.execute(() -> {
            runIdentification();
            // Cleared after runIdentification returns, whether it launched the screen or finished
            // with an error.
            authFlowRunning = false;
        });
    }

    private void runIdentification() {
        // A check result of 1 or -12 goes straight to the screen, -10 triggers registration first,
        // and -7 maps to -4002; anything else, including the -1 from a failed bind or call, maps
        // to -4003.
        switch (checkService()) {
            case 1:
            case -12: {
                if (startIdentificationActivity()) {
                    return;
                }
                // The distinct codes -920 and -921 recorded on AuthSession show which path failed
                // to launch the screen before both finish with -999.
                AuthSession.getInstance(this).setRequestCode(-920);
                finishWithError(-999);
                break;
            }
            case -10: {
                // Registration results 0 and 2 continue to the screen; -8, -3 and -2 map to -6004,
                // -4005 and -4006, and anything else maps to -4003.
                switch (registerService()) {
                    case 0:
                    case 2: {
                        if (startIdentificationActivity()) {
                            return;
                        }
                        AuthSession.getInstance(this).setRequestCode(-921);
                        finishWithError(-999);
                        break;
                    }
                    case -8: {
                        finishWithError(-6004);
                        break;
                    }
                    case -3: {
                        finishWithError(-4005);
                        break;
                    }
                    case -2: {
                        finishWithError(-4006);
                        break;
                    }
                    default: {
                        finishWithError(-4003);
                        break;
                    }
                }
                break;
            }
            case -7: {
                finishWithError(-4002);
                break;
            }
            default: {
                finishWithError(-4003);
                break;
            }
        }
    }

    private boolean startIdentificationActivity() {
        Logger.d("startOIDCIdentification parameter :", authType, openId, sessionParam, serviceKey);

        boolean result = false;

        try {
            Intent intent = new Intent();
            // This is an explicit component in the ID manager package; if it cannot be started,
            // startActivityForResult throws and the catch turns that into false.
            intent.setClassName("com.ixvano.android.idmanager",
                    "com.ixvano.android.idmanager.activity.OIDCIdenActivity");
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("AUTH_TYPE", authType);
            intent.putExtra("OpenID", openId);
            intent.putExtra("sessionParam", sessionParam);
            intent.putExtra("SERVICE_KEY", serviceKey);
            startActivityForResult(intent, 3);
            result = true;
        } catch (Exception e) {
            Logger.e(e, "Failed to startOIDCIdentification");
        }

        return result;
    }

    /**
     * Every error exit reports RESULT_OK with openIDCheckResult 0, so callers must read the
     * errorCode extra to tell the outcome.
     */
    private void finishWithError(int errorCode) {
        Logger.d("auth finished:" + errorCode);

        Intent data = new Intent();
        data.putExtra("errorCode", errorCode);
        data.putExtra("openIDCheckResult", 0);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Uses the same reply shape as finishWithError but forwards the identification screen's
     * openIDCheckResult.
     */
    private void finishWithResult(int errorCode, int openIDCheckResult) {
        Logger.d("auth finished:" + errorCode);

        Intent data = new Intent();
        data.putExtra("errorCode", errorCode);
        data.putExtra("openIDCheckResult", openIDCheckResult);

        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Binds through the application context and returns false when bindService refuses or throws
     * SecurityException; in that case no callback counts down bindLatch, so callers must not await
     * it.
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
            Logger.e(e, "Failed to bindIdAppService");
        }
        return false;
    }

    private void unbindIdAppService() {
        Logger.d("unbindIdAppService");

        // Skips unbindService when idAppService is null, which is the state after a disconnect.
        if (idAppService != null) {
            getApplicationContext().unbindService(idAppConnection);
            idAppService = null;
        }
    }

    /**
     * Both callbacks count down bindLatch, so await() returns on a connect or a disconnect. A
     * disconnect also releases callbackLatch, as no completion callback can come after it, and the
     * worker returns -1.
     */
    private ServiceConnection idAppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("mIdAppServiceConnection.onServiceConnected");
            idAppService = idapp.IdAppService.Stub.asInterface(service);
            bindLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("mIdAppServiceConnection.onServiceDisconnected");
            idAppService = null;
            bindLatch.countDown();
            if (callbackLatch != null) {
                callbackLatch.countDown();
            }
        }
    };

    /**
     * Uses the same component as bindIdAppService, told apart only by the
     * DimServiceAppServiceCustom action; the binder it gets back is read as IdAppCustomService.
     */
    private boolean bindIdAppServiceCustom() {
        Logger.d("bindIdAppServiceCustom");

        Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        intent.setAction("DimServiceAppServiceCustom");
        try {
            if (getApplicationContext().bindService(intent, idAppCustomConnection, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            Logger.d("Failed to bindIdAppServiceCustom");
        } catch (SecurityException e) {
            Logger.e(e, "Failed to bindIdAppServiceCustom");
        }
        return false;
    }

    private void unbindIdAppServiceCustom() {
        Logger.d("unbindIdAppServiceCustom");

        if (idAppCustomService != null) {
            getApplicationContext().unbindService(idAppCustomConnection);
            idAppCustomService = null;
        }
    }

    /**
     * Mirrors idAppConnection for the custom binding and shares the same bindLatch and
     * callbackLatch fields.
     */
    private ServiceConnection idAppCustomConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("mIdAppServiceCustomConnection.onServiceConnected");
            idAppCustomService = IdAppCustomService.Stub.asInterface(service);
            bindLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("mIdAppServiceCustomConnection.onServiceDisconnected");
            idAppCustomService = null;
            bindLatch.countDown();
            if (callbackLatch != null) {
                callbackLatch.countDown();
            }
        }
    };

    /**
     * This blocking sequence runs on the worker: bind, wait for the connection, call checkService
     * with request 0 and the service key, wait for onCompleteCheckService, then unbind in finally.
     * It returns -1 when the bind fails or the call returns non-zero, and whatever resultCode
     * holds after an interrupt or RemoteException. It is synchronized with registerService because
     * both use the same latch and result fields.
     */
    private synchronized int checkService() {
        resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);
            if (!bindIdAppService()) {
                return -1;
            }
            bindLatch.await();

            // Created before the call, so a completion callback that arrives before await still
            // finds this latch to count down.
            callbackLatch = new CountDownLatch(1);
            if (idAppService.checkService(0, serviceKey, serviceCallback) != 0) {
                return -1;
            }
            callbackLatch.await();
            return resultCode;
        } catch (InterruptedException | RemoteException e) {
            Logger.e(e, "Failed to complete checkService");
        } finally {
            unbindIdAppService();
        }
        return resultCode;
    }

    /**
     * Follows the same bind, call, wait and unbind pattern on the custom binding, passes the event
     * receiver's class name for all four handler arguments, and waits for onCompleteRegistService.
     */
    private synchronized int registerService() {
        resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);
            if (!bindIdAppServiceCustom()) {
                return -1;
            }
            bindLatch.await();

            callbackLatch = new CountDownLatch(1);
            String eventHandler = DocomoIdEventReceiver.class.getName();
            if (idAppCustomService.registService(0, serviceKey, eventHandler, eventHandler, eventHandler, eventHandler, serviceCallback) != 0) {
                return -1;
            }
            callbackLatch.await();
            return resultCode;
        } catch (InterruptedException | RemoteException e) {
            Logger.e(e, "Failed to complete registerService");
        } finally {
            unbindIdAppServiceCustom();
        }
        return resultCode;
    }

    /**
     * Shared by both service calls; only the two completion methods act, storing the result and
     * releasing callbackLatch, and the other notifications are ignored.
     */
    private final ServiceCallbacks.ServiceCallback serviceCallback = new ServiceCallbacks.ServiceCallback() {
        @Override
        public void onStringResult(int i, int i1, String s, String s1, String s2) {
        }

        @Override
        public void onFlagResult(int i, int i1, String s, boolean b, boolean b1, boolean b2) {
        }

        @Override
        public void onCompleteCheckService(int requestCode, int result, String s, String s1) {
            Logger.d("onCompleteCheckService:" + result);
            resultCode = result;
            callbackLatch.countDown();
        }

        @Override
        public void onStringResponse(int i, int i1, String s, String s1, String s2) {
        }

        @Override
        public void onCompleteRegistService(int requestCode, int result) {
            Logger.d("onCompleteRegistService:" + result);
            resultCode = result;
            callbackLatch.countDown();
        }

        @Override
        public void onStringNotification(int i, int i1, String s, String s1, String s2) {
        }
    };

}
