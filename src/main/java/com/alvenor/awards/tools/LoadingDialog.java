/*
 * Keeps one shared progress dialog bound to the current activity and reference-counts show and
 * hide calls, so overlapping operations keep it visible until the last one ends. getInstance must
 * be called with the current activity before show or hide; passing a different activity dismisses
 * any dialog left from the previous one and resets the count.
 */
package com.alvenor.awards.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatDialog;

import com.alvenor.awards.R;

public class LoadingDialog {

    private static LoadingDialog instance = null;

    private static Activity activity = null;

    private AppCompatDialog dialog = null;

    /**
     * Number of show calls not yet matched by a hide.
     */
    private int count = 0;

    private LoadingDialog() {

    }

    public static LoadingDialog getInstance(Activity currActivity) {
        if (instance == null)
            instance = new LoadingDialog();

        // A dialog created for another activity is dismissed before the switch.
        if (instance.activity != currActivity)
            instance.dismissDialog();

        instance.activity = currActivity;

        return instance;
    }

    private void dismissDialog() {
        try {
            count = 0;
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        show(true);
    }

    public void show(boolean isCancelable) {
        try {
            // With a null or finishing activity nothing is shown and count stays put; a later hide
            // then takes count to -1, which still dismisses and resets it to 0.
            if (activity != null && !activity.isFinishing()) {
                // isCancelable only takes effect when the dialog is created; later calls reuse the
                // existing dialog with its first setting.
                if (dialog == null) {
                    dialog = new AppCompatDialog(activity);
                    dialog.setCancelable(isCancelable);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.dialog_progress_loading);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling resets the count to zero, so hide calls still pending
                            // afterwards find count at or below zero and only dismiss a null
                            // dialog.
                            LoadingDialog thisInstance = instance;
                            if (thisInstance != null)
                                thisInstance.forceHide();
                        }

                    });
                }
                dialog.show();
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    public void hide() {
        try {
            // Example: two shows bring count to 2; the first hide leaves 1 and the dialog visible,
            // the second reaches 0 and dismisses it.
            if ((--count) <= 0) {
                dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    public void forceHide() {
        dismissDialog();
    }

}
