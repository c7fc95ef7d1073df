/*
 * Drives WebViewActivity under Robolectric against the local AppServer, with a token already
 * stored, and checks what the web screen does. It covers the URL it loads, the loading dialog,
 * where links go, the JavaScript bridge registered as appWebView, the back key and on-screen
 * controls, the pay and notification prompts. Each test builds the activity through open, which
 * also keeps it in the web field so later asserts can reach its views and its finishing state.
 * Answers meant for the page arrive as javascript: URLs loaded into the web view, so tests wait on
 * getLastLoadedUrl or parse it.
 */
package com.fentetro.xlsmall.activity;

import static com.fentetro.xlsmall.TestSupport.waitForUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.R;
import com.fentetro.xlsmall.TestSupport;
import com.fentetro.xlsmall.progressdialog.CustomProgressDialog;
import com.fentetro.xlsmall.untils.PrefsUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Set by open on every call, so it always holds the most recently built activity.
     */
    private WebViewActivity web;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        // Every test starts with this stored token: getToken must echo 'token-42' back, and logout
        // must clear it.
        PrefsUtils.writePrefs(TestSupport.app(), "Token", "token-42");
    }

    private ShadowWebView open(Intent intent) {
        // setClass lets callers pass an intent that holds only extras. Robolectric's setup runs
        // the activity through create, start and resume, so everything it does at startup has
        // happened when this returns: the URL load, the dialogs and the release check.
        web = Robolectric.buildActivity(WebViewActivity.class, intent.setClass(TestSupport.app(), WebViewActivity.class)).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.wv_webview_home));
    }

    private WebViewActivity.JavaScriptInterface bridge(ShadowWebView webView) {
        // The cast fails if the activity registers anything else under that name.
        return (WebViewActivity.JavaScriptInterface) webView.getJavascriptInterface("appWebView");
    }

    @Test
    public void opensTheUrlOrTheListPageWithTheLoadingDialog() throws Exception {
        ShadowWebView webView = open(new Intent().putExtra("Url", "http://localhost:18080/#/home"));
        // Only the pattern can be checked, because the activity appends a timestemp query holding
        // a number to the given Url, such as #/home?timestemp=123.
        assertTrue(webView.getLastLoadedUrl().matches("http://localhost:18080/#/home\\?timestemp=\\d+"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomProgressDialog && loading.isShowing());
        // ShadowWebView loads nothing and never reports a page as finished, so the test calls
        // onPageFinished itself; this must close the loading dialog.
        webView.getWebViewClient().onPageFinished((WebView) web.findViewById(R.id.wv_webview_home), webView.getLastLoadedUrl());
        assertFalse(loading.isShowing());

        // the page's own links stay in the web view, which holds the bridge; a link to another site opens outside
        WebViewClient client = webView.getWebViewClient();
        WebView view = (WebView) web.findViewById(R.id.wv_webview_home);
        assertFalse(client.shouldOverrideUrlLoading(view, HappGPAppLication.baseUrl + "#/group/partakeList"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.com/news"));
        // nextStarted takes the next intent the app started. Here that must be the browser view
        // intent carrying the same URL.
        Intent browser = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/news", browser.getDataString());

        // With no Url extra, Type 2 picks the partake list page, and no timestemp is appended,
        // unlike with a given Url.
        assertEquals(HappGPAppLication.baseUrl + "#/group/partakeList", open(new Intent().putExtra("Type", 2)).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersTokenAndVersionAndGoesBackOrCloses() throws Exception {
        ShadowWebView webView = open(new Intent().putExtra("Url", HappGPAppLication.baseUrl + "#/home"));
        // The argument is JSON naming the page's callback. The answer comes back as
        // javascript:onToken('token-42'), which is the stored token in single quotes.
        bridge(webView).getToken("{\"callBackFunction\":\"onToken\"}");
        // The test waits rather than reading at once, because the answer may be loaded after the
        // bridge call returns.
        waitForUrl(webView, "javascript:onToken('token-42')");
        bridge(webView).getVersion("{\"callBackFunction\":\"onVersion\"}");
        waitForUrl(webView, "javascript:onVersion(");
        String answer = webView.getLastLoadedUrl();
        // The JSON is taken from between the first and the last single quote of the answer, for
        // example javascript:onVersion('{"type":"Android",...}').
        JSONObject version = new JSONObject(answer.substring(answer.indexOf('\'') + 1, answer.lastIndexOf('\'')));
        assertEquals("Android", version.getString("type"));
        assertEquals(1, version.getInt("version"));
        assertEquals("1.0", version.getString("build"));

        // the page calls the bridge on a thread of its own
        final WebViewActivity.JavaScriptInterface bridge = bridge(webView);
        // A one-slot array lets the anonymous thread hand back anything it threw. A captured local
        // variable would have to be final and could not be reassigned.
        final Throwable[] thrown = new Throwable[1];
        Thread pageThread = new Thread() {
            @Override
            public void run() {
                try {
                    bridge.appBack();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        };
        pageThread.start();
        // The test joins the thread before asserting, so thrown[0] is read only after the thread
        // has finished. appBack must not throw when it is called off the main thread.
        pageThread.join();
        assertNull(thrown[0]);
        // Idling the main looper runs whatever appBack posted there. Only after that does the quit
        // dialog exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("是否退出应用？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        bridge(webView).closeApp("");
        assertTrue(web.isFinishing());
    }

    @Test
    public void logoutClearsTokenAndOpensTheLauncher() throws Exception {
        ShadowWebView webView = open(new Intent().putExtra("Url", HappGPAppLication.baseUrl + "#/home"));
        // The test waits for the start because the logout may finish after the call returns. The
        // token is cleared to an empty string, not removed.
        bridge(webView).logoutApp("");
        Intent launcher = TestSupport.waitForStarted();
        assertEquals(WxLoginActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("", PrefsUtils.readPrefs(web, "Token"));
    }

    @Test
    public void screenControls() throws Exception {
        ShadowWebView webView = open(new Intent().putExtra("Type", 3));
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key is not handled by the activity itself. It is forwarded to the page as
        // javascript:appBack().
        assertEquals("javascript:appBack()", webView.getLastLoadedUrl());
        web.findViewById(R.id.tv_webview_load).performClick();
        // Clicking tv_webview_load loads the list page that belongs to Type 3.
        assertEquals(HappGPAppLication.baseUrl + "#/group/orderList?type=2", webView.getLastLoadedUrl());

        // the spinner hands its listener the selected item's view (Robolectric's setSelection hands none)
        Spinner menu = (Spinner) web.findViewById(R.id.sp_webview_sp);
        // Position 1 is the quit entry. Confirming it clears the token and opens WxLoginActivity,
        // as logoutApp does.
        menu.getOnItemSelectedListener().onItemSelected(menu, menu.getAdapter().getView(1, null, menu), 1, 1);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出应用？", shadowOf(quit).getMessage().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm button's work runs on the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WxLoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals("", PrefsUtils.readPrefs(web, "Token"));

        web.findViewById(R.id.tv_title_back).performClick();
        // The title's back view finishes the activity.
        assertTrue(web.isFinishing());
    }

    @Test
    public void alipayOrderCallsThePageBackWithThePayResult() throws Exception {
        ShadowWebView webView = open(new Intent().putExtra("Url", HappGPAppLication.baseUrl + "#/home"));
        // The clock is moved 3001 ms past the screen's start before paying. The test depends on at
        // least that much time having passed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
        // This order cannot be paid here, so the page's callback gets status false with the
        // failure message.
        bridge(webView).appPayOrder("{\"data\":\"app_id=2021000000000000&biz_content=%7B%7D\",\"callBackFunction\":\"onPay\"}");
        waitForUrl(webView, "javascript:onPay(");
        String answer = webView.getLastLoadedUrl();
        JSONObject result = new JSONObject(answer.substring(answer.indexOf('\'') + 1, answer.lastIndexOf('\'')));
        assertFalse(result.getBoolean("status"));
        assertEquals("订单支付失败", result.getString("message"));
    }

    @Test
    public void notificationsOffAsksToOpenTheirSettings() throws Exception {
        // Notifications are turned off before the screen opens, because the check runs at startup.
        shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        open(new Intent().putExtra("Url", HappGPAppLication.baseUrl + "#/home"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // tv_sure is the confirm view in the dialog's own layout. It opens this app's notification
        // settings and closes the dialog.
        ask.findViewById(R.id.tv_sure).performClick();
        Intent settings = TestSupport.nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(web.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(ask.isShowing());
    }
}
