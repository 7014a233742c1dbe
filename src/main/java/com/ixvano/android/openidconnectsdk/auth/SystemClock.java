package com.ixvano.android.openidconnectsdk.auth;

/**
 * Clock backed by the device wall clock. Use INSTANCE.
 */
class SystemClock implements Clock {

    public static final SystemClock INSTANCE = new SystemClock();

    /**
     * Singleton - use {@link #INSTANCE}
     */
    private SystemClock() {
        // singleton, do not allow instantiation
    }

    /**
     * Wall-clock time in milliseconds since the epoch. It moves if the device time is changed.
     */
    @Override
    public long getMillis() {
        return java.lang.System.currentTimeMillis();
    }

}
