/*
 * Exposes the logout menu image view ID as a constant.
 */
package authorization;

public final class ViewResId {

    public static final int resourceId = com.ixvano.android.openidconnectsdk.custom.R.id.menuImageLogout;

}
