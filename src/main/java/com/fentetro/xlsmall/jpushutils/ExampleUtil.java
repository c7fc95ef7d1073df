/*
 * Two push helpers: a check that a tag or alias is non-empty and uses only allowed characters, and
 * a toast that can be shown from any thread.
 */
package com.fentetro.xlsmall.jpushutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 推送相关的小工具
 */
public class ExampleUtil {

    /**
     * 别名和标签只能由字母、数字、汉字、下划线和 !@#$&*+=.| 组成
     */
    public static boolean isValidTagAndAlias(String s) {
        // For example, "vip_1" passes, while "vip 1" and the empty string fail.
        return !TextUtils.isEmpty(s) && s.matches("^[\\u4E00-\\u9FA5\\w!@#$&*+=.|]+$");
    }

    public static void showToast(final String toast, final Context context) {
        // Posting to the main looper lets callers on background threads show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
