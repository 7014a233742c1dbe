package authorization;

/**
 * Exposes the string resource IDs of the ID app induction dialog as plain constants.
 */
public final class DialogMessages {

    public static final int title = com.ixvano.android.openidconnectsdk.custom.R.string.d_id_induction_title;

    public static final int message = com.ixvano.android.openidconnectsdk.custom.R.string.d_id_induction_message;

    public static final int positiveButton = com.ixvano.android.openidconnectsdk.custom.R.string.d_id_induction_positive;

    public static final int negativeButton = com.ixvano.android.openidconnectsdk.custom.R.string.d_id_induction_negative;

    public static final int checkBoxText = com.ixvano.android.openidconnectsdk.custom.R.string.d_id_induction_checkbox;

}
