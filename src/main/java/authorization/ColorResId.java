/*
 * Exposes one color resource ID from the custom SDK resources as a constant.
 */
package authorization;

public final class ColorResId {

	/** リソースID. */
	public static final int resourceId = com.ixvano.android.openidconnectsdk.custom.R.color.d_aaa_red;

}
