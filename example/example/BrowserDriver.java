package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ixvano.android.openidconnectsdk.auth.AuthWebViewActivity;
import com.ixvano.android.openidconnectsdk.auth.RedirectActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.Security;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import keystore.DeviceKeyStoreProvider;

/**
 * Plays the device's and the user's part in runs under Robolectric: installs the keystore
 * stand-in, opens the page the library asks for in AuthWebViewActivity and hands the sign-in
 * stand-in's redirect to its WebViewClient, then brings the redirect back through RedirectActivity.
 */
public final class BrowserDriver {

    private BrowserDriver() {
    }

    /**
     * Installs the keystore stand-in, turns the library's analytics off through the application
     * meta-data as a host's manifest would, and gives the active network internet access.
     */
    public static void prepareDevice() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStoreProvider());
        }
        Application application = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putBoolean("oidcsdk_measurement_protocol_collection_deactivated", true);
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** An https address on this machine that nothing answers. */
    public static String unusedHttpsEndpoint() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "https://localhost:" + socket.getLocalPort();
        }
    }

    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the activity as the system does: one that finishes in onCreate is neither started
     * nor resumed.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        return controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume().visible();
    }

    /** Waits until the host starts an activity for result, and takes it off both start queues. */
    public static ShadowActivity.IntentForResult awaitStartForResult(Activity host) {
        ShadowActivity.IntentForResult started = null;
        // Plain starts are queued here too, with request code -1.
        while (started == null || started.requestCode < 0) {
            await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
            started = shadowOf(host).getNextStartedActivityForResult();
        }
        shadowOf(host).getNextStartedActivity();
        return started;
    }

    /** Waits until the activity opens a browser, which it returns, or finishes, giving null. */
    public static Intent awaitBrowser(Activity activity) {
        await(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivity() != null);
        return activity.isFinishing() ? null : shadowOf(activity).getNextStartedActivity();
    }

    /** Loads the page in AuthWebViewActivity and returns the intent its WebViewClient starts. */
    public static Intent answerInWebView(Intent browser, Function<Uri, Uri> server) {
        Activity page = Robolectric.buildActivity(AuthWebViewActivity.class, browser).setup().get();
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Uri redirect = server.apply(Uri.parse(shadowOf(webView).getLastLoadedUrl()));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(redirect));
        return shadowOf(page).getNextStartedActivity();
    }

    /** Runs RedirectActivity on the redirect and returns the intent it starts. */
    public static Intent redirect(Intent redirect) {
        return shadowOf(Robolectric.buildActivity(RedirectActivity.class, redirect).setup().get()).getNextStartedActivity();
    }

    /** Hands the redirect to the waiting activity, as the system does, and returns its result. */
    public static Intent deliver(ActivityController<? extends Activity> controller, Intent intent) {
        controller.pause().stop().newIntent(intent).restart().resume();
        await(() -> controller.get().isFinishing());
        return shadowOf(controller.get()).getResultIntent();
    }

    /** The whole browser step: the activity's page answered by the server, up to its result. */
    public static Intent signIn(ActivityController<? extends Activity> controller, Function<Uri, Uri> server) {
        Intent browser = awaitBrowser(controller.get());
        if (browser == null) {
            return shadowOf(controller.get()).getResultIntent();
        }
        return deliver(controller, redirect(answerInWebView(browser, server)));
    }

    private static WebResourceRequest request(Uri uri) {
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
