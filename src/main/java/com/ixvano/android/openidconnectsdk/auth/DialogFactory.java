/*
 * Builds AlertDialogs with a title, a message and two buttons from resource IDs, optionally adding
 * an inflated layout that holds a checkbox. Both methods log entry and exit around the build. Both
 * return the created dialog without showing it, so the caller must call show().
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import authorization.LayoutResId;
import authorization.ViewResId;
import logging.Logger;

class DialogFactory {
    private static final String TAG = "DialogFactory";

    /**
     * The checked-change listener is attached after setChecked, so setting the initial state does
     * not fire it. The inflated layout must contain a CheckBox under the looked-up ID; otherwise
     * the cast or setText call fails.
     */
    static AlertDialog createCheckboxDialog(Context context, int titleId, int bodyId, int okId, int cancelId, int checkboxId, boolean checkboxChecked, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener, CompoundButton.OnCheckedChangeListener checkedListener) {
        Logger.logEnter(TAG, "generateAlertDialog", null, context, titleId, bodyId, okId, cancelId, checkboxId, checkboxChecked, okClickListener, cancelClickListener, checkedListener);

        LayoutInflater li = LayoutInflater.from(context);
        // The view is inflated with a null parent, so no parent layout params are applied to its
        // root. The dialog hosts the view through setView.
        View promptsView = li.inflate(LayoutResId.resourceId , null);
        CheckBox checkbox = (CheckBox) promptsView.findViewById(ViewResId.resourceId);
        checkbox.setText(context.getText(checkboxId));
        checkbox.setChecked(checkboxChecked);
        checkbox.setOnCheckedChangeListener(checkedListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Because the dialog is not cancelable, the back key and outside touches cannot dismiss
        // it, and the user must press one of the two buttons.
        builder
                .setTitle(titleId)
                .setView(promptsView)
                .setMessage(bodyId)
                .setPositiveButton(okId, okClickListener)
                .setNegativeButton(cancelId, cancelClickListener)
                .setCancelable(false);

        AlertDialog alertDialog = builder.create();

        Logger.logExit(TAG, "generateAlertDialog", null, alertDialog);
        return alertDialog;
    }

    /**
     * This builds the same non-cancelable two-button dialog without the custom view, for a plain
     * confirm or decline prompt.
     */
    static AlertDialog createSimpleDialog(Context context, int titleId, int bodyId, int okId, int cancelId, DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {
        Logger.logEnter(TAG, "generateAlertDialog", null, context, titleId, bodyId, okId, cancelId, okClickListener, cancelClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(bodyId);
        builder.setPositiveButton(okId, okClickListener);
        builder.setNegativeButton(cancelId, cancelClickListener);
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();

        Logger.logExit(TAG, "generateAlertDialog", null, alertDialog);
        return alertDialog;
    }
}
