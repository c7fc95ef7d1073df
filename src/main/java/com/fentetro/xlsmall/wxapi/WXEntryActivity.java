/*
 * Receives WeChat's replies. onCreate reloads the app settings, keeps the wxApi base URL and hands
 * the intent to the SDK, which calls onReq or onResp. A successful login authorization starts
 * getWxUser on a worker thread: it trades the code for a token, fetches the profile, asks the
 * server whether that openid is bound, and then, back on the UI thread, either saves the Token and
 * opens the web home page or opens LoginActivity with Type 3. Every path ends in finish.
 */
package com.fentetro.xlsmall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.activity.LoginActivity;
import com.fentetro.xlsmall.activity.WebViewActivity;
import com.fentetro.xlsmall.untils.AppUtils;
import com.fentetro.xlsmall.untils.CheckUtil;
import com.fentetro.xlsmall.untils.PrefsUtils;
import com.fentetro.xlsmall.update.HttpUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 微信回调：登录授权（SendAuth）换取微信用户，查询是否已绑定；分享的回调直接关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Base address of WeChat's web API from the wxApi meta-data key; getWxUser appends the sns
     * paths to it.
     */
    private String wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle info = AppUtils.getAppInfo(this);
        // Loaded here as well because WeChat's reply can start this activity without passing
        // through the start screen, and getWxUser needs the ids and URLs.
        AppUtils.getAppInfoFrom(info);
        wxApi = info.getString("wxApi");
        // If the SDK does not accept the intent, no callback will come, so the screen closes at
        // once.
        if (!WXAPIFactory.createWXAPI(this, HappGPAppLication.wxApp_id, true).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // Return without finishing: getWxUser finishes the activity once its requests end,
                // on either path.
                getWxUser(((SendAuth.Resp) resp).code);
                return;
            }
            // Cancelling gets its own message, and any other error code shows the generic
            // authorization failure.
            Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消微信登录" : "微信授权失败", Toast.LENGTH_SHORT).show();
        }
        // Replies of other types, such as share results, reach here and simply close the screen.
        finish();
    }

    /**
     * code 换 access_token，再取用户信息（openid、nickname、headimgurl），然后向服务器查询该 openid 是否已绑定
     */
    private void getWxUser(final String code) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject token = get(wxApi + "sns/oauth2/access_token?appid=" + HappGPAppLication.wxApp_id
                            + "&secret=" + HappGPAppLication.wxApp_secret + "&code=" + code + "&grant_type=authorization_code");
                    final JSONObject user = get(wxApi + "sns/userinfo?access_token=" + token.getString("access_token")
                            + "&openid=" + token.getString("openid"));
                    Map<String, String> map = new HashMap<>();
                    map.put("openid", user.getString("openid"));
                    // The openid is the only signed parameter, so the query reads
                    // ?openid=...&sign=... after the wx_check path.
                    final JSONObject check = get(HappGPAppLication.baseUrl + HappGPAppLication.wx_check + CheckUtil.checkSign(map));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent;
                            if (check.optBoolean("status")) {    //已绑定
                                PrefsUtils.writePrefs(WXEntryActivity.this, "Token", check.optString("data"));
                                intent = new Intent(WXEntryActivity.this, WebViewActivity.class);
                                intent.putExtra("Url", HappGPAppLication.baseUrl + "#/home");
                            } else {    //未绑定：微信注册
                                intent = new Intent(WXEntryActivity.this, LoginActivity.class);
                                intent.putExtra("Type", 3);
                                // The raw profile JSON is passed on, so registration in
                                // LoginActivity can send the openid and nickname.
                                intent.putExtra("UserData", user.toString());
                            }
                            startActivity(intent);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // Any failure in the three requests, including a missing JSON field, ends here
                    // with one toast and a closed screen.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WXEntryActivity.this, "微信登录失败", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        }.start();
    }

    private JSONObject get(String url) throws Exception {
        return new JSONObject(HttpUtils.get(url));
    }
}
