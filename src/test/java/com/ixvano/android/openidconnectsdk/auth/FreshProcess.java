package com.ixvano.android.openidconnectsdk.auth;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import app.crypto.KeyStoreAliasManager;
import app.crypto.RpCookieStore;
import authorization.AuthorizationManager;

/**
 * Robolectric gives each test a new application but keeps static fields, so the library's
 * singletons would keep the previous test's application; this clears them, as a new process would.
 */
final class FreshProcess {

    private FreshProcess() {
    }

    static void start() throws Exception {
        clear(AuthorizationManager.class, "instance");
        clear(AuthSession.class, "instance");
        clear(Class.forName(AuthSession.class.getName() + "$AuthStorage"), "instanceRef");
        clear(KeyStoreAliasManager.class, "instance");
        clear(RpCookieStore.class, "instance");
        AuthSession.setLastAuthState(0);
        AuthSession.serviceUri = null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        AtomicReference reference = (AtomicReference) field.get(null);
        reference.set(reference.get() instanceof WeakReference ? new WeakReference<>(null) : null);
    }
}
