/*
 * Fetches the update description from the server off the main thread, then on the main thread
 * compares its version code with the installed one and, when the server's is newer, hands the
 * message and download link to UpdateDialog. doInBackground returns the raw body from
 * HttpUtils.get, onPostExecute skips empty bodies, and parseJson maps the server's is_must flag
 * onto the dialog mode numbering UpdateDialog uses, which is one higher than the Constants mode
 * values.
 */
package com.fentetro.xlsmall.update;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fentetro.xlsmall.untils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CheckUpdateTask extends AsyncTask<Void, Void, String> {

    private static final String url = Constants.UPDATE_URL;
    private Context mContext;
    private MaterialDialog dialog;
    private int mType;

    CheckUpdateTask(Context context, int type){
        mContext = context;
        mType = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String content) {
        if (dialog!=null&&dialog.isShowing()&&isValidContext(mContext)) {
            dialog.dismiss();
        }
        // HttpUtils.get yields null on any failure, so null and empty bodies end the check without
        // parsing or showing anything.
        if (!TextUtils.isEmpty(content)){
            parseJson(content);
        }

    }

    private void parseJson(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject data = jsonObject.getJSONObject("data");
            String content = data.getString(Constants.APK_UPDATE_CONTENT);
            String downloadUrl = data.getString(Constants.APK_DOWNLOAD_URL);
            int  mode = data.getInt(Constants.APK_MODE);
            int versionCode = data.getInt(Constants.APK_VERSION_CODE);

            // Example: a server versionCode of 12 against an installed 10 shows a dialog; 10
            // against 10 only logs.
            if(versionCode > AppUtils.getVersionCode(mContext)){
                // Dialog modes are the Constants values plus one: is_must 1 gives mode 2, the
                // forced download, and any other value gives mode 1, the yes/no prompt.
                if (mode != Constants.APK_MODE_FOCUS){
                    showDialog(mContext, content, downloadUrl, Constants.APK_MODE_NORMAL + 1);
                } else {
                    showDialog(mContext, content, downloadUrl, Constants.APK_MODE_FOCUS + 1);
                }
            }else {
                Log.e("版本更新","已是最新版本");
            }

        } catch (JSONException e) {
            // A malformed body or a missing field is only logged, and no dialog appears.
            e.printStackTrace();
            Log.e(Constants.TAG, "parse json error");
        }
    }

    private void showDialog(Context context, final String content, final String downloadUrl, int mode){
        UpdateDialog.show(context, content, downloadUrl, mode);
    }

    @Override
    protected String doInBackground(Void... params) {
        return HttpUtils.get(url);
    }

    /**
     * Task任务型的调用UI可能出现问题，当Activity destory的时候
     */
    private boolean isValidContext(Context context) {
        Activity activity = (Activity) context;
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            return true;
        }
        Log.i("YXH",
                "Activity is invalid. isDestoryed-->"
                        + activity.isDestroyed() + " isFinishing-->"
                        + activity.isFinishing());
        return false;
    }
}
