/*
 * Shows the update UI, but only on an Activity that is not finishing. Mode 2 (forced) opens a
 * non-cancelable progress dialog and at once starts a DownLoadTask whose progress drives the bar.
 * Any other mode asks the user first, and accepting re-enters show in mode 2, so both paths share
 * one download flow.
 */
package com.fentetro.xlsmall.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;

class UpdateDialog {

    static void show(final Context context, final String content, final String downloadUrl, int mode) {
        // Non-Activity contexts and finishing Activities get nothing, so a check that returns
        // after the screen closes shows no window.
        if (isContextValid(context)) {
            if (mode == Constants.APK_MODE_FOCUS + 1) {
                // The bar is determinate with a maximum of 100, matching DownLoadTask's percent
                // values, and the user cannot dismiss it.
                final MaterialDialog focusDialog = new MaterialDialog.Builder(context)
                        .title("发现您有新版本")
                        .content(content)
                        .progress(false, 100, true)
                        .cancelable(false)
                        .show();
                DownLoadTask task = new DownLoadTask(context);
                task.setProgressUpdateCallback(new DownLoadTask.ProgressUpdateCallback() {
                    @Override
                    public void onProgress(int process) {
                        focusDialog.setProgress(process);
                        // Reaching 100 closes the dialog just before DownLoadTask's onPostExecute
                        // launches the installer.
                        if (process == 100) {
                            focusDialog.dismiss();
                        }
                    }
                });
                task.execute(downloadUrl);
            } else {
                Dialog dialog = new AlertDialogWrapper.Builder(context)
                        .setTitle("发现您有新版本")
                        .setMessage(content)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accepting reuses the forced path, so the download runs behind a
                                // non-cancelable progress dialog.
                                show(context, content, downloadUrl, Constants.APK_MODE_FOCUS+1);
                            }
                        })
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                // Touching outside does not close the prompt; the user has to answer with a
                // button.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    private static boolean isContextValid(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }
}
