/*
 * Supplies the current time, in milliseconds, through getMillis.
 */
package com.ixvano.android.openidconnectsdk.auth;

interface  Clock{
    long getMillis();
}
