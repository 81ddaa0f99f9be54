/*
 * Robolectric tests of the in-game update flow started by SaoMiniMain.update and
 * SaoS.updateRequest. SdkHost starts the game, its service and a local server. The server's fields
 * shape each run: the update bytes, a stall or drop partway through the GET, and the latest
 * version offered. Progress is read from the shared SaoDownloadBean and from notification 1234321,
 * whose title is read and whose content intent is fired to stand in for a tap. An install shows up
 * as an ACTION_VIEW activity started by the application.
 */
package com.renvelix.game.update;

import static com.renvelix.game.SdkHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvelix.game.SdkHost;
import com.renvelix.game.bean.SaoDownloadBean;
import com.renvelix.game.sdk.SaoMiniMain;
import com.renvelix.game.sdk.SaoS;
import com.renvelix.game.util.SaoDownload;
import com.renvelix.game.util.SaoUtil;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaoUpdateManageTest {
    private SdkHost host;
    private SaoDownloadBean bean;

    @Before
    public void start() throws Exception {
        host = SdkHost.start();
        bean = SaoDownloadBean.getDownloadBean();
        host.server.updateFile = new byte[6000];
        // A fixed seed fills the 6000-byte update file with the same content on every run.
        new Random(1).nextBytes(host.server.updateFile);
    }

    @After
    public void stop() {
        // The server binds a fixed port taken from the report address, so it must be stopped
        // before the next test starts another one.
        host.server.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.service.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationTitle() {
        Notification n = shadowOf(notifications()).getNotification(1234321);
        FrameLayout parent = new FrameLayout(host.game);
        // The notification carries only RemoteViews, so they are inflated into a throwaway parent
        // to read the title text.
        return ((TextView) n.contentView.apply(host.game, parent).findViewById(android.R.id.title))
                .getText().toString();
    }

    /** Taps the download notification. */
    private void tap() throws Exception {
        shadowOf(notifications()).getNotification(1234321).contentIntent.send();
    }

    private Intent awaitInstallIntent() throws Exception {
        // The install starts asynchronously, so the test polls with peek, which leaves the
        // activity queued. Then get consumes it, so a later call waits for a new start.
        await(() -> shadowOf(host.game.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(host.game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        return install;
    }

    @Test
    public void updateDownloadsWithProgressChecksMd5AndInstalls() throws Exception {
        // The second argument is false here, meaning a plain download; the split-install test
        // passes true.
        SaoMiniMain.update(SaoUtil.getUpdateUrl(), false);
        await(() -> bean.state == SaoDownloadBean.STATE_COMPLETE);
        // The title means "Download complete, tap to install!".
        await(() -> "下载完成,点击安装!".equals(notificationTitle()));
        assertArrayEquals(host.server.updateFile, Files.readAllBytes(new File(bean.path).toPath()));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(host.server.updateFile);
        // md5Str must equal the file's MD5 as 32 lowercase hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), bean.md5Str);
        assertEquals("file://" + bean.path, awaitInstallIntent().getDataString());

        // The bean is reset and SaoDownload is run on the test thread with a null handler, to
        // check that it still completes without a progress handler.
        bean.state = SaoDownloadBean.STATE_LOADING;
        bean.downloadSize = 0;
        new SaoDownload(host.game, null, bean).run(); // no progress handler
        assertEquals(SaoDownloadBean.STATE_COMPLETE, bean.state);
    }

    @Test
    public void tapPausesContinuesWithRangeAndInstalls() throws Exception {
        // The server sends 2048 bytes and then waits a second, which leaves time to tap while the
        // download is still running.
        host.server.stallAfter = 2048;
        SaoMiniMain.update(SaoUtil.getUpdateUrl(), false);
        await(() -> bean.downloadSize >= 2048);
        tap();
        await(() -> bean.state == SaoDownloadBean.STATE_SUSPEND);
        assertTrue(notificationTitle().startsWith("点击继续"));
        // The wait of 1.5 s outlasts the server's 1 s stall. A size still below 6000 shows that
        // the paused download stopped reading.
        Thread.sleep(1500);
        assertTrue(bean.downloadSize < host.server.updateFile.length);
        // The second tap resumes the download. The server honours Range from the current size, and
        // the final bytes must still match the whole file.
        tap();
        await(() -> bean.state == SaoDownloadBean.STATE_COMPLETE);
        assertArrayEquals(host.server.updateFile, Files.readAllBytes(new File(bean.path).toPath()));
        // Completion starts the install by itself; that intent is consumed here.
        awaitInstallIntent(); // on completion
        await(() -> "下载完成,点击安装!".equals(notificationTitle()));
        // Tapping the finished notification installs again and removes the notification.
        tap();
        assertEquals("file://" + bean.path, awaitInstallIntent().getDataString());
        assertNull(shadowOf(notifications()).getNotification(1234321));
    }

    @Test
    public void droppedDownloadFailsThenResumes() throws Exception {
        // The connection drops after 3000 of the 6000 bytes, which should leave the bean in the
        // error state.
        host.server.dropAfter = 3000;
        SaoMiniMain.update(SaoUtil.getUpdateUrl(), false);
        await(() -> bean.state == SaoDownloadBean.STATE_DOWNLOAD_ERROR);
        // The title means "Network interrupted, tap to continue."
        assertEquals("网络中断,点击继续。", notificationTitle());
        tap();
        await(() -> bean.state == SaoDownloadBean.STATE_COMPLETE);
        assertArrayEquals(host.server.updateFile, Files.readAllBytes(new File(bean.path).toPath()));
    }

    @Test
    public void splitInstallBacksUpAndPatchesTheInstalledApk() throws Exception {
        byte[] installed = "the installed game, version 1".getBytes("UTF-8");
        byte[] next = "the installed game, version 2 with more levels".getBytes("UTF-8");
        File apk = new File(host.game.getFilesDir(), "installed.apk");
        Files.write(apk.toPath(), installed);
        // The package's sourceDir points at the fake installed APK, so the split path patches that
        // file.
        shadowOf(host.game.getPackageManager()).getInternalMutablePackageInfo(host.game.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // The served file is a bsdiff patch that turns version 1 into version 2.
        Diff.diff(installed, next, patch);
        host.server.updateFile = patch.toByteArray();

        SaoMiniMain.update(SaoUtil.getUpdateUrl(), true);
        Intent install = awaitInstallIntent();
        File dir = new File(bean.path).getParentFile();
        // The install targets new.apk in the download folder. old.apk there is a copy of the
        // installed APK, and new.apk is the patched result.
        assertEquals("file://" + new File(dir, "new.apk"), install.getDataString());
        assertArrayEquals(installed, Files.readAllBytes(new File(dir, "old.apk").toPath()));
        assertArrayEquals(next, Files.readAllBytes(new File(dir, "new.apk").toPath()));
    }

    @Test
    public void updateCheckOpensDialogCancelClosesConfirmUpdates() throws Exception {
        SaoS.updateRequest();
        // The request reports version "1", which equals latestVersion, so the server answers that
        // there is no update and no dialog appears.
        assertEquals("1", host.report(0).getString("verCode"));
        await(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A latest version of 2 is greater than the reported 1, so the server now offers an
        // update.
        host.server.latestVersion = 2;
        SaoS.updateRequest();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The view with id 4080 closes the dialog without producing a completed download.
        dialog.findViewById(4080).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(bean.state == SaoDownloadBean.STATE_COMPLETE);

        // The reset keeps getLatestAlertDialog from returning the dialog that was just closed.
        ShadowAlertDialog.reset();
        SaoS.updateRequest();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The view with id 4081 starts the download.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(4081).performClick();
        await(() -> bean.state == SaoDownloadBean.STATE_COMPLETE);
        // The file name comes from the last segment of the URL the server sent, which ends in
        // "/update/game.apk".
        assertEquals("game.apk", bean.fileName); // the package that the server reported
    }

    @Test
    public void onDestroyCancelsNotificationAndUnregistersReceivers() throws Exception {
        SaoMiniMain.update(SaoUtil.getUpdateUrl(), false);
        await(() -> bean.state == SaoDownloadBean.STATE_COMPLETE);
        await(() -> "下载完成,点击安装!".equals(notificationTitle()));
        // onDestroy removes the notification and unregisters both broadcast receivers.
        SaoMiniMain.onDestroy();
        assertNull(shadowOf(notifications()).getNotification(1234321));
        assertTrue(shadowOf(host.game.getApplication()).getReceiversForIntent(
                new Intent("com.action.download.kim")).isEmpty());
        assertTrue(shadowOf(host.game.getApplication()).getReceiversForIntent(
                new Intent("funu.game.sdk.download.over")).isEmpty());
        SaoMiniMain.onDestroy(); // twice: nothing left to release
        // A new update after onDestroy registers the download receiver again.
        SaoMiniMain.update(SaoUtil.getUpdateUrl(), false);
        assertFalse(shadowOf(host.game.getApplication()).getReceiversForIntent(
                new Intent("com.action.download.kim")).isEmpty());
    }
}
