/*
 * Shows a themed alert whose positive button opens LoginRegister and whose negative button only
 * dismisses.
 */
package com.talbetix.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.view.ContextThemeWrapper;

import com.talbetix.android.LoginRegister;
import com.talbetix.android.R;

/**
 * Dialog asking the user to log in before using a members-only page.
 */
public class LoginPrompt {

    public static void show(final Activity activity) {
        // The wrapper applies the AlertDialogButton style to the dialog built from this activity.
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogButton))
                .setTitle(R.string.hello)
                .setIcon(R.drawable.ic_hello_vino)
                .setMessage(R.string.login_required)
                .setPositiveButton(R.string.login_register, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The captured activity starts the login screen; the dialog closes itself
                        // after the click.
                        LoginRegister.launch(activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }
}
