/*
 * Checks the release check against AppServer. When the web screen starts it asks the server, and a
 * newer version code brings up a MaterialDialog offering the update. A forced release skips that
 * question and goes straight to a progress dialog. Either way the download ends in an installer
 * intent for the cached file. LoginCheckTask is also run directly, with each of its three
 * callbacks mapped to a string. The server's release is state shared by the tests, so @After puts
 * back version 1, which the checks treat as not newer.
 */
package com.fentetro.xlsmall.update;

import static com.fentetro.xlsmall.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fentetro.xlsmall.HappGPAppLication;
import com.fentetro.xlsmall.TestSupport;
import com.fentetro.xlsmall.activity.WebViewActivity;
import com.fentetro.xlsmall.untils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.AppServer;

/** The web screen's start checks the server for a newer release. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The running stub server. Each test sets the release it offers.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
    }

    @After
    public void offerNoRelease() throws Exception {
        // After each test the release is set back to version 1, not forced, so the next test
        // starts with no update offered.
        AppServer.start().setRelease(1, "", false);
    }

    private MaterialDialog openWebAndWaitForDialog() throws Exception {
        Intent intent = new Intent(TestSupport.app(), WebViewActivity.class).putExtra("Url", HappGPAppLication.baseUrl + "#/home");
        Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // The offer appears after a round trip to the server, so the test waits until the latest
        // dialog is a MaterialDialog. Both the offer and the progress dialog are of that kind.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof MaterialDialog;
            }
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The installer gets the downloaded release through the file provider. */
    private void assertInstallerStarted(int versionCode) throws Exception {
        // The test waits, because the install intent is started only after the download finishes.
        Intent install = TestSupport.waitForStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI is built from the fileprovider authority, the update path and
        // xlsmall-<versionCode>.apk; for version 2 it ends in update/xlsmall-2.apk.
        assertEquals("content://com.fentetro.xlsmall.fileprovider/update/xlsmall-" + versionCode + ".apk", install.getData().toString());
        File apk = new File(StorageUtils.getCachePath(TestSupport.app()), "xlsmall-" + versionCode + ".apk");
        // The cached file must hold exactly the bytes the server served.
        assertArrayEquals(server.releaseFile(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void newerReleaseIsDownloadedAndInstalledAfterAskingUnlessForced() throws Exception {
        server.setRelease(2, "修复了一些问题", false);
        MaterialDialog ask = openWebAndWaitForDialog();
        assertEquals("发现您有新版本", ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(ask.isShowing());
        // Declining starts nothing.
        assertNull(TestSupport.nextStarted());

        // Opening the screen again offers the same release again, so declining is not remembered.
        ask = openWebAndWaitForDialog();
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The download progress dialog has a maximum of 100.
        assertEquals(100, ((MaterialDialog) progress).getMaxProgress());
        assertInstallerStarted(2);

        // a forced one: straight to the download (one test: FileProvider keeps its roots for the process)
        server.setRelease(3, "必须更新", true);
        // No question is asked here: the first MaterialDialog is already the progress dialog.
        assertEquals(100, openWebAndWaitForDialog().getMaxProgress());
        assertInstallerStarted(3);
    }

    @Test
    public void loginCheckTaskAnswersFromTheReleaseOnTheServer() throws Exception {
        AppUtils.getAppInfoFrom(AppUtils.getAppInfo(TestSupport.app()));
        server.setRelease(4, "必须更新", true);
        // The three results show the rule. Only a newer release that is also forced gives
        // shouldUpdate. Version 4 unforced and version 1 forced both give noNeedUpdate.
        assertEquals("shouldUpdate", check());
        server.setRelease(4, "可选更新", false);
        assertEquals("noNeedUpdate", check());
        server.setRelease(1, "", true);
        assertEquals("noNeedUpdate", check());
        // With the server stopped the task must call checkFailed. The finally block starts the
        // server again even if the assert fails, so later tests still find it.
        server.stop();
        try {
            assertEquals("checkFailed", check());
        } finally {
            AppServer.start();
        }
    }

    private String check() throws Exception {
        // One slot for whichever callback fires. check polls it until it is set.
        final String[] answer = new String[1];
        new LoginCheckTask(TestSupport.app(), new LoginCheckTask.LoginCheckCallback() {
            @Override
            public void shouldUpdate() {
                answer[0] = "shouldUpdate";
            }

            @Override
            public void noNeedUpdate() {
                answer[0] = "noNeedUpdate";
            }

            @Override
            public void checkFailed() {
                answer[0] = "checkFailed";
            }
        }).execute();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        return answer[0];
    }
}
