/*
 * Exposes the custom menu button layout resource ID as a constant.
 */
package authorization;

public final class LayoutResId {

	public static final int resourceId = com.ixvano.android.openidconnectsdk.custom.R.layout.d_activity_custom_menu_button;

}
