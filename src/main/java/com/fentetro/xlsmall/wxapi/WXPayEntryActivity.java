/*
 * Reuses WXEntryActivity's startup and SDK handling but replaces onResp. A payment reply becomes a
 * JSON object with message and status, broadcast under the app's WxPay action as the Data extra.
 * Every reply, payment or not, closes the screen.
 */
package com.fentetro.xlsmall.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付回调：把结果（与支付宝结果同样的 message / status）广播给 WebViewActivity；其余同 WXEntryActivity
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // Login replies are not handled in this subclass; like any other non-payment reply, they
        // only close the screen.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            JSONObject payResult = new JSONObject();
            try {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    payResult.put("message", "订单支付成功");
                    payResult.put("status", true);
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    payResult.put("message", "用户取消支付");
                    payResult.put("status", false);
                } else {
                    payResult.put("message", "订单支付失败");
                    payResult.put("status", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent("com.fentetro.xlsmall.WxPay");
            intent.putExtra("Data", payResult.toString());
            sendBroadcast(intent);
        }
        finish();
    }
}
