/*
 * Runs the same update check as CheckUpdateTask but reports the outcome to a callback instead of
 * showing a dialog. doInBackground reduces the server reply to a code, and onPostExecute maps that
 * code on the main thread to shouldUpdate, noNeedUpdate or checkFailed.
 */
package com.fentetro.xlsmall.update;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fentetro.xlsmall.untils.AppUtils;

import org.json.JSONObject;

public class LoginCheckTask extends AsyncTask<Void, Void, Integer> {
    private final LoginCheckCallback callback;
    private Context mContext;

    public LoginCheckTask(Context context, LoginCheckCallback loginCheckCallback) {
        this.mContext = context;
        this.callback = loginCheckCallback;
    }

    @Override
    protected Integer /*0 parse error  1 要更新 2 不需要更新*/doInBackground(Void... params) {
        String result = HttpUtils.get(Constants.UPDATE_URL);
        int execResult = 0;
        try {
            JSONObject jsonObject = new JSONObject(result).getJSONObject("data");
            int mode = jsonObject.getInt(Constants.APK_MODE);
            int code = jsonObject.getInt(Constants.APK_VERSION_CODE);

            // Only a newer version flagged as forced yields 1; a newer optional version counts as
            // no update, the same as an equal or older one. Example: code 12, installed 10 and
            // is_must 0 give 2.
            if (code > AppUtils.getVersionCode(mContext)) {
                if (mode != Constants.APK_MODE_FOCUS) {
                    execResult = 2;
                } else {
                    execResult = 1;
                }
            } else {
                execResult = 2;
            }
        } catch (Exception ex) {
            // Any parse failure, such as a missing data object or field, yields 0, which the
            // callback receives as checkFailed.
            Log.e("UpdateChecker", "parse json error");
            execResult = 0;
        }
        return execResult;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (callback != null) {
            switch (result) {
                case 1:
                    callback.shouldUpdate();
                    break;
                case 2:
                    callback.noNeedUpdate();
                    break;
                default:
                    callback.checkFailed();
                    break;
            }
        }
    }

    public interface LoginCheckCallback {
        void shouldUpdate();

        void noNeedUpdate();

        void checkFailed();
    }
}
