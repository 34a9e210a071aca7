/*
 * Wraps an AlertDialog.Builder. The setters only configure the builder, so they must come before
 * show, which builds and displays the dialog and keeps it so dismiss can close it later.
 */
package com.alvolor.helpchatter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a title, a message and up to two buttons.
 */
public class AlertPopup {
    private final AlertDialog.Builder builder;
    /**
     * Null until show runs; each show replaces it with a new dialog from the same builder.
     */
    private AlertDialog dialog;

    public AlertPopup(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public void setTitle(int titleId) {
        builder.setTitle(titleId);
    }

    public void setMessage(int messageId) {
        builder.setMessage(messageId);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
    }

    public void show() {
        dialog = builder.show();
    }

    public void dismiss() {
        // Before any show there is no dialog, so dismiss does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
