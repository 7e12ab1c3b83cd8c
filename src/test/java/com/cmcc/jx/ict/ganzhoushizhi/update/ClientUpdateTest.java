/*
 * Tests the client update flow from the main screen: the version check, the offer dialog, the
 * download service and the installer intent. The offered version is changed through reflection on
 * the server object. Each test sets the user's mobile, opens the main screen, and waits until a
 * request whose URL names getVersionByMobile has finished before it looks for a dialog. The dialog
 * can only follow that answer.
 */
package com.cmcc.jx.ict.ganzhoushizhi.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ClientUpdateTest extends AppTest {

    /** The server's offered version; its state lives outside the sandbox, with its own Gson classes. */
    private static void serverVersion(String version) throws Exception {
        // Each step is looked up on the object's own runtime class: the data field, then its
        // client object, then addProperty setting version_code. This works across class loaders,
        // where naming or casting those types would not.
        Object data = AppRunner.server().getClass().getField("data").get(AppRunner.server());
        Object client = data.getClass().getMethod("getAsJsonObject", String.class).invoke(data, "client");
        client.getClass().getMethod("addProperty", String.class, String.class).invoke(client, "version_code", version);
    }

    /** Opens the main screen and waits until its version check has been answered. */
    private void openMainScreen() {
        ContactConfig.User.setMobile("13800000001");
        boolean[] checked = new boolean[1];
        // The listener is added before the screen is built, so a version request sent during setup
        // is not missed. The |= keeps the flag true once any finished request matches, even if
        // later ones do not.
        ContactApplication.getRequestQueue().addRequestFinishedListener(
                r -> checked[0] |= r.getUrl().contains("getVersionByMobile"));
        Robolectric.buildActivity(SpecialMainActivity.class).setup();
        until(() -> checked[0]);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        serverVersion("1.1");
        byte[] apk = "the new package".getBytes();
        // The package bytes are served under this path. The file handed to the installer must hold
        // exactly these bytes.
        AppRunner.server().files.put("/gzsns/upload/client.apk", apk);
        openMainScreen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text is the update note offered with version 1.1.
        assertEquals("修复已知问题", ((TextView) dialog.findViewById(R.id.tv_alert_content)).getText().toString());
        dialog.findViewById(R.id.btn_alert_ok).performClick();

        Intent start = shadowOf(app).getNextStartedService();
        // The main screen may start other services first, so started intents are taken one by one
        // until the update service's intent appears.
        while (!start.getComponent().getClassName().equals(ClientUpdateService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // The downloaded package is this app's, signed alike (what the phone's package parser reads).
        Signature signature = new Signature("0123");
        // The installed app and the archive get the same signature and package name. The archive
        // info is keyed by the download path, built from DOWNLOAD_PATH and the app name, so it
        // matches the file the service writes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {signature};
        File file = new File(com.cmcc.jx.ict.ganzhoushizhi.ContactContants.DOWNLOAD_PATH, app.getString(R.string.app_name) + ".apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
        // Robolectric only records started services, so the service is built from the captured
        // intent and its start command is run by hand.
        Robolectric.buildService(ClientUpdateService.class, start).create().startCommand(0, 1);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The wait ends when notification 0 shows the system download-done icon.
        until(() -> shadowOf(notifications).getNotification(0).icon == android.R.drawable.stat_sys_download_done);
        // Three seconds of main-looper time let any delayed posting run, and the installer intent
        // is expected after that.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's data URI must point at a file holding exactly the bytes that were
        // served.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void theSameVersionOrARunningDownloadShowsNothing() throws Exception {
        // Without serverVersion, the server offers the version from its data file, and no dialog
        // may appear.
        openMainScreen();
        assertNull(ShadowDialog.getLatestDialog());

        serverVersion("1.1");
        // The update service is listed as running, as during a download. Even with 1.1 offered,
        // the dialog must then stay away.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ClientUpdateService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        openMainScreen();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
