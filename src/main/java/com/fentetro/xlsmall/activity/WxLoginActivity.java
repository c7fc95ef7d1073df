/*
 * Entry screen that loads the manifest meta-data into the application's static settings, then
 * picks a path. If a Token is already saved, it goes straight to the web home page; otherwise it
 * wires two buttons. The WeChat button hands off to LoginActivity.wxLogin, and the phone button
 * opens LoginActivity with Type 2. The activity adds itself to HappGPAppLication.activity on
 * create and removes itself on destroy.
 */
package com.fentetro.xlsmall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.R;
import com.fentetro.xlsmall.untils.AppUtils;
import com.fentetro.xlsmall.untils.PrefsUtils;

/**
 * 启动页：微信登录或手机号登录；已登录（存有 Token）直接进入首页
 */
public class WxLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content view is set, so this comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        HappGPAppLication.activity.add(this);
        setContentView(R.layout.activity_wx_login);
        // This has to run before the Token check, because the home URL below is built from
        // HappGPAppLication.baseUrl, which this call fills.
        AppUtils.getAppInfoFrom(AppUtils.getAppInfo(this));
        if (!TextUtils.isEmpty(PrefsUtils.readPrefs(this, "Token"))) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("Url", HappGPAppLication.baseUrl + "#/home");
            startActivity(intent);
            // Finishing and returning here keeps this screen out of the back stack and leaves the
            // login buttons unwired.
            finish();
            return;
        }
        findViewById(R.id.tv_wx_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.wxLogin(WxLoginActivity.this);
            }
        });
        findViewById(R.id.tv_phone_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WxLoginActivity.this, LoginActivity.class);
                intent.putExtra("Type", 2);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HappGPAppLication.removeActivity(this);
    }
}
