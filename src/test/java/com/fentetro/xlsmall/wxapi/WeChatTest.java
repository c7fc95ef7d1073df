/*
 * Drives WeChat sign-in, sharing and pay through the app's screens, with AppServer running and
 * WeChat installed through TestSupport. Requests meant for WeChat are read back from the intents
 * the app starts and rebuilt as SDK objects from their extras. WeChat's answers are fed in through
 * answerFromWeChat, which returns the entry activity that handled them. Sign-in ends on the web
 * screen for a bound user, or on registration for a new one. Sharing goes through the bottom
 * sheet, and pay answers reach the page's callback as a single JavaScript string.
 */
package com.fentetro.xlsmall.wxapi;

import static com.fentetro.xlsmall.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.R;
import com.fentetro.xlsmall.TestSupport;
import com.fentetro.xlsmall.activity.LoginActivity;
import com.fentetro.xlsmall.activity.ShareBottomSheet;
import com.fentetro.xlsmall.activity.WebViewActivity;
import com.fentetro.xlsmall.activity.WxLoginActivity;
import com.fentetro.xlsmall.untils.PrefsUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        TestSupport.installWeChat();
    }

    /**
     * Builds the sign-in answer WeChat sends back. In the WeChat SDK, errCode 0 means success and
     * -2 means the user cancelled, which is the case the cancel toast test uses.
     */
    private static SendAuth.Resp authAnswer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void loginFromTheLauncherOfABoundUserOpensTheWebScreen() throws Exception {
        // Binding a phone number to the openid makes this a known user on the server.
        server.addUser("13900000001", "o-bound");
        WxLoginActivity launcher = Robolectric.buildActivity(WxLoginActivity.class).setup().get();
        launcher.findViewById(R.id.tv_wx_login).performClick();
        // The scope is read back from the extras of the intent sent to WeChat.
        assertEquals("snsapi_userinfo", new SendAuth.Req(TestSupport.nextStarted().getExtras()).scope);

        // wxAuthorize gives a code that the server will exchange for this openid and nickname.
        WXEntryActivity entry = TestSupport.answerFromWeChat(authAnswer(0, server.wxAuthorize("o-bound", "阿强")), WXEntryActivity.class);
        Intent web = TestSupport.waitForStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(HappGPAppLication.baseUrl + "#/home", web.getStringExtra("Url"));
        // A token must have been stored, and the entry activity must finish.
        assertTrue(PrefsUtils.readPrefs(entry, "Token").length() > 0);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void loginOfANewUserOpensRegistration() throws Exception {
        TestSupport.answerFromWeChat(authAnswer(0, server.wxAuthorize("o-fresh", "小红")), WXEntryActivity.class);
        Intent login = TestSupport.waitForStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // An openid with no user on the server goes to LoginActivity with Type 3 and the WeChat
        // profile as JSON in UserData.
        assertEquals(3, login.getIntExtra("Type", 0));
        JSONObject user = new JSONObject(login.getStringExtra("UserData"));
        assertEquals("o-fresh", user.getString("openid"));
        assertEquals("小红", user.getString("nickname"));
        assertEquals(AppServer.BASE + "share.png", user.getString("headimgurl"));
    }

    @Test
    public void refusedOrCancelledLoginShowsAToast() throws Exception {
        WXEntryActivity entry = TestSupport.answerFromWeChat(authAnswer(-2, null), WXEntryActivity.class);
        assertEquals("已取消微信登录", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        // a code that WeChat's sign-in API does not know
        TestSupport.answerFromWeChat(authAnswer(0, "forged"), WXEntryActivity.class);
        // This failure comes only after a round trip to the server, so the test waits for the
        // toast.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "微信登录失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private WebViewActivity openWeb() {
        Intent intent = new Intent(TestSupport.app(), WebViewActivity.class).putExtra("Url", HappGPAppLication.baseUrl + "#/home");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Waits for the bottom sheet to have a view, clicks the chosen scene's container, and returns
     * the request rebuilt from the intent that went to the com.tencent.mm package.
     */
    private SendMessageToWX.Req shareFromSheet(final WebViewActivity web, int container) throws Exception {
        final ShareBottomSheet[] sheet = new ShareBottomSheet[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sheet can appear after the bridge call returns, so the fragments are
                // searched again on each poll until the sheet's view exists.
                for (Fragment fragment : web.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof ShareBottomSheet && fragment.getView() != null) {
                        sheet[0] = (ShareBottomSheet) fragment;
                    }
                }
                return sheet[0] != null;
            }
        });
        sheet[0].getView().findViewById(container).performClick();
        Intent toWeChat = TestSupport.nextStarted();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        return new SendMessageToWX.Req(toWeChat.getExtras());
    }

    @Test
    public void shareSendsTheWebPageOrTheImageToTheChosenScene() throws Exception {
        WebViewActivity web = openWeb();
        ShadowWebView webView = shadowOf((WebView) web.findViewById(R.id.wv_webview_home));
        WebViewActivity.JavaScriptInterface bridge = (WebViewActivity.JavaScriptInterface) webView.getJavascriptInterface("appWebView");
        // shearMessage is the bridge's web-page share. Its data carries the image, title,
        // description and URL.
        bridge.shearMessage(new JSONObject().put("callBackFunction", "onShare").put("data", new JSONObject()
                .put("share_img", AppServer.BASE + "share.png").put("share_title", "拼团啦").put("share_des", "三人成团")
                .put("share_url", "http://localhost:18080/#/group/1")).toString());
        // share2_container sends to the timeline and share1_container to a chat, as the scenes
        // asserted below show.
        SendMessageToWX.Req page = shareFromSheet(web, R.id.share2_container);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, page.scene);
        assertEquals("拼团啦", page.message.title);
        assertEquals("三人成团", page.message.description);
        assertEquals("http://localhost:18080/#/group/1", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertNotNull(page.message.thumbData);

        // shearImgMessage shares only the image and gives a WXImageObject.
        bridge.shearImgMessage(new JSONObject().put("callBackFunction", "onShare")
                .put("data", new JSONObject().put("share_img", AppServer.BASE + "share.png")).toString());
        SendMessageToWX.Req image = shareFromSheet(web, R.id.share1_container);
        assertEquals(SendMessageToWX.Req.WXSceneSession, image.scene);
        assertTrue(image.message.mediaObject instanceof WXImageObject);
    }

    @Test
    public void weChatPayAnswersReachThePage() throws Exception {
        final WebViewActivity web = openWeb();
        final ShadowWebView webView = shadowOf((WebView) web.findViewById(R.id.wv_webview_home));
        ((WebViewActivity.JavaScriptInterface) webView.getJavascriptInterface("appWebView")).appWxPayOrder(new JSONObject()
                .put("callBackFunction", "onWxPay").put("data", new JSONObject().put("appId", "wxfentetroxlsmall")
                        .put("partnerId", "1900000109").put("prepayid", "wx2016").put("package", "Sign=WXPay")
                        .put("nonceStr", "5K8264ILTKCH16CQ").put("timeStamp", "1412000000").put("sign", "C380BEC2")).toString());
        Intent toWeChat = TestSupport.waitForStarted();
        PayReq req = new PayReq();
        // The pay request is read back from the intent's extras with PayReq.fromBundle.
        req.fromBundle(toWeChat.getExtras());
        assertEquals("wx2016", req.prepayId);

        // 0 is a paid order and -2 a cancelled one. Each answer must finish WXPayEntryActivity and
        // reach the page with the matching status and message.
        for (int errCode : new int[]{0, -2}) {
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            resp.prepayId = "wx2016";
            assertTrue(TestSupport.answerFromWeChat(resp, WXPayEntryActivity.class).isFinishing());
            JSONObject result = new JSONObject(payAnswer(web, webView));
            assertEquals(errCode == 0, result.getBoolean("status"));
            assertEquals(errCode == 0 ? "订单支付成功" : "用户取消支付", result.getString("message"));
        }

        // the answer's text reaches the page as one string, whatever quotes it holds
        String data = "{\"message\":\"Tom's order\",\"status\":false}";
        // The page's pay callback can also be fed through this broadcast action with a Data extra.
        TestSupport.app().sendBroadcast(new Intent("com.fentetro.xlsmall.WxPay").putExtra("Data", data));
        // The page gets the text with a single space appended at the end.
        assertEquals(data + " ", payAnswer(web, webView));
    }

    /** The one string that the page's pay callback gets, read as the page's script reads it. */
    private static String payAnswer(WebViewActivity web, ShadowWebView webView) throws Exception {
        TestSupport.waitForUrl(webView, "javascript:onWxPay(");
        String answer = webView.getLastLoadedUrl();
        ((WebView) web.findViewById(R.id.wv_webview_home)).loadUrl("about:blank");
        // Wrapping the call's arguments in brackets and parsing them as a JSON array reads a
        // JavaScript string literal the way the page would. For example,
        // onWxPay("{\"status\":true}") gives {"status":true}.
        return new JSONArray("[" + answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')) + "]").getString(0);
    }
}
