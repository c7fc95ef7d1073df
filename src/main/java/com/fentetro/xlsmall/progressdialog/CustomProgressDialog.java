/*
 * Builds a loading dialog from a layout, filling its image with the given drawable resource and
 * its text with the message.
 */
package com.fentetro.xlsmall.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentetro.xlsmall.R;

/**
 * 加载中对话框：图片和提示文字
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context, String message, int drawableId) {
        super(context);
        // The title feature has to be dropped before setContentView fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        ((ImageView) findViewById(R.id.iv_progress)).setImageResource(drawableId);
        ((TextView) findViewById(R.id.tv_progress)).setText(message);
        // Touches outside the dialog don't close it; the back key still can, since cancelable is
        // left at its default.
        setCanceledOnTouchOutside(false);
    }
}
