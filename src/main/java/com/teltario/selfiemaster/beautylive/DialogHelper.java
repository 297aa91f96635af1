package com.teltario.selfiemaster.beautylive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.teltario.selfiemaster.R;

/**
 * Gives the app's alert dialogs their button colour. Call it after show(): AlertDialog creates its
 * buttons only then.
 */
public class DialogHelper {

    public static void styleDialog(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        int color = dialog.getContext().getColor(R.color.dialog_button_text_color);
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL};
        for (int w : which) {
            Button button = dialog.getButton(w);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }
}
