/*
 * Handles push broadcasts by first reading an integer Type from the push's JSON extras. A received
 * notification is rebroadcast under the app's own action with Type and Title. An opened
 * notification starts WebViewActivity with that Type.
 */
package com.fentetro.xlsmall.jpushutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.fentetro.xlsmall.activity.WebViewActivity;

import org.json.JSONObject;

/**
 * 推送接收：收到通知广播给 WebViewActivity（Type、Title），点击通知打开对应的列表页
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Type stays 0 when the JSON extras are absent, unparsable or have no Type, because the
        // exception is caught and both branches below still run.
        int type = 0;
        try {
            type = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA)).getInt("Type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Intent jpush = new Intent("com.fentetro.xlsmall.jpush");
            jpush.putExtra("Type", type);
            jpush.putExtra("Title", bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
            context.sendBroadcast(jpush);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent web = new Intent(context, WebViewActivity.class);
            web.putExtra("Type", type);
            // A receiver's context is not an activity, so starting one needs NEW_TASK.
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }
}
