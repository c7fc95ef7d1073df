/*
 * Runs the phone-number login and registration screen with SMS codes. The Type extra picks the
 * mode: 1 carries a WeChat user and a mobile, 2 checks the number before possibly starting WeChat
 * authorization, 3 carries a WeChat user to register, and any other value does a plain code login.
 * Button clicks build signed URLs and call checkMobileRegister. Each reply reaches mHandler on the
 * main thread, keyed by message what. Handler cases may fire more requests, change actityType or
 * reveal the invite-code row. A successful login stores the token, sets a push alias and
 * notification style, and opens WebViewActivity.
 */
package com.fentetro.xlsmall.activity;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.R;
import com.fentetro.xlsmall.jpushutils.ExampleUtil;
import com.fentetro.xlsmall.untils.AppUtils;
import com.fentetro.xlsmall.untils.CheckUtil;
import com.fentetro.xlsmall.untils.PrefsUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * yqcode is the invite-code field; its text is sent as reference_id, and only by the type 3
     * login branch.
     */
    private EditText phone, code, yqcode;
    private TextView sendcode, login, line;
    /**
     * Taken from the Mobile extra in type 1 and overwritten from the phone field on each login
     * click; setAlias uses it as the push alias.
     */
    private String mobile;
    private String loginPath;
    /**
     * 0 when the intent has no Type extra, which takes the plain send-code and login paths; case 4
     * of mHandler can change 3 to 1.
     */
    private int actityType;
    /**
     * JSON text of the WeChat user, read at login with the keys openid, headimgurl and nickname;
     * only set for types 1 and 3.
     */
    private String userwx;
    private MyCountDownTimer myCountDownTimer; //倒计时内部类  
    private RelativeLayout rryqcode;
    /**
     * Handler code for the alias request; 1001 stays clear of the request codes 1 to 4 and the
     * failure code 6.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private LinearLayout xy;
    /**
     * Points to the most recently created LoginActivity and is never cleared in this class.
     */
    public static LoginActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before the content view is set, so this comes before
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        instance = this;
        super.onCreate(savedInstanceState);
        // Adds this screen to the application's activity list; onDestroy removes it again.
        HappGPAppLication.activity.add(this);
        setContentView(R.layout.activity_login);
        phone = this.findViewById(R.id.et_login_phone);
        code = this.findViewById(R.id.et_login_code);
        yqcode = this.findViewById(R.id.et_login_yqcode);
        sendcode = this.findViewById(R.id.tv_login_sendcode);
        login = this.findViewById(R.id.tv_login_login);
        rryqcode = this.findViewById(R.id.rr2);
        line = this.findViewById(R.id.line3);
        xy = this.findViewById(R.id.ll2);
        actityType = getIntent().getIntExtra("Type", 0);
        // Receives the broadcast the Application sends when the app comes back from the
        // background. It is unregistered in onDestroy.
        IntentFilter filter =new IntentFilter("com.fentetro.xlsmall.checkMobile");
        registerReceiver(checkMobile,filter);
        AppUtils.getAppInfoFrom(AppUtils.getAppInfo(this));
        if (actityType == 1) {    //微信登录
            userwx = getIntent().getStringExtra("UserData");
            mobile = getIntent().getStringExtra("Mobile");
        } else if (actityType==3){   //微信注册返回
            userwx = getIntent().getStringExtra("UserData");
        }
        // 60 000 ms countdown ticking every 1000 ms. It starts only when a send-code reply has
        // status true.
        myCountDownTimer = new MyCountDownTimer(60 * 1000, 1000);
        initListener();
    }

    private void initListener() {
        sendcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phone.getText().toString().trim().isEmpty()) {
                    Toast.makeText(LoginActivity.this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Spaces are stripped before validation, so "138 0000 0000" is checked as
                // 13800000000; the same normalization is used for every request.
                if (!AppUtils.isChinaPhoneLegal(phone.getText().toString().trim().replace(" ", ""))) {
                    Toast.makeText(LoginActivity.this, "您输入的手机号码格式不正确！", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String,String> map=new HashMap<>();
                // Type 2 sends only the number check; case 3 of mHandler then either requests the
                // code or starts WeChat authorization.
                if (actityType==2){ //未绑定微信
                    map.put("mobile",phone.getText().toString().trim().replace(" ", ""));
                    String path=HappGPAppLication.baseUrl + HappGPAppLication.mobile_check + CheckUtil.checkSign(map);
                    checkMobileRegister(path,3);
                }else if (actityType==3) {  //微信注册没有绑定手机号
                    map.put("mobile",phone.getText().toString().trim().replace(" ", ""));
                    String path=HappGPAppLication.baseUrl + HappGPAppLication.mobile_check + CheckUtil.checkSign(map);
                    // Type 3 fires two separate requests, the number check answered by case 4 and
                    // the send-code request answered by case 1. Their replies can arrive in either
                    // order.
                    checkMobileRegister(path,4);/*检验当前手机号是否已绑定了openid，*/
                    Map<String,String> map2=new HashMap<>();
                    map2.put("mobile",phone.getText().toString().trim().replace(" ", ""));
                    map2.put("action","sendCode");
                    String path2=HappGPAppLication.baseUrl + HappGPAppLication.userRegister + CheckUtil.checkSign(map2);
                    checkMobileRegister(path2,1);
                }else{  //其余情况
                    Map<String,String> map2=new HashMap<>();
                    map2.put("mobile",phone.getText().toString().trim().replace(" ", ""));
                    map2.put("action","sendCode");
                    String path2=HappGPAppLication.baseUrl + HappGPAppLication.userRegister + CheckUtil.checkSign(map2);
                    checkMobileRegister(path2,1);
                }
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phone.getText().toString().trim().isEmpty()) {
                    Toast.makeText(LoginActivity.this, "手机号码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!AppUtils.isChinaPhoneLegal(phone.getText().toString().trim().replace(" ", ""))) {
                    Toast.makeText(LoginActivity.this, "您输入的手机号码格式不正确！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (code.getText().toString().trim().isEmpty()) {
                    Toast.makeText(LoginActivity.this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Kept in the field so setAlias can still read it when the login reply arrives.
                mobile=phone.getText().toString().trim().replace(" ", "");
                try {
                    // Type 1 and 3 send the WeChat user; type 2 and any other type, the plain
                    // send-code flow, send mobile and code only. Case 4 of the handler can switch
                    // type 3 to 1, so that login omits reference_id.
                    if (actityType == 1) {   /*微信未绑定*/
                        // A parse failure, a missing key or a null userwx throws into the catch
                        // below, so no request is sent and no message is shown.
                        JSONObject jsonObject = new JSONObject(userwx);

                        Map<String, String> map = new HashMap<>();
                        map.put("mobile", mobile);
                        map.put("action", "checkCode");
                        map.put("code", code.getText().toString().trim());
                        map.put("wx_openid", jsonObject.getString("openid"));
                        map.put("wx_avatar", jsonObject.getString("headimgurl"));
                        map.put("wx_nickname", jsonObject.getString("nickname"));
                        loginPath = HappGPAppLication.baseUrl + HappGPAppLication.userRegister + CheckUtil.checkSign(map);

                    } else if (actityType != 3) {
                        Map<String, String> map = new HashMap<>();
                        map.put("mobile", mobile);
                        map.put("action", "checkCode");
                        map.put("code", code.getText().toString().trim());
                        loginPath = HappGPAppLication.baseUrl + HappGPAppLication.userRegister + CheckUtil.checkSign(map);
                    }else if (actityType == 3){
                        JSONObject jsonObject = new JSONObject(userwx);

                        Map<String, String> map = new HashMap<>();
                        map.put("mobile", mobile);
                        map.put("action", "checkCode");
                        map.put("code", code.getText().toString().trim());
                        map.put("wx_openid", jsonObject.getString("openid"));
                        map.put("wx_avatar", jsonObject.getString("headimgurl"));
                        map.put("wx_nickname", jsonObject.getString("nickname"));
                        map.put("reference_id",yqcode.getText().toString().trim());
                        loginPath = HappGPAppLication.baseUrl + HappGPAppLication.userRegister + CheckUtil.checkSign(map);
                    }
                    // The three branches cover every actityType value, so loginPath is always set
                    // for this call; the reply goes to case 2.
                    checkMobileRegister(loginPath, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        xy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LoginActivity.this, UserXYActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends an async GET and posts the body to mHandler with what = handlertype. OkHttp calls back
     * on a background thread, and the Handler moves the result to the main thread. A network
     * failure posts case 6. A non-2xx response is closed and posts nothing, so the screen shows no
     * feedback.
     * handlertype values must not collide with 6 or MSG_SET_ALIAS.
     */
    private void checkMobileRegister(String loginPath, final int handlertype) {
        final OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(loginPath).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() { //异步请求
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = 6;
                // Shown as a toast by case 6.
                message.obj = "请求失败！";
                mHandler.sendMessage(message);
            }   
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Message message = new Message();
                    message.what = handlertype;
                    // string() reads the whole body and closes it, so this path needs no separate
                    // close.
                    message.obj = response.body().string();
                    mHandler.sendMessage(message);
                } else {
                    response.close();
                }
            }
        });
    }


    /**
     * Drives the resend label. Each tick shows the whole seconds left using integer division, so
     * 45 300 ms left shows 45 秒, and the button stays unclickable until onFinish.
     */
    private class MyCountDownTimer extends android.os.CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Tick callbacks can arrive after the view fields change, so the label is touched only
            // when the field is set.
            if (sendcode != null) {
                sendcode.setClickable(false);//防止重复发验证码
                sendcode.setTextColor(getResources().getColor(R.color.hui));
                sendcode.setText("重新获取(" + millisUntilFinished / 1000 + "秒)");
            }
        }

        @Override
        public void onFinish() {
            // Restores the clickable state and black text that onTick took away.
            if (sendcode != null) {
                sendcode.setText("重新获取");
                sendcode.setClickable(true);
                sendcode.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Created during construction on the main thread, so it handles messages there and may touch
     * views. Every message posted to it in this class carries a String in obj: a response body,
     * the failure text, or an alias.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A non-String obj would throw ClassCastException here, before any case runs.
            String obj = (String) msg.obj;
            JSONObject jsonObject;
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    Log.d("别名设置结果", "Set alias in handler.");
                    // 调用 JPush 接口来设置别名。
                    JPushInterface.setAliasAndTags(getApplicationContext(),obj, null, mAliasCallback);
                    break;
                case 6:
                    Toast.makeText(LoginActivity.this, obj, Toast.LENGTH_SHORT).show();
                    break;
                case 1:  //验证码返回
                    try {
                        jsonObject = new JSONObject(obj);
                        // getBoolean throws if status is missing or not boolean-like; the catch
                        // then prints it, with no toast.
                        if (jsonObject.getBoolean("status")) {
                            Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            // The countdown starts only on success, so a rejected request leaves
                            // the button clickable at once.
                            myCountDownTimer.start();
                        }else{
                            Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:   //登录返回
                    try {
                        jsonObject = new JSONObject(obj);
                        if (jsonObject.getBoolean("status")) {

                            // setAlias only queues MSG_SET_ALIAS, so the alias request runs after
                            // this case returns, even though the activity finishes below.
                            setAlias();
                            setPushNotificationBuilder();

                            // The data field of the reply is saved as the Token preference before
                            // the web screen opens.
                            PrefsUtils.writePrefs(LoginActivity.this, "Token", jsonObject.getString("data"));
                            Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                            intent.putExtra("Url", HappGPAppLication.baseUrl + "#/home");
                            intent.putExtra("UserData", jsonObject.toString());
                            startActivity(intent);
                            LoginActivity.this.finish();

                        } else {
                            Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:   //监测openid返回
                    try {
                        jsonObject = new JSONObject(obj);
                        // Status true means the number is already bound, so the code is requested.
                        // False starts WeChat authorization in type 2, or switches to the
                        // registration layout and requests the code in type 3.
                        if (jsonObject.getBoolean("status")) {  /** 已绑定了*/
                            Map<String,String> map2=new HashMap<>();
                            map2.put("mobile",phone.getText().toString().trim().replace(" ", ""));
                            map2.put("action","sendCode");
                            String path2=HappGPAppLication.baseUrl + HappGPAppLication.userRegister + CheckUtil.checkSign(map2);
                            checkMobileRegister(path2,1);
                        }else{  //未绑定openid
                            if (actityType == 2) {  //未绑定微信
                                wxLogin(LoginActivity.this);
                            }else if (actityType==3){   //返回登录界面
                                rryqcode.setVisibility(View.VISIBLE);
                                line.setVisibility(View.VISIBLE);
                                login.setText("注册");
                                Map<String,String> map=new HashMap<>();
                                map.put("mobile",phone.getText().toString().trim().replace(" ", ""));
                                map.put("action","sendCode");
                                String path2=HappGPAppLication.baseUrl + HappGPAppLication.userRegister + CheckUtil.checkSign(map);
                                checkMobileRegister(path2,1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:  //监测手机号返回信息
                    try {
                        jsonObject = new JSONObject(obj);
                        // Status true hides the invite-code row. Status false shows it and
                        // relabels the button for registration.
                        if (jsonObject.getBoolean("status")) {  /** 已绑定了 返回*/
                            rryqcode.setVisibility(View.GONE);
                            line.setVisibility(View.GONE);
                            actityType=1;
                        }else{  //未绑定openid
                            rryqcode.setVisibility(View.VISIBLE);
                            line.setVisibility(View.VISIBLE);
                            login.setText("注册");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // Unknown codes are only logged.
                    Log.i("别名设置结果", "Unhandled msg - " + msg.what);
            }
        }
    };

    /**
     * On 6002 it requeues the same alias through MSG_SET_ALIAS after 60 000 ms, so timeouts retry
     * each minute until another code comes back. Every result, success included, is shown as a
     * toast.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs ;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i("别名设置结果", logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i("别名设置结果", logs);
                    // 延迟 60 秒来调用 Handler 设置别名
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    break;

                default:
                    // This message goes only to the toast below, not to the log.
                    logs = "Failed with errorCode = " + code;
                    break;
            }
            ExampleUtil.showToast(logs, getApplicationContext());
        }

    };

    /**
     * Rejects an empty alias and any alias ExampleUtil.isValidTagAndAlias turns down; both cases
     * show the same toast and post nothing.
     */
    private void setAlias() {
        String alias = mobile;
        if (TextUtils.isEmpty(alias)) {
            Toast.makeText(LoginActivity.this, "别名为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ExampleUtil.isValidTagAndAlias(alias)) {
            Toast.makeText(LoginActivity.this, "别名为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // 调用 Handler 来异步设置别名
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
    }

    private void setPushNotificationBuilder() {
        // Registered with the push SDK under builder id 1.
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(LoginActivity.this);
        builder.statusBarDrawable = R.mipmap.ic_launcher;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
        builder.notificationDefaults = Notification.DEFAULT_SOUND;  //设置为铃声（ Notification.DEFAULT_SOUND）或者震动（ Notification.DEFAULT_VIBRATE）
        JPushInterface.setPushNotificationBuilder(1, builder);
    }

    /**
     * Registers the app id with the WeChat SDK and asks the WeChat client for authorization with
     * the snsapi_userinfo scope. The result comes back outside this method.
     */
    static void wxLogin(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, HappGPAppLication.wxApp_id, true);
        api.registerApp(HappGPAppLication.wxApp_id);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    /**
     * 不使用系统字体大小而使用app字体大小
     */
    @Override
    public Resources getResources() {
        // Every call forces fontScale to 1, so text ignores the system font size.
        // updateConfiguration runs only when the scale differs: a scale of 1.3 is reset to 1.0
        // once, and later calls skip the update.
        Resources resources = super.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                if (configuration.fontScale != 1.0f) {
                    configuration.fontScale = 1.0f;
                    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                }
            }
        }
        return resources;
    }

    BroadcastReceiver checkMobile =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rechecks only in type 3 with a number typed in. The reply goes to case 4, which may
            // switch the screen to type 1 or show the invite-code row.
            if (actityType==3 && !phone.getText().toString().trim().replace(" ", "").isEmpty()){
                Map<String,String> map=new HashMap<>();
                map.put("mobile",phone.getText().toString().trim().replace(" ", ""));
                String path=HappGPAppLication.baseUrl + HappGPAppLication.mobile_check + CheckUtil.checkSign(map);
                checkMobileRegister(path,4);
            }


        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (checkMobile!=null){
            // Pairs with the registration in onCreate.
            unregisterReceiver(checkMobile);
        }
        HappGPAppLication.removeActivity(this);
    }

}
