/*
 * Checks that broadcasts sent to the app's own package reach the listener set on the receiver.
 * Each event type has one action, formed from a fixed prefix plus the enum constant name, and the
 * events must arrive in enum order. An unknown action must be ignored, and once the listener is
 * cleared, nothing more is delivered.
 */
package com.ixvano.android.openidconnectsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocomoIdEventReceiverTest {

    private static void send(String action) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        // Runs the queued main-looper work, so the broadcast has been handled before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The listener is set through a static method and would otherwise carry over into later
        // tests.
        DocomoIdEventReceiver.setListener(null);
    }

    @Test
    public void broadcastsReachTheListener() {
        List<DocomoIdEventReceiver.DocomoIdEventType> received = new ArrayList<>();
        DocomoIdEventReceiver.setListener(received::add);
        for (DocomoIdEventReceiver.DocomoIdEventType type : DocomoIdEventReceiver.DocomoIdEventType.values()) {
            send("com.ixvano.android.idmanager.action." + type.name());
        }
        send("com.ixvano.android.idmanager.action.OTHER");
        assertEquals(Arrays.asList(DocomoIdEventReceiver.DocomoIdEventType.values()), received);

        DocomoIdEventReceiver.setListener(null);
        send("com.ixvano.android.idmanager.action.DOCOMOID_REMOVED");
        // The count is still 4, the number of enum values, so the broadcast sent after clearing
        // was dropped.
        assertEquals(4, received.size());
    }
}
