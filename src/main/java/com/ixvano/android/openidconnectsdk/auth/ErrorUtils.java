/*
 * Static helpers shared by the OIDC sign-in activities. They turn an internal result code into a
 * caller-specific one based on the class of the calling activity, and run an OCSP revocation check
 * through OcspVerifier. They also look up installed packages (Chrome, the WebView provider, the
 * app itself) for version names and Custom Tabs support, check connectivity, test whether the
 * app-link URLs open RedirectActivity, and probe WebView and asset-loader availability. Most
 * methods log their start and end, naming themselves through getCurrentMethodName. The only shared
 * state is the lazily created back callback: registerBackDisableCallback creates and attaches it,
 * and unregisterBackDisableCallback removes it only once it exists.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebViewAssetLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;

import logging.Logger;
import ocsp.net.OcspVerifier;
import errors.SslCheckException;
import errors.SslRevokedException;
import errors.SslSuccessException;

public class ErrorUtils {
    private static final String logTag = "ErrorUtils";

    /**
     * App-link URLs probed in order by canResolveRedirect; a match on any one of them is enough,
     * so adding an entry can only widen when that check passes.
     */
    static final String[] rpUrls = {
        "https://app-link.example",
        "https://app-link2.example"
    };

    /**
     * 呼び出し元Activityにより結果のコードを変換する
     *
     * @param activity          呼び出し元のActivity
     * @param resultCode        判定する結果
     * @return changedResultCode        変換後の結果コード
     */
    public static int mapResultCode(Activity activity, int resultCode) {
        // 下記以外の結果コードは-999に変換する
        int changedResultCode = -999;

        // Each mapped code splits by caller. The auth-token and one-time-token activities get a
        // -8xxx code, the two ID-check activities get -9xxx, and any other activity (including
        // null, since instanceof is false for null) gets -1. For example, -4003 from
        // OIDCCheckOpenIDActivity becomes -9003. The suffix does not always copy the input: -12
        // maps to -8008/-9008 and -7 maps to -8002/-9002.
        switch (resultCode) {
            case -6004:
                if (activity instanceof OIDCGetAuthTokenActivity || activity instanceof OIDCGetOneTimeTokenActivity) {
                    changedResultCode = -8004;
                } else if (activity instanceof OIDCCheckDAccountIDActivity || activity instanceof OIDCCheckOpenIDActivity) {
                    changedResultCode = -9004;
                } else {
                    Logger.d("Unexpected Activity");
                    changedResultCode = -1;
                }
                break;

            case -6000:
                if (activity instanceof OIDCGetAuthTokenActivity || activity instanceof OIDCGetOneTimeTokenActivity) {
                    changedResultCode = -8000;
                } else if (activity instanceof OIDCCheckDAccountIDActivity || activity instanceof OIDCCheckOpenIDActivity) {
                    changedResultCode = -9000;
                } else {
                    Logger.d("Unexpected Activity");
                    changedResultCode = -1;
                }
                break;

            case -4003:
                if (activity instanceof OIDCGetAuthTokenActivity || activity instanceof OIDCGetOneTimeTokenActivity) {
                    changedResultCode = -8003;
                } else if (activity instanceof OIDCCheckDAccountIDActivity || activity instanceof OIDCCheckOpenIDActivity) {
                    changedResultCode = -9003;
                } else {
                    Logger.d("Unexpected Activity");
                    changedResultCode = -1;
                }
                break;

            case -12:
                if (activity instanceof OIDCGetAuthTokenActivity || activity instanceof OIDCGetOneTimeTokenActivity) {
                    changedResultCode = -8008;
                } else if (activity instanceof OIDCCheckDAccountIDActivity || activity instanceof OIDCCheckOpenIDActivity) {
                    changedResultCode = -9008;
                } else {
                    Logger.d("Unexpected Activity");
                    changedResultCode = -1;
                }
                break;

            case -7:
                if (activity instanceof OIDCGetAuthTokenActivity || activity instanceof OIDCGetOneTimeTokenActivity) {
                    changedResultCode = -8002;
                } else if (activity instanceof OIDCCheckDAccountIDActivity || activity instanceof OIDCCheckOpenIDActivity) {
                    changedResultCode = -9002;
                } else {
                    Logger.d("Unexpected Activity");
                    changedResultCode = -1;
                }
                break;

            case -4006:
                if (activity instanceof OIDCGetAuthTokenActivity || activity instanceof OIDCGetOneTimeTokenActivity) {
                    changedResultCode = -8006;
                } else if (activity instanceof OIDCCheckDAccountIDActivity || activity instanceof OIDCCheckOpenIDActivity) {
                    changedResultCode = -9006;
                } else {
                    Logger.d("Unexpected Activity");
                    changedResultCode = -1;
                }
                break;

            case -4005:
                if (activity instanceof OIDCGetAuthTokenActivity || activity instanceof OIDCGetOneTimeTokenActivity) {
                    changedResultCode = -8005;
                } else if (activity instanceof OIDCCheckDAccountIDActivity || activity instanceof OIDCCheckOpenIDActivity) {
                    changedResultCode = -9005;
                } else {
                    Logger.d("Unexpected Activity");
                    changedResultCode = -1;
                }
                break;

            // These two codes pass through unchanged whatever the activity; any code not listed
            // leaves the switch with the initial -999.
            case -4001:
            case -999:
                changedResultCode = resultCode;
                break;
        }
        Logger.d("changeResultcodeActivity before resultCode:" + resultCode + " ,afterResultCode:" + changedResultCode);
        return changedResultCode;
    }

    /**
     * SSL証明書の失効チェックを行う。
     *
     * @param context           アプリケーションコンテキスト
     * @param url               チェック対象
     * @return                  true : 成功 false : 失敗
     */
    public static boolean checkSslRevocation(
        Context context, String url) {
        // Without a context no verification is attempted, and the check counts as failed.
        if (context == null) {
            Logger.d("Failed to checkRevokedSsl:context is null");
            return false;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            Logger.d("Failed to checkRevokedSsl:appContext is null");
            return false;
        }
        try {
            // The verifier is initialised with the application context on every call, before
            // verify, so callers need no separate setup step.
            OcspVerifier.init(appContext);
            // Only a status of 0 returns true. The statuses the log messages label revoked (1) and
            // unknown (2), and any other value, all return false.
            switch (OcspVerifier.verify(url, true)) {
                case 1:
                    Logger.d("Failed to checkRevokedSsl:STATUS_REVOKED");
                    return false;

                case 2:
                    Logger.d("Failed to checkRevokedSsl:STATUS_UNKNOWN");
                    return false;

                case 0:
                    return true;

                default:
                    Logger.d("Failed to checkRevokedSsl:default");
                    return false;
            }
        } catch (SslRevokedException e) {
            Logger.e(e, "Failed to checkRevokedSsl");
            return false;
        } catch (SslSuccessException e) {
            Logger.e(e, "checkRevokedSsl:success");
            return true;
        } catch (SslCheckException e) {
            Logger.e(e, "Failed to checkRevokedSsl");
            return false;
        }
    }

    /**
     * Null-tolerant, so it can be called from a finally block whether or not the connection was
     * opened.
     */
    public static void disconnect(HttpURLConnection connection) {
        if (null != connection) {
            connection.disconnect();
        }
    }

    /**
     * Null-tolerant; an IOException on close is swallowed, so cleanup never replaces an earlier
     * exception.
     */
    public static void closeQuietly(InputStream is) {
        if (null != is) {
            try {
                is.close();
            } catch (IOException ignore) {
            }
        }
    }
    public static String getChromeVersionName(Context context) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,context);
        // Null when Chrome is not installed or the lookup fails; only the com.android.chrome
        // package is consulted.
        String versionName = getVersionName(getPackageInfoOrNull(context, "com.android.chrome"));
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,versionName);
        return versionName;
    }
    public static String getCurrentMethodName() {
        // On Android the first frames belong to the stack-trace machinery and to this method, so
        // index 3 is the method that called getCurrentMethodName. Calling it through any extra
        // helper would shift the name returned.
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }
    @Nullable
    private static PackageInfo getPackageInfoOrNull(Context context, String packageName) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,context,packageName);
        PackageInfo packageInfo = null;

        // A null context, package name or PackageManager skips the lookup and returns null.
        if(context != null && packageName != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    // From API 33 the PackageInfoFlags overload is used; older levels take the
                    // int-flag overload. Flags of 0 request no extra package details, which is
                    // enough for versionName and applicationInfo.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
                    } else {
                        packageInfo = packageManager.getPackageInfo(packageName, 0);
                    }
                } catch (Exception e) {
                    packageInfo = null;
                    Logger.instanceError(logTag,getCurrentMethodName(),null,e);
                }
            }
        }
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,packageInfo);
        return packageInfo;
    }
    public static String getAppVersionName(Context context) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,context);
        // Unlike the Chrome and WebView lookups, the context must be non-null here, because its
        // package name is read before getPackageInfoOrNull checks for null.
        String versionName = getVersionName(getPackageInfoOrNull(context, context.getPackageName()));
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,versionName);
        return versionName;
    }
    private static String getVersionName(PackageInfo pi) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,pi);
        String versionName = null;
        // A missing package yields null rather than an exception.
        if (pi != null) {
            versionName = pi.versionName;
        }
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,versionName);
        return versionName;
    }

    @Nullable
    public static <T extends Serializable> T getSerializableExtraCompat(@NonNull Intent intent, String name, @NonNull Class<T> clazz) {
        Logger.methodStartWithArgs(logTag,"getSerializableExtraWrapper",null,intent, name, clazz);
        T result = null;
        // The untyped getter is used on every API level and the type is checked afterwards. A
        // missing extra or one of another class returns null instead of throwing
        // ClassCastException.
        Object object = intent.getSerializableExtra(name);
        if (object != null && clazz.isInstance(object)) {
            result = clazz.cast(object);
        }
        Logger.methodEndWithResult(logTag,"getSerializableExtraWrapper",null,result);
        return result;
    }

    public static WebViewAssetLoader createAssetLoader(Context context) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,context);

        // Only the /assets/ path prefix is mapped to the app's assets; requests to other paths are
        // not handled by this loader.
        WebViewAssetLoader result = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
            .build();
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,result);
        return result;
    }
    public static String getWebViewVersionName(Context context) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,context);

        // Only the com.google.android.webview package is looked up, so a device using another
        // WebView provider gets null.
        String versionName = getVersionName(getPackageInfoOrNull(context, "com.google.android.webview"));
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,versionName);

        return versionName;
    }

    public static boolean isAssetLoaderSupported(Context context) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,context);
        // Below API 30 no loader is built, and the result stays true without a probe. Catching
        // Throwable also turns class-loading errors from the androidx library into false.
        boolean result = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                createAssetLoader(context);
            }
        } catch (Throwable e) {
            result = false;
        }
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,result);
        return result;
    }

    public static boolean isNetworkConnected(Context context) {
        Logger.methodStartWithArgs(logTag,"isConnected",null,context);

        boolean connected = true;
        // 接続状態の確認
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 29 the active network counts as connected when its capabilities include
        // INTERNET. No active network or no capabilities gives false, and so does a missing
        // ConnectivityManager.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(connectivityManager != null) {
                @SuppressLint("MissingPermission") NetworkCapabilities nc =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                connected = nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                connected = false;
            }
        } else {
            // Below API 29 the older NetworkInfo path is used; the ConnectivityManager is not
            // null-checked here, so it must exist.
            @SuppressLint("MissingPermission") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected();
        }
        Logger.methodEndWithResult(logTag,"isConnected",null,connected);
        return connected;
    }

    public static boolean canResolveRedirect(Context context) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,context);
        boolean result = false;
		// For each URL, this asks which activity would handle a plain VIEW intent by default and
		// compares its class name with RedirectActivity. When several apps claim a link and none
		// is the default, the system resolver is returned instead, so the name does not match and
		// the next URL is tried.
		for (String rpUrl : rpUrls) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rpUrl));
			ResolveInfo resolveInfo;
			// API 33 needs the ResolveInfoFlags overload; MATCH_DEFAULT_ONLY limits matches to
			// activities that accept default VIEW intents.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				resolveInfo =
					context.getPackageManager()
						.resolveActivity(browserIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
			} else {
				resolveInfo = context.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
			}
			if (resolveInfo != null && resolveInfo.activityInfo != null && RedirectActivity.class.getName()
				.equals(resolveInfo.activityInfo.name)) {
				result = true;
                break;
			}
		}
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,result);
        return result;
    }

    /**
     * True only when Chrome is installed, its major version is at least 52, and its application is
     * enabled; every failure path returns false.
     */
    public static boolean isCustomTabsUsable(Context context) {
        Logger.methodStartWithArgs(logTag,"isUseChromeCustomTabs",null,context);

        boolean isUseChromeCustomTabs = false;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    PackageInfo packageInfo;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageInfo = pm.getPackageInfo("com.android.chrome", PackageManager.PackageInfoFlags.of(0));
                    } else {
                        packageInfo = pm.getPackageInfo("com.android.chrome", 0);
                    }
                    if(packageInfo != null && packageInfo.versionName != null) {
                        // The major version is the text before the first dot. For example,
                        // "120.0.6099.43" gives 120, which passes the 52 check. A versionName with
                        // no dot makes indexOf return -1, so substring throws; the generic catch
                        // then leaves the result false.
                        int major = Integer.parseInt(packageInfo.versionName.substring(0, packageInfo.versionName.indexOf(".")));
                        if (major >= 52) {
                            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                            if (applicationInfo != null) {
                                isUseChromeCustomTabs = applicationInfo.enabled;
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException notFoundException) {
                    Logger.instanceError(logTag,"isUseChromeCustomTabs",null,notFoundException);
                } catch (Exception e) {
                    Logger.instanceError(logTag,"isUseChromeCustomTabs",null,e);
                }
            }
        }
        Logger.methodEndWithResult(logTag,"isUseChromeCustomTabs",null,isUseChromeCustomTabs);
        return isUseChromeCustomTabs;
    }

    public static boolean isWebViewAvailable(Context context) {
        Logger.methodStartWithArgs(logTag,getCurrentMethodName(),null,context);
        boolean result = true;
        // Building a WebView throws when no WebView provider can be loaded. The instance is only a
        // probe and is destroyed. Only Exception is caught, so an Error still propagates.
        try {
            WebView webview = new WebView(context);
            webview.destroy();
        } catch (Exception e) {
            result = false;
        }
        Logger.methodEndWithResult(logTag,getCurrentMethodName(),null,result);
        return result;
    }

    /**
     * A single callback instance is shared by all activities; keeping it static lets
     * unregisterBackDisableCallback remove the same object that was registered.
     */
    static private OnBackInvokedCallback backCallback;

    /**
     * An empty handler: while registered, the callback consumes back events and does nothing, so
     * back navigation is disabled.
     */
    private static void ignoreBack() {
    }

    static void registerBackDisableCallback(Activity activity) {
        Logger.methodStartWithArgs(logTag,"registerBackDisableCallback",null,activity);
        // Below API 33 nothing is registered, so back handling there must be dealt with elsewhere.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backCallback == null) {
                backCallback = () -> ignoreBack();
            }
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,backCallback);
        }
        Logger.methodEnd(logTag,"registerBackDisableCallback",null);
    }

    static void unregisterBackDisableCallback(Activity activity) {
        Logger.methodStartWithArgs(logTag,"unregisterOnBackInvokedCallback",null,activity);
        // Skipped when no callback has ever been created, so calling it before any registration
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback!=null) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        Logger.methodEnd(logTag,"unregisterOnBackInvokedCallback",null);
    }
}
