/*
 * Helpers shared by the Robolectric tests. waitFor drives the main looper until a condition holds
 * or 15 seconds pass, and waitForUrl and waitForStarted build on it. installWeChat and
 * answerFromWeChat stand in for the WeChat app: one registers a package the SDK accepts, and the
 * other sends a response the way WeChat does and builds the entry activity from the resulting
 * intent.
 */
package com.fentetro.xlsmall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** What the tests share: waiting on the main looper, and WeChat's side of the SDK. */
public class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (async work posts back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, so worker threads get real time to finish while each
        // idle runs whatever they posted back.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets worker threads make progress between idles instead of spinning.
            Thread.sleep(20);
        }
    }

    /** Waits until the web view's last load starts with the prefix: what the app hands the page comes back on the main looper. */
    public static void waitForUrl(final ShadowWebView webView, final String prefix) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return webView.getLastLoadedUrl().startsWith(prefix);
            }
        });
    }

    /** The next activity that the app started, or null when none is waiting. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns, so two calls see two different started
        // activities.
        return shadowOf(app()).getNextStartedActivity();
    }

    public static Intent waitForStarted() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The assignment inside the return keeps the intent the condition found; a
                // one-element array is used because the anonymous class can only capture final
                // locals.
                return (started[0] = nextStarted()) != null;
            }
        });
        return started[0];
    }

    /** Installs WeChat with the signature the SDK accepts, so that what the app sends it shows as a started activity. */
    public static void installWeChat() throws Exception {
        // The signature string is read by reflection from the SDK's own constant, so the fake
        // package always matches what the SDK compares against.
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) field.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Plays WeChat's answer into the app's entry activity, as WeChat sends it. */
    public static <T extends Activity> T answerFromWeChat(BaseResp resp, Class<T> entry) {
        Context ctx = app();
        Bundle bundle = new Bundle();
        // The response writes itself into the bundle that the entry activity's SDK handling later
        // reads.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = ctx.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        args.launchMode = 0;
        // send starts an activity rather than calling the app directly, so the intent is taken
        // back from the shadow application's started list.
        MMessageActV2.send(ctx, args);
        Intent intent = nextStarted();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        return Robolectric.buildActivity(entry, intent).setup().get();
    }
}
