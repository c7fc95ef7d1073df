/*
 * Checks how pushes reach the app: a broadcast with a push action, a JSON extra holding a Type
 * number, and a title. A notification received while the web screen is open asks, in a dialog
 * titled with the push, whether to open that Type's list page. A notification the user opened
 * starts the web screen on it.
 */
package com.fentetro.xlsmall.jpushutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.R;
import com.fentetro.xlsmall.TestSupport;
import com.fentetro.xlsmall.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Pushes arrive as the push service broadcasts them to the receiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private static void push(String action, int type, String title) {
        // The extra is JSON such as {"Type":3}. setPackage delivers the broadcast to this app
        // only.
        TestSupport.app().sendBroadcast(new Intent(action).setPackage(TestSupport.app().getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"Type\":" + type + "}")
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, title));
        // Idling the main looper lets the receiver run and show its dialog before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedNotificationAsksToOpenItsListPage() {
        Intent intent = new Intent(TestSupport.app(), WebViewActivity.class).putExtra("Url", "http://localhost:18080/#/home");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ShadowWebView webView = shadowOf((WebView) web.findViewById(R.id.wv_webview_home));
        // Kept so the test can show that cancelling the dialog leaves the web view's URL
        // unchanged.
        String home = webView.getLastLoadedUrl();

        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 3, "您有一个新订单");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您有一个新订单", ((TextView) dialog.findViewById(R.id.tv_hs_name)).getText().toString());
        dialog.findViewById(R.id.tv_cancle).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(home, webView.getLastLoadedUrl());

        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 3, "您有一个新订单");
        // Confirming loads Type 3's list page into the web view that is already open.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_sure).performClick();
        assertEquals(HappGPAppLication.baseUrl + "#/group/orderList?type=2", webView.getLastLoadedUrl());
    }

    @Test
    public void openedNotificationOpensTheWebScreenOnItsListPage() {
        // Type 1 maps to the #/group/myCommunity page.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, 1, "拼团成功");
        Intent opened = TestSupport.nextStarted();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The receiver starts the screen from a context that is not an activity, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Robolectric only records started activities, so the test builds one from the recorded
        // intent to see which URL it loads.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        assertEquals(HappGPAppLication.baseUrl + "#/group/myCommunity",
                shadowOf((WebView) web.findViewById(R.id.wv_webview_home)).getLastLoadedUrl());
    }
}
