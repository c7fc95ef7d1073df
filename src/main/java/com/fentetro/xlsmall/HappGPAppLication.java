/*
 * Starts the analytics and push SDKs when the process starts and keeps app-wide state in static
 * fields. These hold the server address and endpoint paths that screens join into request URLs,
 * the app keys, and a list of open activities that screens add themselves to and remove themselves
 * from. A lifecycle callback counts started minus stopped activities. When that count reaches zero
 * outside a configuration change, it marks the app as backgrounded. The next resume with exactly
 * one started activity sends the checkMobile broadcast that LoginActivity listens for. The String
 * fields get no value here and stay null until assigned elsewhere.
 */
package com.fentetro.xlsmall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;

public class HappGPAppLication extends Application {

    /**
     * Prefix of every request URL LoginActivity builds; an endpoint path such as mobile_check or
     * userRegister and the result of CheckUtil.checkSign are appended to it.
     */
    public static String baseUrl;
    public static String mobile_check;
    public static String wx_check;
    public static String userRegister;
    /**
     * Activities in the order they were added; getActivity returns the last one. finishActivity
     * does not shrink the list, so each activity must also call removeActivity, as LoginActivity
     * does in onDestroy.
     */
    public static List<Activity> activity = new ArrayList<Activity>();
    public static String wxApp_id;
    public static String wxApp_secret;
    public static String appKey;

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the SDK init calls, so getContext returns this application from here on.
        mContext = this;
        JAnalyticsInterface.init(mContext);
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        //后台拉起回来时的回调
        initBackgroundCallBack();
    }

    public static Context getContext() {
        return mContext;
    }


    /**
     * 关闭所有activity
     */
    public static void finishActivity() {
        // Finishes every non-null entry but leaves them all in the list.
        for (int i = 0; i < activity.size(); i++) {
            if (null != activity.get(i)) {
                activity.get(i).finish();
            }
        }
    }

    /**
     * 获取全局 Activity
     */
    public static Activity getActivity() {
        // An empty list gives null, so callers must check the result.
        if (activity.size() > 0) {
            return activity.get(activity.size() - 1);
        }
        return null;
    }

    public static void removeActivity(Activity _activity) {
        activity.remove(_activity);
    }


    /**
     * Starts minus stops: the app's activities that are visible. 0 while the app is in the background.
     */
    private int appCount = 0;
    /** Set when the count falls to 0, cleared when the app comes back to the foreground. */
    private boolean background = false;

    /**
     * 注册后台的回调
     */
    private void initBackgroundCallBack() {
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
            @Override
            public void onActivityStarted(Activity activity) {
                appCount++;
            }
            @Override
            public void onActivityResumed(Activity activity) {
                // Fires once when the app comes back from the background, not when one of its
                // activities opens another.
                if (appCount == 1 && background) {
                    background = false;
                    Log.e("后台拉到了前台", "onActivityResumed");
                    Intent intent =new Intent("com.fentetro.xlsmall.checkMobile");
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A configuration change such as rotation stops and restarts an activity, so the
                // count briefly hits zero. The isChangingConfigurations check keeps that from
                // being taken as going to the background.
                appCount--;
                if (appCount == 0 && !activity.isChangingConfigurations()) {
                    background = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
