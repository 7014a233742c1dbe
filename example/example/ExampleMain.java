/*
 * Runs the example host end to end in one JUnit test under Robolectric. prepareDevice comes first,
 * so the keystore provider, the analytics meta-data and the network capability are in place before
 * the host's onCreate calls AuthorizationManager. The activity the host starts for result is then
 * launched as AuthenticationActivity. Its browser step is answered by SignInServer.redirectFor,
 * and the final intent goes back to the host's onActivityResult.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.ixvano.android.openidconnectsdk.auth.AuthenticationActivity;

import signin.SignInServer;

/**
 * Runs the example host under Robolectric with the stand-ins (-DclientId=... picks the client ID):
 * mvn -B test -Dtest=ExampleMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        BrowserDriver.prepareDevice();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra("endpoint", BrowserDriver.unusedHttpsEndpoint())
                .putExtra("clientId", System.getProperty("clientId", "example-client"));
        Activity host = Robolectric.buildActivity(ExampleHostActivity.class, start).setup().get();
        // Plain starts, which carry request code -1, are skipped, so this is the first start made
        // with a non-negative request code.
        ShadowActivity.IntentForResult auth = BrowserDriver.awaitStartForResult(host);
        // If AuthenticationActivity finishes in onCreate, signIn finds no browser and returns that
        // activity's result intent as it stands.
        ActivityController<AuthenticationActivity> controller = BrowserDriver.launch(AuthenticationActivity.class, auth.intent);
        shadowOf(host).receiveResult(auth.intent, Activity.RESULT_OK, BrowserDriver.signIn(controller, SignInServer::redirectFor));
    }
}
