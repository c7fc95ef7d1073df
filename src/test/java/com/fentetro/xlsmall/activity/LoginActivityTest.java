/*
 * Robolectric tests of LoginActivity covering the Type 2 phone flow, the Type 3 WeChat
 * registration flow and the Type 0 plain flow. Each test opens the screen with an intent carrying
 * Type and optional UserData, types into fields and clicks views. It then waits on toasts, started
 * activities or view state, because the requests run off the main thread and post back. The cases
 * cover input checks, the agreement row, registered and unknown numbers, binding versus
 * registering with an invitation code, and a refused signature.
 */
package com.fentetro.xlsmall.activity;

import static com.fentetro.xlsmall.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.R;
import com.fentetro.xlsmall.TestSupport;
import com.fentetro.xlsmall.untils.PrefsUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private AppServer server;
    private ActivityController<LoginActivity> screen;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
    }

    /**
     * setup runs create, start and resume, so any check the screen makes on resume has already
     * begun when open returns.
     */
    private void open(int type, String userData) {
        Intent intent = new Intent(TestSupport.app(), LoginActivity.class).putExtra("Type", type).putExtra("UserData", userData);
        screen = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        login = screen.get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    /**
     * Matches the latest toast only, polling the looper until its text appears.
     */
    private void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void refusesEmptyOrBadPhoneAndEmptyCode() throws Exception {
        open(2, null);
        click(R.id.tv_login_sendcode);
        // The empty check happens before any request, so the toast is already there with no
        // waiting.
        assertEquals("手机号码不能为空！", ShadowToast.getTextOfLatestToast());
        // Ten digits fail the length rule; 23800000000 then fails because the second rule requires
        // a leading 1, on the send-code button as well as login.
        type(R.id.et_login_phone, "1234567890");
        click(R.id.tv_login_login);
        assertEquals("您输入的手机号码格式不正确！", ShadowToast.getTextOfLatestToast());
        type(R.id.et_login_phone, "23800000000");
        click(R.id.tv_login_sendcode);
        assertEquals("您输入的手机号码格式不正确！", ShadowToast.getTextOfLatestToast());
        // A valid number with an empty code is refused at login before any request.
        type(R.id.et_login_phone, "13800000000");
        click(R.id.tv_login_login);
        assertEquals("验证码不能为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementRowOpensUserAgreement() {
        open(2, null);
        click(R.id.ll2);
        Intent intent = TestSupport.nextStarted();
        assertEquals(UserXYActivity.class.getName(), intent.getComponent().getClassName());
        UserXYActivity xy = Robolectric.buildActivity(UserXYActivity.class, intent).setup().get();
        xy.findViewById(R.id.tv_title_back).performClick();
        assertTrue(xy.isFinishing());
    }

    @Test
    public void phoneLoginOnRegisteredNumber() throws Exception {
        server.addUser("13800000001", null);
        open(2, null);
        // The spaced number still succeeds, so the screen must strip spaces before the phone
        // check, since 138 0000 0001 would not match the eleven-digit pattern.
        type(R.id.et_login_phone, "138 0000 0001");
        click(R.id.tv_login_sendcode);
        waitForToast("验证码已发送");
        TextView sendcode = (TextView) login.findViewById(R.id.tv_login_sendcode);
        // After a sent code the button shows a retry label with a countdown and stops taking
        // clicks.
        assertTrue(sendcode.getText().toString().startsWith("重新获取("));
        assertFalse(sendcode.isClickable());

        type(R.id.et_login_code, "wrong");
        click(R.id.tv_login_login);
        // The server rejects the wrong code and the screen stays open for another try.
        waitForToast("验证码错误");
        assertFalse(login.isFinishing());

        type(R.id.et_login_code, server.smsCode("13800000001"));
        click(R.id.tv_login_login);
        Intent web = TestSupport.waitForStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(HappGPAppLication.baseUrl + "#/home", web.getStringExtra("Url"));
        assertTrue(login.isFinishing());
        assertFalse(PrefsUtils.readPrefs(login, "Token").isEmpty());
        // The push alias is set to the phone number after login, off the main thread, so it is
        // polled as well.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "13800000001".equals(JPushInterface.getAlias());
            }
        });
        // Notification builder 1 is expected to use the launcher icon in the status bar.
        assertEquals(R.mipmap.ic_launcher, JPushInterface.getPushNotificationBuilder(1).statusBarDrawable);
    }

    @Test
    public void unregisteredNumberStartsWeChatAuthorization() throws Exception {
        TestSupport.installWeChat();
        open(2, null);
        type(R.id.et_login_phone, "13800000002");
        // For a number the server doesn't know, sending a code leads to WeChat authorization
        // instead of a code toast.
        click(R.id.tv_login_sendcode);
        Intent toWeChat = TestSupport.waitForStarted();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", new SendAuth.Req(toWeChat.getExtras()).scope);
    }

    @Test
    public void weChatRegistrationOfNewNumber() throws Exception {
        // Type 3 carries the profile JSON that WXEntryActivity passes on for an unbound openid.
        open(3, "{\"openid\":\"o-new\",\"nickname\":\"小明\",\"headimgurl\":\"http://localhost/a.png\"}");
        type(R.id.et_login_phone, "13800000003");
        // the user leaves the app and comes back: the mobile check runs again
        screen.pause().stop();
        screen.restart().resume();
        // rr2 becomes visible only after the mobile check answers that the number is new, hence
        // the wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.rr2).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("注册", ((TextView) login.findViewById(R.id.tv_login_login)).getText().toString());

        click(R.id.tv_login_sendcode);
        waitForToast("验证码已发送");
        type(R.id.et_login_code, server.smsCode("13800000003"));
        type(R.id.et_login_yqcode, "INVITE7");
        click(R.id.tv_login_login);
        assertEquals(WebViewActivity.class.getName(), TestSupport.waitForStarted().getComponent().getClassName());
        // The server's stored record shows that the openid, nickname and invitation code travelled
        // with the registration.
        JSONObject user = server.user("13800000003");
        assertEquals("o-new", user.getString("wx_openid"));
        assertEquals("小明", user.getString("wx_nickname"));
        assertEquals("INVITE7", user.getString("reference_id"));
    }

    @Test
    public void weChatRegistrationOfRegisteredNumberBindsWithoutInvitation() throws Exception {
        server.addUser("13800000004", null);
        open(3, "{\"openid\":\"o-old\",\"nickname\":\"老王\",\"headimgurl\":\"http://localhost/b.png\"}");
        type(R.id.et_login_phone, "13800000004");
        click(R.id.tv_login_sendcode);
        waitForToast("验证码已发送");
        // For a known number rr2 stays hidden, and the typed invitation code is not stored.
        assertEquals(View.GONE, login.findViewById(R.id.rr2).getVisibility());
        type(R.id.et_login_yqcode, "IGNORED");
        type(R.id.et_login_code, server.smsCode("13800000004"));
        click(R.id.tv_login_login);
        TestSupport.waitForStarted();
        assertEquals("o-old", server.user("13800000004").getString("wx_openid"));
        // optString with a null default gives null only when reference_id is absent from the
        // record.
        assertNull(server.user("13800000004").optString("reference_id", null));
    }

    @Test
    public void plainSendCodeFlowLogsInAndARefusedSendCodeLeavesTheButtonClickable() throws Exception {
        open(0, null);
        // The real key is kept and restored; the wrong key makes CheckUtil's MD5 differ from the
        // one the server computes.
        String appKey = HappGPAppLication.appKey;
        HappGPAppLication.appKey = "not-the-app-key";
        type(R.id.et_login_phone, "13800000005");
        click(R.id.tv_login_sendcode);
        waitForToast("签名错误");
        // A refused send must not start the countdown, so the button keeps its original label and
        // stays clickable.
        assertTrue(login.findViewById(R.id.tv_login_sendcode).isClickable());
        assertEquals("获取验证码", ((TextView) login.findViewById(R.id.tv_login_sendcode)).getText().toString());

        HappGPAppLication.appKey = appKey;
        click(R.id.tv_login_sendcode);
        waitForToast("验证码已发送");
        type(R.id.et_login_code, server.smsCode("13800000005"));
        click(R.id.tv_login_login);
        assertEquals(WebViewActivity.class.getName(), TestSupport.waitForStarted().getComponent().getClassName());
        assertFalse(PrefsUtils.readPrefs(login, "Token").isEmpty());
    }
}
