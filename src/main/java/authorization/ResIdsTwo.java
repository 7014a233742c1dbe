package authorization;

/**
 * Exposes a library view ID resource as a plain constant.
 */
public final class ResIdsTwo {

    public static final int resourceId = com.ixvano.android.openidconnectsdk.custom.R.id.menuImageLogout;

}
