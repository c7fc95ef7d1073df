/*
 * Sends web pages and images to WeChat through one lazily built API client registered under the
 * configured app id. A caller fills a ShareBean, picks the scene through its zoom field with
 * SHARE_FRIENDS or SHARE_SCENE, and calls WXWebShare or WXWebShareImage. Both build a media
 * message, attach a JPEG thumbnail and pass through send, which stamps a transaction. The app id
 * is read from HappGPAppLication only when the singleton is first built, so the settings must be
 * loaded before the first getInstance.
 */
package com.fentetro.xlsmall.untils;

import android.content.Context;
import android.graphics.Bitmap;

import com.fentetro.xlsmall.HappGPAppLication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享：网页（标题、描述、缩略图、链接）和图片，发到好友或朋友圈
 */
public class ShareManager {
    /** 微信好友 */
    public static final int SHARE_FRIENDS = SendMessageToWX.Req.WXSceneSession;
    /** 朋友圈 */
    public static final int SHARE_SCENE = SendMessageToWX.Req.WXSceneTimeline;
    private static final int THUMB_SIZE = 150;
    private static ShareManager instance;
    private final IWXAPI api;

    private ShareManager(Context context) {
        // The application context is used so the singleton never holds on to an activity.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), HappGPAppLication.wxApp_id, true);
        api.registerApp(HappGPAppLication.wxApp_id);
    }

    /**
     * Being synchronized keeps two threads from building two clients; later calls ignore their
     * context argument.
     */
    public static synchronized ShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareManager(context);
        }
        return instance;
    }

    /**
     * 分享网页
     */
    public void WXWebShare(ShareBean bean) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = bean.getWebUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = bean.getTitle();
        msg.description = bean.getDesc();
        // The thumbnail comes from the bean's imageUrl bitmap, which must be set, since thumb
        // scales it.
        msg.thumbData = thumb(bean.getImageUrl());
        send("webpage", msg, bean.getZoom());
    }

    /**
     * 分享图片
     */
    public void WXWebShareImage(ShareBean bean) {
        // The same bitmap serves as the full image and, scaled down, as its thumbnail.
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bean.getBitmap()));
        msg.thumbData = thumb(bean.getBitmap());
        send("img", msg, bean.getZoom());
    }

    private void send(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type followed by the current milliseconds, for example img plus
        // the time, so two calls differ unless they land in the same millisecond.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /** 缩略图：微信限制 32KB 以内 */
    private static byte[] thumb(Bitmap bitmap) {
        // Any source size is stretched to 150x150, ignoring aspect ratio, and JPEG quality 80
        // keeps the bytes small.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Plain holder for the share inputs that WXWebShare and WXWebShareImage read.
     */
    public static class ShareBean {
        private String appName;
        private int id;
        private String title;
        private String desc;
        private Bitmap imageUrl;
        private String webUrl;
        private int zoom;
        private Bitmap bitmap;

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public Bitmap getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(Bitmap imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getWebUrl() {
            return webUrl;
        }

        public void setWebUrl(String webUrl) {
            this.webUrl = webUrl;
        }

        public int getZoom() {
            return zoom;
        }

        public void setZoom(int zoom) {
            this.zoom = zoom;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
