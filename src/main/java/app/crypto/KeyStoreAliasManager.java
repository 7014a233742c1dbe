/*
 * Tracks which of two fixed keystore alias names is current. The choice is stored under
 * "current_keystore_alias" in the "dac_inf" preferences, and "dac_jwt_rsa_key_alias" is assumed
 * when nothing is stored. getTempKeyStoreAlias returns the other name without changing anything,
 * and changeCurrentKeyStoreAlias makes that other name current, so calling them in that order
 * turns the temp alias into the current one. A lock guards each read of the preference.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import logging.Logger;

public class KeyStoreAliasManager {

    private static final String TAG = "KeyStoreAliasManager";
    /**
     * The instance is held only weakly: once no caller keeps a manager, getInstance builds a new
     * one with its own lock.
     */
    private static final AtomicReference<WeakReference<KeyStoreAliasManager>> instance =
            new AtomicReference<>(new WeakReference<>(null));
    private final SharedPreferences prefs;
    private final ReentrantLock lock;

    private KeyStoreAliasManager(@NonNull Context context) {
        Logger.logConstructor(TAG, "KeyStoreAliasManager", this);
        prefs = context.getApplicationContext().getSharedPreferences("dac_inf", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
    }

    public static KeyStoreAliasManager getInstance(@NonNull Context context) {
        KeyStoreAliasManager ins = instance.get().get();
        if (ins == null) {
            ins = new KeyStoreAliasManager(context.getApplicationContext());
            instance.set(new WeakReference<>(ins));
        }

        return ins;
    }

    /**
     * Maps "dac_jwt_rsa_key_alias" to "dac_jwt_rsa_key_alias_2", and maps any other value,
     * including "_2", back to the first name.
     */
    private String getOppositeKeyStoreAlias(String currentAlias) {
        Logger.logEntryArgs(TAG, "getOppositeKeyStoreAlias", this, currentAlias);
        String opposite = "dac_jwt_rsa_key_alias";
        if (currentAlias.equals("dac_jwt_rsa_key_alias")) {
            opposite = "dac_jwt_rsa_key_alias_2";
        }
        Logger.logExitValue(TAG, "getOppositeKeyStoreAlias", this, opposite);

        return opposite;
    }

    public void changeCurrentKeyStoreAlias() {
        Logger.logEntry(TAG, "changeCurrentKeyStoreAlias", this);
        lock.lock();
        try {
            String currentAlias = prefs.getString("current_keystore_alias", "dac_jwt_rsa_key_alias");
            currentAlias = getOppositeKeyStoreAlias(currentAlias);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_keystore_alias", currentAlias);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getTempKeyStoreAlias already sees the new value.
            editor.apply();
        } finally {
            lock.unlock();
        }
        Logger.logExit(TAG, "changeCurrentKeyStoreAlias", this);
    }

    @NonNull
    public String getTempKeyStoreAlias() {
        Logger.logEntry(TAG, "getTempKeyStoreAlias", this);

        String temp;
        lock.lock();
        try {
            temp = prefs.getString("current_keystore_alias", "dac_jwt_rsa_key_alias");
            temp = getOppositeKeyStoreAlias(temp);
        } finally {
            lock.unlock();
        }

        Logger.logExitValue(TAG, "getTempKeyStoreAlias", this, temp);

        return temp;
    }
}
