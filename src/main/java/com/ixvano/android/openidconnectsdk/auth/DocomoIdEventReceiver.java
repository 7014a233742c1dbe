/*
 * Maps four broadcast actions to DocomoIdEventType values and forwards each one to a single static
 * listener, which setListener sets or clears. Other actions, and broadcasts that arrive while no
 * listener is set, are ignored.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.Logger;

public class DocomoIdEventReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance shares it, and it stays set until setListener replaces
     * it.
     */
    private static DocomoIdEventListener listener;

    /**
     * Sets the listener that receives the events; null clears it.
     */
    public static void setListener(DocomoIdEventListener eventListener) {
        listener = eventListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.d("DocomoIdEventReceiver onReceive:" + action);
        // Each comparison calls equals on the constant, so a null action matches none of them and
        // is ignored.
        if ("com.ixvano.android.idmanager.action.DOCOMOID_AUTHENTICATED".equals(action)) {
            if (listener == null) return;
            listener.onDocomoIdEvent(DocomoIdEventType.DOCOMOID_AUTHENTICATED);
        } else if ("com.ixvano.android.idmanager.action.DOCOMOID_REMOVED".equals(action)) {
            if (listener == null) return;
            listener.onDocomoIdEvent(DocomoIdEventType.DOCOMOID_REMOVED);
        } else if ("com.ixvano.android.idmanager.action.DOCOMOID_INVALIDATE".equals(action)) {
            if (listener == null) return;
            listener.onDocomoIdEvent(DocomoIdEventType.DOCOMOID_INVALIDATE);
        } else if ("com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT".equals(action)) {
            if (listener == null) return;
            listener.onDocomoIdEvent(DocomoIdEventType.DOCOMOID_SET_DEFAULT);
        }
    }

    /**
     * One value for each handled action, in the order onReceive tests them.
     */
    public enum DocomoIdEventType {
        DOCOMOID_AUTHENTICATED,
        DOCOMOID_REMOVED,
        DOCOMOID_INVALIDATE,
        DOCOMOID_SET_DEFAULT
    }

    public interface DocomoIdEventListener {
        void onDocomoIdEvent(DocomoIdEventType type);
    }
}
