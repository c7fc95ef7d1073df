/*
 * Stand-in for the push SDK (JPush), which no registry serves: see README.
 * The style of the notifications that name this builder's id.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
