/*
 * Reads RP session entries from the "dac_inf" preferences and picks a free key alias for a new
 * entry. loadCookies rebuilds the entries from indexed keys, and nextAvailableAlias checks their
 * aliases against a fixed pool of 22 names. Instances are shared through a weakly held reference,
 * and each instance guards its preference reads with its own lock.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixvano.android.openidconnectsdk.auth.ErrorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import logging.Logger;

/**
 * <p>概要:OIDC のRPセッション管理クラス
 *
 */
public class RpCookieStore {

    private static final String TAG = "RpCookieStore";
    private static final AtomicReference<WeakReference<RpCookieStore>> instance =
            new AtomicReference<>(new WeakReference<>(null));
    /**
     * The order decides the choice, because nextAvailableAlias hands out the earliest unused name.
     * These names differ from the two that KeyStoreAliasManager switches between.
     */
    private final static String[] ALIASES = new String[] {
            "dac_jwt_rsa_key_alias_multi_1",
            "dac_jwt_rsa_key_alias_multi_2",
            "dac_jwt_rsa_key_alias_multi_3",
            "dac_jwt_rsa_key_alias_multi_4",
            "dac_jwt_rsa_key_alias_multi_5",
            "dac_jwt_rsa_key_alias_multi_6",
            "dac_jwt_rsa_key_alias_multi_7",
            "dac_jwt_rsa_key_alias_multi_8",
            "dac_jwt_rsa_key_alias_multi_9",
            "dac_jwt_rsa_key_alias_multi_10",
            "dac_jwt_rsa_key_alias_multi_11",
            "dac_jwt_rsa_key_alias_multi_12",
            "dac_jwt_rsa_key_alias_multi_13",
            "dac_jwt_rsa_key_alias_multi_14",
            "dac_jwt_rsa_key_alias_multi_15",
            "dac_jwt_rsa_key_alias_multi_16",
            "dac_jwt_rsa_key_alias_multi_17",
            "dac_jwt_rsa_key_alias_multi_18",
            "dac_jwt_rsa_key_alias_multi_19",
            "dac_jwt_rsa_key_alias_multi_20",
            "dac_jwt_rsa_key_alias_multi_21",
            "dac_jwt_rsa_key_alias_multi_22",
    };
    private final SharedPreferences prefs;
    private final ReentrantLock lock;

    /**
     * RPセッション管理のシングルトン構成のためコンストラクタを隠蔽する
     *
     * @param context アプリケーションコンテキスト
     */
    private RpCookieStore(@NonNull Context context) {
        Logger.logConstructor(TAG, ErrorUtils.getCurrentMethodName(), this);
        // This is the same preference file KeyStoreAliasManager uses. getInstance passes the
        // application context, so the store keeps no activity alive.
        prefs = context.getSharedPreferences("dac_inf", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
    }

    /**
     * RPセッション管理のシングルトン構成のためコンストラクタを隠蔽しているので、こちらから取得する
     *
     * @param context アプリケーションコンテキスト
     * @return RPセッション管理クラスのインスタンス
     */
    public static RpCookieStore getInstance(@NonNull Context context) {
        // A null here means no instance exists yet or the last one was collected, and a new one
        // then takes its place.
        RpCookieStore service = instance.get().get();
        if (service == null) {
            service = new RpCookieStore(context.getApplicationContext());
            instance.set(new WeakReference<>(service));
        }
        return service;
    }

    /**
     * シェアドプリファレンスからCookie群を取り出してRpCookieに変換して返す
     *
     * @return CookieのMap
     */
    private Map<String, RpCookie> loadCookies() {
        Logger.logEntry(TAG, ErrorUtils.getCurrentMethodName(), this);
        Map<String, RpCookie> result = new HashMap<>();

        lock.lock();
        try {
            // Entries live under keys ending in 0 to count-1. With no count stored, the loop does
            // not run and an empty map is returned.
            int count = prefs.getInt("rp_cookie_multi_number", 0);
            for (int i = 0; i < count; i++) {
                String id = prefs.getString("rp_cookie_multi_id_" + i, "");
                if (TextUtils.isEmpty(id)) { continue; }

                String otp = prefs.getString("rp_cookie_multi_rp_otp_" + i, "");
                String authState = prefs.getString("rp_cookie_multi_rp_auth_state_" + i, "");
                String alias = prefs.getString("rp_cookie_multi_alias_" + i, "");
                // An entry missing any part is skipped rather than reported, so the map can hold
                // fewer than count entries.
                if (TextUtils.isEmpty(otp) || TextUtils.isEmpty(authState) || TextUtils.isEmpty(alias)) { continue; }

                RpCookie cookie = new RpCookie(otp, authState, alias);
                // If two indexes carry the same id, only the later one stays in the map.
                result.put(id, cookie);
            }
        } finally {
            lock.unlock();
        }

        Logger.logExit(TAG, ErrorUtils.getCurrentMethodName(), this);

        return result;
    }

    /**
     * RP用に次に使用可能なキーエイリアスを返す
     *
     * @param rpAlias RP用のキーエイリアス
     * @return RP用のキーエイリアス
     */
    public String nextAvailableAlias(String rpAlias) {
        Logger.logEntryArgs(TAG, ErrorUtils.getCurrentMethodName(), this, rpAlias);

        Map<String, RpCookie> cookies = loadCookies();
        String availableAlias = "";
        List<String> usingAlias = new ArrayList<>();
        for(Map.Entry<String, RpCookie> entry : cookies.entrySet()) {
            usingAlias.add(entry.getValue().getAlias());
        }
        // rpAlias counts as taken as well, so the result never equals it.
        if (!TextUtils.isEmpty(rpAlias)) { usingAlias.add(rpAlias); }
        // Example: entries using multi_1 and multi_2 plus rpAlias multi_3 give multi_4. If all 22
        // names are taken, the loop finds nothing and the empty string is returned.
        for (String alias : ALIASES) {
            if (!usingAlias.contains(alias)) {
                availableAlias = alias;
                break;
            }
        }

        Logger.logExitValue(TAG, ErrorUtils.getCurrentMethodName(), this, availableAlias);
        return availableAlias;
    }

}
