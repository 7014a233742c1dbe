/*
 * Builds analytics events for SDK API calls and posts them as JSON to a measurement collect
 * endpoint. A static factory names the event after the calling API method. Setters and record
 * methods then fill a params object and error fields. send checks an opt-out (app meta-data first,
 * then a stored preference) before building the request body and posting it on a background task.
 * Events can be carried between components by writing them to a Bundle as JSON and reading them
 * back with fromBundle, while process-wide static caches hold the instance id, package name, app
 * version and opt-out state.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import network.HttpConnections;
import android.os.AsyncTask;
import logging.Logger;

public class AnalyticsEvent {
    private static final String logTag = "AnalyticsEvent";
    // Values stored under these keys get an "s_" prefix.
    private static final List<String> prefixedKeys = Arrays.asList(
            "http_status_code", "tag", "startOptions", "authType",
            "authif", "idauth", "authsp", "authiden", "result", "errorCode",
            "app", "AUTH_TYPE", "code",
            "id_error", "expires_in");
    /**
     * Device details are read once at class load and sent as user properties with every event.
     */
    private static final String osVersion = String.valueOf(Build.VERSION.SDK_INT);
    private static final String deviceModel = Build.MODEL;
    /**
     * Lazy caches shared by all events; each is filled on first use and then reused for the rest
     * of the process.
     */
    private static String packageName = null;
    private static String appVersion = null;
    private static String appInstanceId = null;
    /**
     * Null means the meta-data has not been read yet; measurementEnabled likewise stays null until
     * the stored flag is read.
     */
    private static Boolean measurementDisabledByMeta = null;
    private static Boolean measurementEnabled = null;
    /**
     * Handle to the same "dac_inf" preferences file that holds the app instance id, plus the lock
     * taken while reading the measurement flag; initPrefs creates both.
     */
    private static SharedPreferences prefs = null;
    private static ReentrantLock prefsLock = null;

    private final String eventName;
    private final EventType type;
    private long startTime;
    /**
     * Parameters sent under "params". addParam writes entries here, and fromBundle replaces the
     * whole object.
     */
    private JSONObject params = new JSONObject();
    /**
     * These optional fields become params only when buildRequestBody runs; null or empty values
     * are dropped at that point.
     */
    private String methodName;
    private String httpStatusCode;
    private String exception;
    private String errorMessage;

    /**
     * Derives a follow-up event with the same name but a new type, e.g. an API_END from an
     * API_START. Params and error fields are not copied, and startTime is reset, so an API_END
     * copy's execution_time counts from this construction rather than from the source's start.
     */
    public AnalyticsEvent(@NonNull AnalyticsEvent from, EventType type) {
        Logger.constructorStart(getClass().getSimpleName(), ErrorUtils.getCurrentMethodName(),
                this, from, type);
        this.eventName = from.eventName;
        this.type = type;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Used by the caller-named factories and by fromBundle; eventName may be null here.
     */
    private AnalyticsEvent(String eventName, EventType type) {
        Logger.constructorStart(getClass().getSimpleName(), ErrorUtils.getCurrentMethodName(),
                this, eventName, type);
        this.eventName = eventName;
        this.type = type;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The event name is looked up from the calling method's name in ApiNameMap; a caller missing
     * from the map gives a null name, which later appears as "null" plus the suffix. Frame 1 of a
     * new Throwable is that caller on every runtime, while ErrorUtils.getCurrentMethodName names
     * this factory on the device.
     */
    public static AnalyticsEvent startEvent(EventType type) {
        return new AnalyticsEvent(ApiNameMap.nameMap.get(new Throwable().getStackTrace()[1].getMethodName()), type);
    }

    /**
     * Returns a per-install id from the static cache, else from the "dac_inf" preferences, and
     * creates a new one only if both are empty. A random UUID without its four hyphens is exactly
     * 32 hex characters, so substring(0, 32) keeps it whole. apply() writes asynchronously, and
     * the static field lets later calls in this process skip the preferences.
     */
    private String getAppInstanceId(Context context) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, null, context);
        if (null == appInstanceId) {
            SharedPreferences p = context.getSharedPreferences("dac_inf", Context.MODE_PRIVATE);
            appInstanceId = p.getString("APP_INSTANCE_ID", null);
            if (null == appInstanceId) {
                appInstanceId = UUID.randomUUID().toString().replace("-", "").substring(0, 32);
                SharedPreferences.Editor editor = p.edit();
                editor.putString("APP_INSTANCE_ID", appInstanceId);
                editor.apply();
            }
        }
        Logger.methodEndWithResult(logTag, methodTag, null, appInstanceId);
        return appInstanceId;
    }

    /**
     * Same lookup as startEvent. Like each caller-named factory, it must be called directly from
     * the API method: a helper in between would become frame 1 and miss the map.
     */
    public static AnalyticsEvent beginEvent(EventType type) {
        return new AnalyticsEvent(ApiNameMap.nameMap.get(new Throwable().getStackTrace()[1].getMethodName()), type);
    }

    /**
     * Copies the optional fields into params first so they go out with the event. execution_time
     * is present only for API_END, because getElapsedTime returns null otherwise and addParam
     * drops it. The body has the shape {"app_instance_id": id, "events": [{"name": ..., "params":
     * {...}}], "user_properties": {key: {"value": ...}}}, and the empty string is returned if any
     * JSON step throws.
     */
    private String buildRequestBody(Context context) {
        Logger.methodStartWithArgs(logTag, ErrorUtils.getCurrentMethodName(), this, context);
        String body = "";
        // Called before the JSON is built, so the static appInstanceId read below is already set.
        String appInstanceId = getAppInstanceId(context);

        addParam("method_name", methodName);
        addParam("execution_time", getElapsedTime());
        addParam("http_status_code", httpStatusCode);
        addParam("exception", exception);
        addParam("error_message", errorMessage);

        Map<String, String> userProps = new HashMap<>();
        userProps.put("sdk_version", "23.26.00");
        // String.valueOf turns a null user agent or version into the text "null", which is then
        // sent. Only properties that are left null, such as a missing app version, are skipped
        // below.
        userProps.put("user_agent", String.valueOf(getUserAgent(context)));
        userProps.put("webview_version", String.valueOf(ErrorUtils.getWebViewVersionName(context)));
        userProps.put("chrome_version", String.valueOf(ErrorUtils.getChromeVersionName(context)));
        userProps.put("os_version", osVersion);
        userProps.put("app_instance_id", appInstanceId);
        userProps.put("device_information", deviceModel);
        userProps.put("call_app_version", getAppVersion(context));
        userProps.put("call_app_package_name", getPackageName(context));

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("app_instance_id", AnalyticsEvent.appInstanceId);
            JSONArray eventsArray = new JSONArray();
            JSONObject eventObj = new JSONObject();
            eventObj.put("name", getEventName());
            eventObj.put("params", params);
            eventsArray.put(eventObj);
            jsonBody.put("events", eventsArray);
            JSONObject userPropsObj = new JSONObject();
            for (Map.Entry<String, String> entry : userProps.entrySet()) {
                if (null != entry.getValue()) {
                    // Each property value is cut to 36 characters, e.g. a long user agent keeps
                    // only its first 36.
                    userPropsObj.put(entry.getKey(), new JSONObject()
                            .put("value", truncate(entry.getValue(), 36)));
                }
            }
            jsonBody.put("user_properties", userPropsObj);
            body = jsonBody.toString();
            // The indented form is used only for the debug log; the body sent is the compact
            // string.
            Logger.debug(logTag, ErrorUtils.getCurrentMethodName(), "JsonBody = " + jsonBody.toString(4));
        } catch (Exception e) {
            Logger.instanceError(logTag, ErrorUtils.getCurrentMethodName(), this, e);
        }

        Logger.methodEndWithResult(logTag, ErrorUtils.getCurrentMethodName(), this, body);
        return body;
    }

    /**
     * Appends a suffix by type to the mapped name, e.g. "dac_getToken" with API_END gives
     * "dac_getToken_ApiEnd". The switch covers all four EventType values.
     */
    private String getEventName() {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStart(logTag, methodTag, this);
        String name = eventName;
        switch (type) {
            case API_START:
                name += "_ApiStart";
                break;
            case API_END:
                name += "_ApiEnd";
                break;
            case CONNECTION_START:
                name += "_ConnStart";
                break;
            case CONNECTION_END:
                name += "_ConnEnd";
                break;
        }
        Logger.methodEndWithResult(logTag, methodTag, this, name);
        return name;
    }

    /**
     * Returns the time since startTime as HH:mm:ss.SSS, e.g. 1234 ms gives "00:00:01.234". For
     * other types it returns null, so no execution_time param is added.
     */
    private String getElapsedTime() {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStart(logTag, methodTag, this);
        String time = null;
        if (EventType.API_END.equals(type)) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
            // The zone offset is removed so the local-time formatter prints the plain duration.
            long timeInMillis = System.currentTimeMillis() - startTime -
                    df.getTimeZone().getRawOffset();
            time = df.format(new Date(timeInMillis));
        }
        Logger.methodEndWithResult(logTag, methodTag, this, time);
        return time;
    }

    /**
     * Serializes every field for saveToBundle. With org.json, put with a null value removes the
     * key, so unset fields such as methodName are absent, which is why fromBundle checks has() for
     * them.
     */
    private String toJson() {
        Logger.methodStart(logTag, ErrorUtils.getCurrentMethodName(), this);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("EVENT_NAME", eventName);
            jsonObj.put("TYPE", type.name());
            jsonObj.put("START_TIME", startTime);
            jsonObj.put("PARAMS", params);
            jsonObj.put("METHOD_NAME", methodName);
            jsonObj.put("HTTP_STATUS_CODE", httpStatusCode);
            jsonObj.put("EXCEPTION", exception);
            jsonObj.put("ERROR_MESSAGE", errorMessage);
        } catch (Exception e) {
            Logger.instanceError(logTag, ErrorUtils.getCurrentMethodName(), this, e);
        }
        String str = jsonObj.toString();
        Logger.methodEndWithResult(logTag, ErrorUtils.getCurrentMethodName(), this, str);
        return str;
    }

    /**
     * Cached statically on the first call; the value is the same for every event in the process.
     */
    private String getPackageName(Context context) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, context);
        if (packageName == null) {
            packageName = context.getPackageName();
        }
        Logger.methodEndWithResult(logTag, methodTag, this, packageName);
        return packageName;
    }

    /**
     * If ErrorUtils returns null, nothing is cached and the lookup runs again next time;
     * call_app_version is then left out of the body.
     */
    private String getAppVersion(Context context) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, context);
        if (appVersion == null) {
            appVersion = ErrorUtils.getAppVersionName(context);
        }
        Logger.methodEndWithResult(logTag, methodTag, this, appVersion);
        return appVersion;
    }

    public static AnalyticsEvent openEvent(EventType type) {
        return new AnalyticsEvent(ApiNameMap.nameMap.get(new Throwable().getStackTrace()[1].getMethodName()), type);
    }

    public static AnalyticsEvent trackEvent(EventType type) {
        return new AnalyticsEvent(ApiNameMap.nameMap.get(new Throwable().getStackTrace()[1].getMethodName()), type);
    }

    public static AnalyticsEvent recordEvent(EventType type) {
        return new AnalyticsEvent(ApiNameMap.nameMap.get(new Throwable().getStackTrace()[1].getMethodName()), type);
    }

    /**
     * Keeps at most length characters; null and shorter strings come back unchanged. addParam
     * applies it after adding "s_", so the prefix counts toward the 100.
     */
    private String truncate(String param, int length) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, param, length);
        if (null != param && param.length() > length) {
            param = param.substring(0, length);
        }
        Logger.methodEndWithResult(logTag, methodTag, this, param);
        return param;
    }

    public static AnalyticsEvent launchEvent(EventType type) {
        return new AnalyticsEvent(ApiNameMap.nameMap.get(new Throwable().getStackTrace()[1].getMethodName()), type);
    }

    /**
     * Any exception from the WebView user-agent lookup is logged and yields null.
     */
    private String getUserAgent(Context context) {
        Logger.methodStart(logTag, ErrorUtils.getCurrentMethodName(), this);
        String ua = null;
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            Logger.error(logTag, ErrorUtils.getCurrentMethodName(), e);
        }
        Logger.methodEndWithResult(logTag, ErrorUtils.getCurrentMethodName(), this, ua);
        return ua;
    }

    /**
     * Creates the shared preferences handle and lock on first use; it must run before prefsLock is
     * locked, as it does in isMeasurementEnabled.
     */
    private static void initPrefs(Context context) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, null, context);
        if (null == prefs) {
            prefs = context.getSharedPreferences("dac_inf", Context.MODE_PRIVATE);
        }
        if (null == prefsLock) {
            prefsLock = new ReentrantLock();
        }
        Logger.methodEndWithResult(logTag, methodTag, null, context);
    }

    /**
     * Two cached gates apply. The app's meta-data is read first; unless it deactivates collection,
     * the stored MEASUREMENT_PROTOCOL_ENABLED flag is read next, which defaults to true when never
     * stored. A true meta-data value returns false without touching preferences.
     */
    private static boolean isMeasurementEnabled(Context context) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, null, context);
        boolean ret = false;

        if (null == measurementDisabledByMeta) {
            boolean deactivated = false;
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                // A true value in this meta-data turns collection off; missing meta-data makes the
                // read throw, which the catch turns into false.
                deactivated = info.metaData.getBoolean("oidcsdk_measurement_protocol_collection_deactivated", false);
            } catch (Exception e) {
                Logger.instanceError(logTag, ErrorUtils.getCurrentMethodName(), null, e);
            }
            // Cached even after an exception, as false, so the package manager is not asked again.
            measurementDisabledByMeta = deactivated;
        }
        if (!measurementDisabledByMeta) {
            if (null == measurementEnabled) {
                initPrefs(context);
                AnalyticsEvent.prefsLock.lock();
                try {
                    // The lock is held only for this read.
                    measurementEnabled = prefs.getBoolean("MEASUREMENT_PROTOCOL_ENABLED", true);
                } finally {
                    AnalyticsEvent.prefsLock.unlock();
                }
            }
            // Later calls return this cached value without reading preferences again.
            ret = measurementEnabled;
        }
        Logger.methodEndWithResult(logTag, ErrorUtils.getCurrentMethodName(), null, ret);
        return ret;
    }

    /**
     * Rebuilds an event written by saveToBundle. EVENT_NAME, TYPE, START_TIME and PARAMS are
     * required. A missing bundle entry, bad JSON, an unknown TYPE name or a missing required key
     * all throw, and the result is null. An event whose name was null is written without
     * EVENT_NAME, so it cannot be read back. A null bundle gives null without an error log.
     */
    public static AnalyticsEvent fromBundle(Bundle bundle) {
        Logger.methodStartWithArgs(logTag, ErrorUtils.getCurrentMethodName(), null, bundle);
        AnalyticsEvent event = null;
        try {
            if (null != bundle) {
                String tmpJson = bundle.getString(LogTag.tag);
                JSONObject jsonObj = new JSONObject(tmpJson);
                String eventName = jsonObj.getString("EVENT_NAME");
                String type = jsonObj.getString("TYPE");
                event = new AnalyticsEvent(eventName, EventType.valueOf(type));
                // The original start time is kept, so elapsed time still counts from when the
                // event began in the other component.
                event.startTime = jsonObj.getLong("START_TIME");
                event.params = jsonObj.getJSONObject("PARAMS");
                if (jsonObj.has("METHOD_NAME")) {
                    event.methodName = jsonObj.getString("METHOD_NAME");
                }
                if (jsonObj.has("HTTP_STATUS_CODE")) {
                    event.httpStatusCode = jsonObj.getString("HTTP_STATUS_CODE");
                }
                if (jsonObj.has("EXCEPTION")) {
                    event.exception = jsonObj.getString("EXCEPTION");
                }
                if (jsonObj.has("ERROR_MESSAGE")) {
                    event.errorMessage = jsonObj.getString("ERROR_MESSAGE");
                }
            }
        } catch (Exception e) {
            Logger.instanceError(logTag, ErrorUtils.getCurrentMethodName(), null, e);
            event = null;
        }
        Logger.methodEndWithResult(logTag, ErrorUtils.getCurrentMethodName(), null, event);
        return event;
    }

    /**
     * Stores only the exception's localized message; e must not be null.
     */
    public void setException(Exception e) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, e);
        this.exception = e.getLocalizedMessage();
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Stored as text. When sent it becomes, e.g., "s_200", since http_status_code is a prefixed
     * key.
     */
    public void setHttpStatusCode(int code) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, code);
        httpStatusCode = String.valueOf(code);
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    public void setMethodName(String methodName) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, methodName);
        this.methodName = methodName;
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Adds authType plus any of the listed string extras that are present. authType gets the "s_"
     * prefix, e.g. 2 gives "s_2", and so do authif, idauth, authsp and authiden. startOptions is
     * read as an int that defaults to 0.
     */
    public void recordAuthIntent(Intent intent, int authType) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, intent, authType);
        if (null != intent) {
            addParam("authType", String.valueOf(authType));
            String[] paramKeys = new String[] {"redirectUri", "authorizationEndpointUri", "tokenEndpointUri",
                    "userInfoEndpointUri", "serviceKey", "prompt", "authif", "idauth", "authsp",
                    "authiden", "uiLocales"};
            for (String key : paramKeys) {
                if (intent.hasExtra(key)) {
                    addParam(key, intent.getStringExtra(key));
                }
            }
            if (intent.hasExtra("startOptions")) {
                addParam("startOptions", String.valueOf(intent.getIntExtra("startOptions", 0)));
            }
        }
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Null or empty values are skipped, and a later call with the same key overwrites the earlier
     * value. Example: key "result" with value "OK" stores "s_OK", while key "prompt" stores its
     * value as is.
     */
    public void addParam(String key, String value) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, key, value);
        if (!TextUtils.isEmpty(value)) {
            String newValue = prefixedKeys.contains(key) ? "s_" + value : value;
            try {
                params.put(key, truncate(newValue, 100));
            } catch (Exception e) {
                Logger.methodStart(logTag, ErrorUtils.getCurrentMethodName(), e);
            }
        }
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * SERVICE_KEY is stored as is. AUTH_TYPE is read as an int that defaults to 0 and is stored
     * with the "s_" prefix.
     */
    public void recordServiceIntent(Intent intent) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, intent);
        if (null != intent) {
            if (intent.hasExtra("SERVICE_KEY")) {
                addParam("SERVICE_KEY", intent.getStringExtra("SERVICE_KEY"));
            }
            if (intent.hasExtra("AUTH_TYPE")) {
                addParam("AUTH_TYPE", String.valueOf(intent.getIntExtra("AUTH_TYPE", 0)));
            }
        }
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    public void recordUri(Uri uri, List<String> queryParams) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, uri, queryParams);
        if (null != uri) {
            String strUri = uri.toString();
            addParam("uri", strUri.split("\\?")[0]);
            if (null != queryParams) {
                Set<String> names = uri.getQueryParameterNames();
                for (String name : names) {
                    if (queryParams.contains(name)) {
                        addParam(name, String.valueOf(uri.getQueryParameter(name)));
                    }
                }
            }
        }
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Like recordUri, but adds only the chosen query parameters and not the URI. A null uri or
     * list adds nothing, and a parameter with an empty value is skipped by addParam.
     */
    public void recordQueryParams(Uri uri, List<String> queryParams) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, uri, queryParams);
        if (null != uri && null != queryParams) {
            Set<String> names = uri.getQueryParameterNames();
            for (String name : names) {
                if (queryParams.contains(name)) {
                    addParam(name, String.valueOf(uri.getQueryParameter(name)));
                }
            }
        }
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Does nothing when measurement is off. Otherwise the body is built on the calling thread,
     * which also writes the computed params into this event, and the POST runs on an AsyncTask.
     * Any exception along the way is logged and not rethrown.
     */
    public void send(Context context) {
        Logger.methodStart(logTag, ErrorUtils.getCurrentMethodName(), this);
        try {
            if (isMeasurementEnabled(context)) {
                // The app id and secret travel in the query string, which the post task leaves out
                // of its log.
                String url = "https://www.google-analytics.com/mp/collect"
                        + "?" + "firebase_app_id"
                        + "=" + "YOUR_FIREBASE_APP_ID"
                        + "&" + "api_secret"
                        + "=" + "YOUR_API_SECRET";
                String body = buildRequestBody(context);
                new AnalyticsPostTask(url, body).execute();
            }
        } catch (Exception e) {
            Logger.instanceError(logTag, ErrorUtils.getCurrentMethodName(), this, e);
        }
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Stores toJson() under the class's simple name, the same key fromBundle reads.
     */
    public void saveToBundle(Bundle bundle) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, bundle);
        if (null != bundle) {
            bundle.putString(LogTag.tag, toJson());
        }
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Sent as error_message and cut to 100 characters like every other param.
     */
    public void setErrorMessage(String errorInfo) {
        String methodTag = ErrorUtils.getCurrentMethodName();
        Logger.methodStartWithArgs(logTag, methodTag, this, errorInfo);
        this.errorMessage = errorInfo;
        Logger.methodEnd(logTag, ErrorUtils.getCurrentMethodName(), this);
    }

    /**
     * Selects the event name suffix; only API_END gets an execution time.
     */
    public enum EventType {
        API_START,
        API_END,
        CONNECTION_START,
        CONNECTION_END;
    }

    /**
     * Key lists of query or response parameters. Of these, only id_error, expires_in and code are
     * prefixed keys, so error and token_type values are stored without "s_".
     */
    public static class ErrorKeys {
        public static final List<String> idErrorKeys = Arrays.asList("id_error");
        public static final List<String> tokenResponseKeys = Arrays.asList("error", "token_type", "expires_in");
        public static final List<String> errorKeys = Arrays.asList("id_error", "error");
        public static final List<String> codeKeys = Arrays.asList("code");
    }

    /**
     * The bundle key shared by saveToBundle and fromBundle.
     */
    private static class LogTag {
        private static final String tag = AnalyticsEvent.class.getSimpleName();
    }

    /**
     * Maps the caller's method name, as read by the factories, to the event name; any method not
     * listed gives a null name. getErrorCode is the only entry that keeps its name without an rpc_
     * or dac_ prefix.
     */
    private static class ApiNameMap {
        private static final Map<String, String> nameMap = new HashMap<String, String>() {{
            put("getRPCookieOTP", "rpc_getRPCookieOTP");
            put("getRPCookieOTPNoIdApp", "rpc_getRPCookieOTPNoIdApp");
            put("verifyRPCookie", "rpc_verifyRPCookie");
            put("setRPCookieWebView", "rpc_setRPCookieWebView");
            put("setRPCookie", "rpc_setRPCookie");
            put("setRPCookieParallel", "rpc_setRPCookieParallel");
            put("getRPCookieValue", "rpc_getRPCookieValue");
            put("refreshRPCookieOTP", "rpc_refreshRPCookieOTP");
            put("logoutRPCookie", "rpc_logoutRPCookie");
            put("getRPCookieOTPMulti", "rpc_getRPCookieOTPMulti");
            put("setDaccountIDMulti", "rpc_setDaccountIDMulti");
            put("refreshRPCookieOTPMulti", "rpc_refreshRPCookieOTPMulti");
            put("getRPCookie", "rpc_getRPCookie");
            put("getRPCookieMulti", "rpc_getRPCookieMulti");
            put("getRPCookieValueNoId", "rpc_getRPCookieValueNoId");
            put("getRPCookieValueMulti", "rpc_getRPCookieValueMulti");
            put("logoutRPCookieMulti", "rpc_logoutRPCookieMulti");
            put("deleteMulti", "rpc_deleteMulti");
            put("getMultiList", "rpc_getMultiList");
            put("startAuth", "dac_startAuth");
            put("getToken", "dac_getToken");
            put("getAccessToken", "dac_getAccessToken");
            put("getIdToken", "dac_getIdToken");
            put("getRefreshToken", "dac_getRefreshToken");
            put("refreshToken", "dac_refreshToken");
            put("getUserInfo", "dac_getUserInfo");
            put("logout", "dac_logout");
            put("verifyAccessToken", "dac_verifyAccessToken");
            put("verifyRefreshToken", "dac_verifyRefreshToken");
            put("getAuthCode", "dac_getAuthCode");
            put("getTokenReqElements", "dac_getTokenReqElements");
            put("getErrorCode", "getErrorCode");
        }};
    }

    /**
     * Posts one JSON body on a background thread and yields the HTTP status code, or 0 if any step
     * throws.
     */
    private static class AnalyticsPostTask extends AsyncTask<Void, Void, Integer> {
        private final String requestUrl;
        private final String requestBody;

        AnalyticsPostTask(String url, String body) {
            // The query carries the API secret, so only the endpoint part is logged.
            Logger.constructorStart(logTag, ErrorUtils.getCurrentMethodName(), this, url.split("\\?")[0], body);
            requestUrl = url;
            requestBody = body;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            String methodTag = getClass().getSimpleName() + "." + ErrorUtils.getCurrentMethodName();
            Logger.methodStart(logTag, methodTag, this);

            int httpStatusCode = 0;

            try {
                Uri endpoint = Uri.parse(requestUrl);
                HttpURLConnection httpUrlConn = HttpConnections.INSTANCE.getHttpUrlConnection(endpoint);

                httpUrlConn.setRequestMethod("POST");
                httpUrlConn.setRequestProperty("Content-Type", "application/json");
                httpUrlConn.setDoOutput(true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpUrlConn.getOutputStream());
                outputStreamWriter.write(requestBody);
                // The buffered body must be flushed before getResponseCode completes the request
                // and reads the status.
                outputStreamWriter.flush();
                httpStatusCode = httpUrlConn.getResponseCode();
            } catch (Exception e) {
                Logger.instanceError(logTag, methodTag, this, e);
            } finally {
                ErrorUtils.disconnect(null);
            }

            Logger.methodEndWithResult(logTag, methodTag, this, httpStatusCode);
            return httpStatusCode;
        }
    }
}
