/*
 * Static helpers around the package. getAppInfo reads the application meta-data bundle, and
 * getAppInfoFrom copies its keys into HappGPAppLication's static fields, which activities do at
 * startup before they build URLs. The remaining helpers validate mainland phone numbers, read the
 * version from PackageInfo, give a millisecond timestamp, crop a bitmap to a centered square and
 * report whether notifications are enabled.
 */
package com.fentetro.xlsmall.untils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.fentetro.xlsmall.HappGPAppLication;

/**
 * 应用信息工具：配置（AndroidManifest 的 meta-data）、版本、手机号校验、图片裁剪
 */
public class AppUtils {

    /**
     * 读取应用配置（application 的 meta-data）
     */
    public static Bundle getAppInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty bundle lets getAppInfoFrom still run, leaving every setting null.
            return new Bundle();
        }
    }

    /**
     * 把配置写入 HappGPAppLication 的全局变量
     */
    public static void getAppInfoFrom(Bundle info) {
        // Every field is overwritten on each call, and a key missing from the bundle sets its
        // field to null.
        HappGPAppLication.baseUrl = info.getString("baseUrl");
        HappGPAppLication.mobile_check = info.getString("mobile_check");
        HappGPAppLication.wx_check = info.getString("wx_check");
        HappGPAppLication.userRegister = info.getString("userRegister");
        HappGPAppLication.wxApp_id = info.getString("wxApp_id");
        HappGPAppLication.wxApp_secret = info.getString("wxApp_secret");
        HappGPAppLication.appKey = info.getString("appKey");
    }

    /**
     * 大陆手机号：1 开头，第二位 3-9，共 11 位数字
     */
    public static boolean isChinaPhoneLegal(String phone) {
        // For example, 13800000000 passes; 23800000000 fails on its first digit, 1380000000 fails
        // on length, and null gives false.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 here, and an empty name below, are what callers get when the package lookup fails.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 从中间裁剪出正方形
     *
     * @param recycle 是否回收原图
     */
    public static Bitmap ImageCrop(Bitmap bitmap, boolean recycle) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // For a 400x300 bitmap, side is 300, so the crop starts at x 50, y 0; for a square source
        // the offsets are 0.
        int side = Math.min(w, h);
        Bitmap result = Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side, null, false);
        // When the crop covers the whole source, createBitmap can hand back the source itself, so
        // the source is recycled only when a new bitmap was made.
        if (recycle && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
