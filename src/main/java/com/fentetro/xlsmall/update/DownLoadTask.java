/*
 * Downloads an APK from the URL given to execute into the app's cache directory, reports
 * whole-percent progress through an optional callback, and on success launches the system
 * installer for the file. doInBackground streams the response to disk in 10 KB chunks and returns
 * the file, or null on any error. onProgressUpdate forwards progress on the main thread, and
 * onPostExecute installs only a non-null result. The callback must be set before execute, or early
 * updates are dropped.
 */
package com.fentetro.xlsmall.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadTask extends AsyncTask<String, Integer, File> {
    private static final String TAG = "DownloadService";
    private static final int BUFFER_SIZE = 10 * 1024;
    private final Context mContext;

    /**
     * Optional; progress is dropped while this is null.
     */
    private ProgressUpdateCallback mProgressUpdateCallback;

    public void setProgressUpdateCallback(ProgressUpdateCallback progressUpdateCallback) {
        mProgressUpdateCallback = progressUpdateCallback;
    }

    public DownLoadTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected File doInBackground(String... params) {
        String downloadUrl = params[0];
        File file = null;
        InputStream is = null;
        FileOutputStream fos = null;
        int totalSize;//总大小
        long downloadCount = 0;//已经下载好的大小

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setDoOutput(false);
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            httpConnection.setRequestProperty("Charset", "UTF-8");
            // Asking for identity encoding keeps the body uncompressed, so getContentLength
            // describes the same bytes the loop counts.
            httpConnection.setRequestProperty("Accept-Encoding", "identity");


            httpConnection.connect();
            // getContentLength returns -1 when the server sends no length, and the loop then
            // reports 0% throughout.
            totalSize = httpConnection.getContentLength();
            is = httpConnection.getInputStream();
            String writePath = StorageUtils.getCachePath(mContext);
            // The file name is everything after the last slash, e.g. .../app-release.apk becomes
            // app-release.apk; an existing file of that name is overwritten.
            String filePath  = downloadUrl.substring(downloadUrl.lastIndexOf("/")+1, downloadUrl.length());
            File tempFile = new File(writePath);
            if (!tempFile.exists()){
                // A failed mkdirs is only logged; opening the output stream then throws and the
                // task returns null.
                if (!tempFile.mkdirs()){
                    Log.e("DownLoadTask", "apk文件夹创建失败！");
                }
            }
            file = new File(writePath + File.separator + filePath);

            fos = new FileOutputStream(file);
            byte[] buf = new byte[BUFFER_SIZE];
            int ch = -1;
            int process;
            int lastProcess = 0;

            while ((ch = is.read(buf)) != -1) {
                downloadCount += ch;
                fos.write(buf, 0, ch);
                // Example: 5,120 of 10,240 bytes gives 50; the multiplication is done in long, so
                // large files cannot overflow before the division.
                process = totalSize > 0 ? (int) (downloadCount * 100L / totalSize) : 0;
                // Only a change in the whole percent is published, so the callback never gets the
                // same value twice in a row.
                if (lastProcess != process) {
                    publishProgress(process);
                }
                lastProcess = process;
            }

        } catch (Exception e) {
            // Any failure, including one partway through the download, returns null so
            // onPostExecute installs nothing.
            Log.e(TAG, "download apk file error");
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    //ignore io exception
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //ignore io exception
                }
            }
        }

        return file;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mProgressUpdateCallback != null) {
            mProgressUpdateCallback.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        if (file != null) {
            installAPk(file);
        }
    }

    private void installAPk(File apkFile) {
        try {
            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
                i.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            mContext.startActivity(i);
        } catch (Exception e) {
            // A failure to start the installer is only printed.
            e.printStackTrace();
        }

    }


    /**
     * Called on the main thread with a percent from 0 to 100.
     */
    interface ProgressUpdateCallback {
        void onProgress(int process);
    }
}
