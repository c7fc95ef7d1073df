/*
 * Robolectric tests of app startup. The first test resolves the launcher activity from the
 * manifest as the system would, starts it and prints every visible text. It then checks that this
 * screen is the application's current activity and offers WeChat login, and follows the phone
 * button into LoginActivity. The second test saves a Token and checks that the start screen
 * finishes itself and opens the web home page.
 */
package com.fentetro.xlsmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentetro.xlsmall.activity.LoginActivity;
import com.fentetro.xlsmall.activity.WebViewActivity;
import com.fentetro.xlsmall.activity.WxLoginActivity;
import com.fentetro.xlsmall.untils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AppServer;

/** The app's start: also the README's start command, which prints what the launcher shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheApplicationAndTheLauncher() throws Exception {
        AppServer.start();
        assertTrue(TestSupport.app() instanceof HappGPAppLication);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.app().getPackageName());
        ResolveInfo launcher = TestSupport.app().getPackageManager().resolveActivity(main, 0);
        // The class comes from the resolved launcher entry, so the test follows whichever activity
        // the manifest marks as launcher.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                main.setClassName(TestSupport.app(), launcher.activityInfo.name)).setup().get();
        StringBuilder shown = new StringBuilder();
        print(screen.getWindow().getDecorView(), shown);
        System.out.println("The app started: " + TestSupport.app().getClass().getName() + ", launcher "
                + launcher.activityInfo.name + " shows:" + shown);
        assertEquals(HappGPAppLication.getActivity(), screen);
        assertTrue(shown.toString().contains("微信登录"));

        // phone login opens LoginActivity Type 2; moving between the app's screens is no return from the background
        screen.findViewById(R.id.tv_phone_login).performClick();
        Intent login = TestSupport.nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("Type", 0));
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertTrue(shadowOf(TestSupport.app()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void aStoredTokenGoesStraightToTheWebScreen() {
        PrefsUtils.writePrefs(TestSupport.app(), "Token", "token-7");
        // isFinishing is true because onCreate calls finish on the Token path before any button is
        // wired.
        assertTrue(Robolectric.buildActivity(WxLoginActivity.class).setup().get().isFinishing());
        Intent web = TestSupport.nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // baseUrl was filled by the start screen's own getAppInfoFrom call, so the expected URL
        // uses the same value the app used.
        assertEquals(HappGPAppLication.baseUrl + "#/home", web.getStringExtra("Url"));
    }

    private static void print(View view, StringBuilder out) {
        // Only text views whose whole ancestor chain is visible are printed, each as [text];
        // buttons count, since Button extends TextView.
        if (view instanceof TextView && view.isShown()) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        // The recursion is depth-first, so texts come out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
