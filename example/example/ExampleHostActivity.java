package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import authorization.AuthorizationManager;

/**
 * A host app's part: asks for an authorization code and prints the result and the elements of
 * the token request. The endpoints and the client ID come from the start intent.
 */
public class ExampleHostActivity extends Activity {

    static final int REQUEST_AUTH_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String endpoint = getIntent().getStringExtra("endpoint");
        AuthorizationManager.GetAuthCodeRequest request = new AuthorizationManager.GetAuthCodeRequest(
                getIntent().getStringExtra("clientId"), "https://localhost/callback", "openid",
                null, null, null, null, null, null,
                endpoint + "/authorize", endpoint + "/token", endpoint + "/userinfo",
                null, null, null, 0, getIntent().getStringExtra("flowControlUri"));
        request.confEndpointUri = endpoint + "/conf";
        AuthorizationManager.getInstance(this).getAuthCode(this, REQUEST_AUTH_CODE, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int result = data.getIntExtra("result", Integer.MIN_VALUE);
        System.out.println("result " + result);
        if (result == 0) {
            System.out.println("token request elements " + AuthorizationManager.getInstance(this).getTokenReqElements());
        }
    }
}
