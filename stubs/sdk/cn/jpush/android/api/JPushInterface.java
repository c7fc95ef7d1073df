/*
 * Stand-in for the push SDK (JPush), which no registry serves: see README.
 * No push service is reached. It keeps what the app sets (the alias, notification builders) and
 * names the broadcasts and extras that the push service sends the app's receiver.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.util.Set;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static boolean debugMode;
    private static String alias;
    private static final SparseArray<BasicPushNotificationBuilder> builders = new SparseArray<>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d("JPush", "init " + context.getPackageName());
        }
    }

    /**
     * Answers the callback on the main thread: 0 when the alias is accepted (1 to 40 characters),
     * 6003 when it is not.
     */
    public static void setAliasAndTags(Context context, final String newAlias, final Set<String> newTags,
                                       final TagAliasCallback callback) {
        // Tags are never checked or kept here, and a null or empty alias both answer 6003. The
        // real push SDK leaves the alias unchanged for null and clears it for an empty string.
        final int code = newAlias != null && !newAlias.isEmpty() && newAlias.length() <= 40 ? 0 : 6003;
        if (code == 0) {
            alias = newAlias;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(code, newAlias, newTags);
            }
        });
    }

    public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
        builders.put(id, builder);
    }

    /** The alias that the push service now delivers to. */
    public static String getAlias() {
        return alias;
    }

    public static BasicPushNotificationBuilder getPushNotificationBuilder(int id) {
        return builders.get(id);
    }
}
