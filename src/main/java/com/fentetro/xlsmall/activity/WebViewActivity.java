/*
 * Hosts the app's web pages in a WebView and connects them to native features. The page calls
 * methods on the "appWebView" JavaScript object; each method posts a Message with a numeric code
 * to mHandler, and the handler, on the main thread, parses the JSON argument and answers by
 * loading a "javascript:callback(...)" URL. Alipay payment runs PayTask on a worker thread and
 * reports back as code 4, while WeChat payment sends a PayReq and its result arrives through the
 * wxPay broadcast. Sharing downloads an image (code 6, then 7) before opening a bottom sheet. The
 * fields payCallBckName, shareData and shareType carry state from a bridge call to its later
 * callback, so a newer request overwrites what an earlier one left.
 */
package com.fentetro.xlsmall.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.R;
import com.fentetro.xlsmall.progressdialog.CustomProgressDialog;
import com.fentetro.xlsmall.untils.AppUtils;
import com.fentetro.xlsmall.untils.PayResult;
import com.fentetro.xlsmall.untils.PrefsUtils;
import com.fentetro.xlsmall.untils.ShareManager;
import com.fentetro.xlsmall.update.UpdateChecker;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webview加载页面
 */
public class WebViewActivity extends AppCompatActivity{
    private WebView mWebView;
    private TextView back, pay;
    /**
     * Page address built in onCreate from the intent; the load button reloads it and a confirmed
     * push dialog can replace it with a fixed route.
     */
    private String url;
    private IWXAPI msgApi;//微信接口
    private Spinner sp;
    /**
     * payCallBckName is the page function named by the latest payment request, used by both the
     * Alipay result (code 4) and the wxPay receiver; shareData keeps the raw JSON of the latest
     * share request so shareteam can parse it again.
     */
    private String methodCallBckName,payCallBckName,shareData;
    //储存token
    private String token;
    /**
     * Shown in onCreate and dismissed by the first page finish or load error; the exit dialog's
     * confirm button also dismisses it.
     */
    private CustomProgressDialog dialog;
    private ShareBottomSheet instance;//分享Dialog
    //分享的类型 1代表分享文字 2代表分享图片
    private int shareType;
    /**
     * -1 means no "Type" extra, so the intent's "Url" is loaded; 1 to 4 select a fixed hash route.
     * The jpush receiver overwrites it with the push's Type (default 0), which showOrderDialog
     * reads.
     */
    private int type;// 0代表默认 1 我的社区  2 拼团列表 3 订单列表  4 助力团列表
    /**
     * Exit confirmation, built on the first call to exit and reused afterwards.
     */
    protected AlertDialog mAlertDialog;
    private LinearLayout ll_webview;
    private TextView load;

    /**
     * Resolves the start URL, binds views, registers both receivers, shows the loading dialog,
     * then starts the page load in initView. Receivers registered here are unregistered in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        // Adds this activity to the application's activity list; onDestroy removes it.
        HappGPAppLication.activity.add(this);
        AppUtils.getAppInfoFrom(AppUtils.getAppInfo(this));
        type = getIntent().getIntExtra("Type", -1);
        if (type == -1) {
            url = getIntent().getStringExtra("Url");
            url = url + "?timestemp="+ AppUtils.getTimestamp();
        }else if (type==1){
            //我的社区
            url = HappGPAppLication.baseUrl+"#/group/myCommunity";
        }else if (type==2){
            //拼团列表
            url = HappGPAppLication.baseUrl+"#/group/partakeList";
        }else if (type==3){
            // 订单列表
            url = HappGPAppLication.baseUrl+"#/group/orderList?type=2";
        }else if (type==4){
            //助力团列表
            url =HappGPAppLication.baseUrl+"#/group/regimentalOrderList?type=3";
        }
        back = findViewById(R.id.tv_title_back);
        pay= findViewById(R.id.tv_title_pay);
        sp= findViewById(R.id.sp_webview_sp);
        mWebView = findViewById(R.id.wv_webview_home);
        load= findViewById(R.id.tv_webview_load);
        ll_webview = findViewById(R.id.ll_webview);
        //获取token
        token = PrefsUtils.readPrefs(this, "Token");
        //注册接收广播
        IntentFilter filter = new IntentFilter("com.fentetro.xlsmall.jpush");
        // Both receivers stay registered for the whole activity lifetime, so pushes and payment
        // results arrive even while another screen is on top.
        registerReceiver(jpush, filter);
        IntentFilter filter1 = new IntentFilter("com.fentetro.xlsmall.WxPay");
        registerReceiver(wxPay, filter1);
        dialog = new CustomProgressDialog(this,"正在加载中",R.drawable.loadfarm);
        // Shown before initView starts loading so the dismiss calls in the WebViewClient have
        // something to close.
        dialog.show();
        initView();
        // The WeChat API is registered with the app id before any page can request payment; case 8
        // sends its PayReq through msgApi.
        msgApi = WXAPIFactory.createWXAPI(this,null);
        msgApi.registerApp(HappGPAppLication.wxApp_id);
        initListener();
        //检查相关权限
        checkNoPrmiss();
        //更新版本
        updataApk();
    }

    /**
     * Configures the WebView, exposes the bridge under the name "appWebView" (the name the page
     * must use), and loads url. Pages on the base host stay inside the view and all other links
     * are handed to the system.
     */
    private void initView() {
        //设置支持JavaScript和本地存储
        WebSettings webSettings= mWebView.getSettings();
        // Needed both for the page's own scripts and for the "javascript:" callback URLs that the
        // handler and receivers load.
        webSettings.setJavaScriptEnabled(true);
         //设置可以访问文件
         webSettings.setAllowFileAccess(true);
        //支持自动适配大小
         webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
         webSettings.setUseWideViewPort(true);
         //设置是否支持缩放
         webSettings.setSupportZoom(true);
         //设置是否使用内置的缩放的机制。
         webSettings.setBuiltInZoomControls(true);
         // With multiple windows off, links that target a new window load into this same view.
         webSettings.setSupportMultipleWindows(false);
         //设置可以使用localStorage
         webSettings.setDomStorageEnabled(true);
         //开启应用程序缓存
        webSettings.setAppCacheEnabled(true);
         //开启Geolocation权限,有些网页需要获取地理位置的权限
        webSettings.setGeolocationEnabled(true);
         //用户缓存的最大值。设置WebView缓存此应用程序内容的最大值。此方法无论对内部还是外部缓存同时有效。
         webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
         //适配文字大小
        webSettings.setTextZoom(100);
        mWebView.setWebChromeClient(new WebChromeClient());
        //进行JS数据交互
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "appWebView");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Dismisses the loading dialog on a failed load so it does not stay on screen;
            // dismissing an already closed dialog has no effect.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (dialog!=null) {
                    dialog.dismiss();
                }
            }

            // Runs after every page load, not only the first; after the first call the dismiss has
            // no effect.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

                return super.shouldOverrideKeyEvent(view, event);

            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //只在本站内加载（页面可调用appWebView），其它网站交给浏览器
                if (TextUtils.equals(Uri.parse(url).getAuthority(), Uri.parse(HappGPAppLication.baseUrl).getAuthority())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        mWebView.loadUrl(url);
    }

    /**
     * Wires the title bar and spinner; must run after the views are bound in onCreate.
     */
    private void initListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Reads the chosen row's text rather than its position: the label "刷新" reloads the page,
        // and any other label opens the exit confirmation.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                if (tv.getText().toString().equals("刷新")){
                    mWebView.reload();
                }else {
                    exit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Loads the current value of url, which showOrderDialog may have replaced since onCreate.
        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Tears down the WebView, then unregisters the two receivers registered in onCreate, which
     * prevents leaking them after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView!=null){
            mWebView.removeAllViews();
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.destroy();
        }
        if (jpush!=null) {
            unregisterReceiver(jpush);
        }
        if (wxPay!=null) {
            this.unregisterReceiver(wxPay);
           }
         // Matches the add to the application's activity list in onCreate.
         HappGPAppLication.removeActivity(this);
    }

    /**
     * Methods here are called from a WebView background thread, not the main thread, so they only
     * forward work to mHandler. Message codes are 1 token, 3 Alipay, 5 logout, 6 share, 8 WeChat
     * pay and 9 version.
     */
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Expects JSON such as {"callBackFunction":"onToken"}; the handler calls that function
         * with the stored token.
         */
        @JavascriptInterface
        public void getToken(final String data) {
                new Thread(){
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = data;
                        mHandler.sendMessage(message);
                    }
                }.start();
        }

        /**
         * The argument is ignored; code 5 clears the stored token and restarts at the login
         * screen.
         */
        @JavascriptInterface
        public void logoutApp(final String data) {
            new Thread(){
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 5;
                    mHandler.sendMessage(message);
                }
            }.start();
        }

        /**
         * Sets shareType to 1 for a text share; shearImgMessage posts the same code 6, so
         * shareType is the only difference between the two requests.
         */
        @JavascriptInterface
        public void shearMessage(final String data) {
            shareType = 1;
            new Thread(){
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 6;
                    message.obj = data;
                    mHandler.sendMessage(message);
                }
            }.start();
        }

        @JavascriptInterface
        public void shearImgMessage(final String data) {
            shareType = 2;
            new Thread(){
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 6;
                    message.obj = data;
                    mHandler.sendMessage(message);
                }
            }.start();
        }

        /**
         * Expects {"data": order string, "callBackFunction": name}; the order string is passed
         * unchanged to the Alipay SDK.
         */
        @JavascriptInterface
        public void appPayOrder(final String data) {
            //支付宝支付
            new Thread(){
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 3;
                    message.obj = data;
                    mHandler.sendMessage(message);
                }
            }.start();
        }

        /**
         * Expects a "data" object with appId, partnerId, prepayid, package, nonceStr, timeStamp
         * and sign, plus a "callBackFunction" name.
         */
        @JavascriptInterface
        public void appWxPayOrder(final String data) {
            //微信支付
            Log.e("微信支付的参数",data);
            new Thread(){
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 8;
                    message.obj = data;
                    mHandler.sendMessage(message);
                }
            }.start();
        }

        @JavascriptInterface
        public void getVersion(final String data) {
            //获取当前版本
            new Thread(){
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 9;
                    message.obj = data;
                    mHandler.sendMessage(message);
                }
            }.start();
        }

        /**
         * The page reaches this as appWebView.appBack(). It steps back through the WebView
         * history, and at the first page it asks whether to exit.
         */
        @JavascriptInterface
        public void appBack() {
            //JS调用在后台线程，WebView和弹窗须在主线程操作
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mWebView.canGoBack()){
                        mWebView.goBack();
                    }else {
                        exit();
                    }
                }
            });
        }
        /**
         * The argument is ignored; the application helper finishes its tracked activities.
         */
        @JavascriptInterface
        public void closeApp(String data) {

            HappGPAppLication.finishActivity();
        }
    }
    /**
     * Created during activity construction on the main thread, so this no-argument Handler
     * delivers every message on the main looper. That is where WebView calls and dialogs are
     * allowed. No code 2 is handled.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // For example, data {"callBackFunction":"onToken"} with token "abc" loads
                // javascript:onToken('abc'); a null token arrives as the text 'null'.
                case 1:
                    //获取当前Token值
                    try {
                        String data= (String) msg.obj;
                        JSONObject object=new JSONObject(data);
                        String method = object.getString("callBackFunction");
                        mWebView.loadUrl("javascript:"+method+"('" + token + "')");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The callback name is stored before payV2 starts, because the result comes back
                // later as a separate code 4 message that needs it.
                case 3:
                    String data= (String) msg.obj;
                    try {
                        JSONObject object=new JSONObject(data);
                        String orderInfo = object.getString("data");

                        payCallBckName=object.getString("callBackFunction");
                        //支付宝支付
                        payV2(orderInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // msg.obj is the result Map from payV2. The page receives {"message":...,
                // "status":...}, and status is true only when resultStatus is "9000"; every other
                // status, including unknown ones, gives false.
                case 4:
                    try {
                        JSONObject payResult=new JSONObject();
                            @SuppressWarnings("unchecked")
                            PayResult payResults = new PayResult((Map<String, String>) msg.obj);
                            // 同步返回需要验证的信息
                            String resultInfo = payResults.getResult();
                            String resultStatus = payResults.getResultStatus();
                            // 判断resultStatus 为9000则代表支付成功
                            if (TextUtils.equals(resultStatus, "9000")) {
                                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知
                                payResult.put("message","订单支付成功");
                                payResult.put("status",true);
                            } else if(TextUtils.equals(resultStatus, "4000")){
                                payResult.put("message","订单支付失败");
                                payResult.put("status",false);
                            }else if (TextUtils.equals(resultStatus, "6001")) {
                                payResult.put("message","用户取消支付");
                                payResult.put("status",false);
                            } else if (TextUtils.equals(resultStatus, "6002")) {
                                payResult.put("message","网络连接出错");
                                payResult.put("status",false);
                            } else {
                                // 其它值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                                payResult.put("message","其它支付错误");
                                payResult.put("status",false);
                            }
                            // The JSON text is wrapped in single quotes with a trailing space,
                            // e.g. onPay('{"message":"订单支付成功","status":true} '), so the page
                            // receives a string it has to parse itself.
                            mWebView.loadUrl("javascript:"+payCallBckName+"('" + payResult+" ')");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Clears the token and opens the login screen with NEW_TASK and CLEAR_TASK, which
                // removes this task's existing activities, this one included.
                case 5:
                    PrefsUtils.writePrefs(WebViewActivity.this,"Token","");
                    Intent intent=new Intent(WebViewActivity.this,WxLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     startActivity(intent);
                    break;
                // Starts the download of data.share_img; the share sheet opens only when that
                // download posts code 7. If "data" or "share_img" is missing, the exception is
                // logged and nothing is shown.
                case 6:
                    shareData= (String) msg.obj;
                    try {
                        if (shareData!=null) {
                            JSONObject jsonObject = new JSONObject(shareData);
                            JSONObject object = jsonObject.getJSONObject("data");
                            getImageBitmap(object.getString("share_img"));
                            methodCallBckName = jsonObject.getString("callBackFunction");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // msg.obj is null when the image download failed; the sheet still opens, and
                // shareteam decides whether a share can proceed without an image.
                case 7:
                    shareyq((Bitmap) msg.obj);
                  break;
                // Assigns the `data` variable declared under case 3, since all cases of a switch
                // share one scope.
                case 8:
                    data= (String) msg.obj;
                    try {
                        JSONObject object=new JSONObject(data);
                        JSONObject jsonObject = object.getJSONObject("data");
                        payCallBckName=object.getString("callBackFunction");
                        Log.e("支付测试数据",object.toString());
                        //微信支付
                        PayReq req=new PayReq();
                        req.appId=jsonObject.getString("appId");
                        req.partnerId=jsonObject.getString("partnerId");
                        req.prepayId=jsonObject.getString("prepayid");
                        req.packageValue=jsonObject.getString("package");
                        req.nonceStr=jsonObject.getString("nonceStr");
                        req.timeStamp=jsonObject.getString("timeStamp");
                        req.sign=jsonObject.getString("sign");
                        // Only sends the request; the outcome reaches the page through the wxPay
                        // receiver, which uses the payCallBckName stored above.
                        msgApi.sendReq(req);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Replies with, for example, {"type":"Android","version":<version
                // code>,"build":<version name>}; the version code goes under "version" and the
                // name under "build".
                case 9:
                    try {
                        String version = (String) msg.obj;
                        JSONObject json = new JSONObject(version);
                        String method = json.getString("callBackFunction");
                        JSONObject object=new JSONObject();
                        object.put("type", "Android");
                        object.put("version", AppUtils.getVersionCode(WebViewActivity.this));
                        object.put("build",AppUtils.getVersionName(WebViewActivity.this));
                        mWebView.loadUrl("javascript:" + method + "('" +object.toString()+ "')");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
            super.handleMessage(msg);
        }
    };
    /**
     * The push's "Type" replaces the activity's type, so a confirmed dialog loads the matching
     * route; a Type of 0 or anything outside 1 to 4 leaves url unchanged and reloads it.
     */
    BroadcastReceiver jpush=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //启动的类型
            type=intent.getIntExtra("Type",0);
            String title=intent.getStringExtra("Title");
            //传递1代表推送 2代表通知
            showOrderDialog(title,1);
        }
    };

    /**
     * The "Data" extra, with a space appended, is turned into a JavaScript string literal by
     * JSONObject.quote, which escapes quotes and backslashes. For example, "0" gives cb("0 "), and
     * a missing extra gives cb("null ").
     */
    BroadcastReceiver wxPay=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("Data");
            Log.e("微信支付回调", "payCallBckName=" +payCallBckName+ "   data=" + data);
            mWebView.loadUrl("javascript:" + payCallBckName + "(" + JSONObject.quote(data + " ") + ")");
        }
    };

    /**
     * 调用支付宝SDK方法
     * @param orderinfo 订单信息
     */
    public void payV2(final String orderinfo) {
          // payV2 blocks until the user finishes paying, so it runs on its own thread and returns
          // its Map to the main thread as code 4.
          Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(WebViewActivity.this);
                Map<String, String> result = alipay.payV2(orderinfo, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.what = 4;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    //共通接口
    public static String checkUrl(String commonUrl) {
        // Performs a GET and returns only the first line of the response body. On any failure it
        // returns "". An empty body makes readLine return null, so the toString call throws and
        // the catch returns "" as well. It must not be called on the main thread, where network
        // access throws.
        String result = "";
        try {
            URL url = new URL(commonUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream in = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            result = bufferedReader.readLine();
            bufferedReader.close();
            result =result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    //弹窗提示
    private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener listener) {
        // Shows a plain message with a single "Confirm" button; the listener runs whenever the
        // dialog closes, by button or otherwise.
        new AlertDialog.Builder(ctx)
                .setMessage(info)
                .setPositiveButton("Confirm", null)
                .setOnDismissListener(listener)
                .show();
    }

    /**
     * dialogType 1 is a push: confirming loads the route for the current type. Any other value
     * opens the notification settings.
     */
    public void showOrderDialog(String title,final int dialogType) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window is configured, because the custom view below
        // replaces the window content only after show().
        dlg.show();
        Window window = dlg.getWindow();
        // Clearing this flag lets the soft keyboard appear over the dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        View view = View.inflate(this, R.layout.dialog_notification, null);
        TextView tv_sure = view.findViewById(R.id.tv_sure);
        TextView tv_cancle = view.findViewById(R.id.tv_cancle);
        TextView tv_title = view.findViewById(R.id.tv_hs_name);
        tv_title.setText(title);
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same type-to-route mapping as onCreate; types outside 1 to 4 keep the
                // current url.
                if (dialogType==1){
                    if (type==1){
                        //我的社区
                        url = HappGPAppLication.baseUrl+"#/group/myCommunity";
                    }else if (type==2){
                        //拼团列表
                        url = HappGPAppLication.baseUrl+"#/group/partakeList";
                    }else if (type==3){
                        // 订单列表
                        url = HappGPAppLication.baseUrl+"#/group/orderList?type=2";
                    }else if (type==4){
                        //助力团列表
                        url =HappGPAppLication.baseUrl+"#/group/regimentalOrderList?type=3";
                    }
                    mWebView.loadUrl(url);
                }else {
                    // Android 8.0 and later can open this app's notification settings directly;
                    // older versions get a hint toast and the general settings screen.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
                        startActivity(intent);
                    }else {
                        Toast.makeText(WebViewActivity.this,"请设置通知栏权限",Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent("android.settings.SETTINGS");
                        startActivity(intent);
                    }
                }

                dlg.dismiss();
            }
        });
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Replaces the whole dialog content with the custom layout, so the dialog's own title and
        // buttons are not used.
        window.setContentView(view);
    }

    /**
     * 退出
     */
    private void exit() {
        // Built only once; both buttons close the same instance, which is shown again on later
        // calls.
        if (mAlertDialog == null) {
            mAlertDialog = new android.app.AlertDialog.Builder(this).setTitle("提示").setMessage("是否退出应用？")
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                            }
                        }
                    }).setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            if (mAlertDialog != null) {
                                mAlertDialog.dismiss();
                            }
                            // Confirming exit logs out: the token is cleared and login opens in a
                            // cleared task, the same as bridge code 5.
                            PrefsUtils.writePrefs(WebViewActivity.this,"Token","");
                            Intent intent=new Intent(WebViewActivity.this,WxLoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).create();
        }
        mAlertDialog.show();
        // getButton returns the button only after show(), so this call must stay after show().
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }
    //根据url获取图片
    private void getImageBitmap(final String imageurl) {
        // Runs off the main thread because it opens a network connection. Success and failure both
        // post code 7, and on failure, or when the data cannot be decoded, the bitmap is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imageurl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connect timeout of 6000 ms, so an unreachable host still ends in code 7
                    // after about six seconds.
                    conn.setConnectTimeout(6000);//设置超时
                    conn.setDoInput(true);
                    conn.setUseCaches(false);//不缓存
                    InputStream is = conn.getInputStream();//获得图片的数据流
                    Bitmap bitmap =BitmapFactory.decodeStream(is);
                    is.close();
                    Message msg = new Message();
                    msg.what = 7;
                    msg.obj = bitmap;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(7);
                }
            }
        }).start();
    }
    /**
     * The bitmap is captured by the listener, so whichever item the user taps shares that image;
     * the sheet is dismissed after the share call.
     */
    public void shareyq(final  Bitmap bitmap){
        instance = ShareBottomSheet.getInstance();
        instance.setOnItemClickListener(new ShareBottomSheet.OnItemClickListener() {
            @Override
            public void onItemClicked(int code) {
                shareteam(bitmap,code);
                if (instance!=null) {
                    instance.dismiss();
                }
            }
        });
        instance.show(getSupportFragmentManager(), null);
    }

    //分享到微信
    private  void shareteam(Bitmap bitmap,int code ){
        // Text shares go ahead even without a bitmap, but an image share with a null bitmap does
        // nothing. Code 0 sends to a friend and 1 to the moments feed; any other code is ignored.
        if (bitmap!=null || shareType == 1) {
            try {
                if (shareType == 1) {
                    //分享文字
                    ShareManager.ShareBean bean = new ShareManager.ShareBean();
                    // Parses the saved request again to read share_title, share_des and share_url
                    // from its "data" object; a missing key ends the share with only a log entry.
                    JSONObject jsonObject = new JSONObject(shareData);
                    JSONObject object = jsonObject.getJSONObject("data");
                    bean.setAppName("欢乐拼");
                    bean.setId(1);
                    bean.setTitle(object.getString("share_title"));
                    bean.setDesc(object.getString("share_des"));
                    // Uses the cropped downloaded image as the thumbnail if there is one, and the
                    // app logo otherwise.
                    if (bitmap != null) {
                        bean.setImageUrl(AppUtils.ImageCrop(bitmap, true));
                    } else {
                        bean.setImageUrl(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_logo));
                    }
                    bean.setWebUrl(object.getString("share_url"));
                    ShareManager share = ShareManager.getInstance(this);
                    switch (code) {
                        case 0:
                            //分享到好友
                            bean.setZoom(ShareManager.SHARE_FRIENDS);
                            share.WXWebShare(bean);
                            break;
                        case 1:
                            //分享到朋友圈
                            bean.setZoom(ShareManager.SHARE_SCENE);
                            share.WXWebShare(bean);
                            break;
                    }
                }else {
                    // An image share sends the downloaded bitmap as it is, with no cropping.
                    ShareManager.ShareBean bean = new ShareManager.ShareBean();
                    bean.setBitmap(bitmap);
                    ShareManager share = ShareManager.getInstance(this);
                    switch (code) {
                        case 0:
                            //分享图片到好友
                            bean.setZoom(ShareManager.SHARE_FRIENDS);
                            share.WXWebShareImage(bean);
                            break;
                        case 1:
                            //分享到朋友圈
                            bean.setZoom(ShareManager.SHARE_SCENE);
                            share.WXWebShareImage(bean);
                            break;

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key calls the page's global appBack() instead of navigating the WebView, so the
        // page's script decides what back means.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mWebView.loadUrl("javascript:appBack()");
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void checkNoPrmiss() {
        // Only when notifications are off does it show the dialog in mode 2, whose confirm button
        // opens the notification settings.
        if (!AppUtils.areNotificationsEnabled(this)){
            //设置弹窗 请打开应用的通知
            showOrderDialog("请打开应用的通知方便收取拼团信息",2);
        }
    }

    /**
     * Resets fontScale to 1.0 on every call, so a system font size such as 1.3 does not enlarge
     * text in this activity; the configuration is updated only when the scale differs from 1.0.
     */
    @Override
    public Resources getResources() {// 重点，通过修改配置的方式来设定APP字体大小不受系统字体变化影响，而导致布局变化
        Resources res = super.getResources();
        if (null != res) {
            Configuration config = res.getConfiguration();
            if (config != null) {
                if (config.fontScale != 1.0f) {
                    config.fontScale = 1.0f;
                    res.updateConfiguration(config, res.getDisplayMetrics());
                }
            }
        }
        return res;
    }

    //更新版本
    private void updataApk() {
        // Runs the update check with the builder's default settings, called from onCreate after
        // the page load has started.
        new UpdateChecker.Builder(this).build().run();
    }
}
