/*
 * Covers the plug-in screen reached from More, together with helpers that AppCategoryActivityTest
 * shares. resetDownloads clears the DownLoadTaskManager singleton through reflection before each
 * test, apk sets the package info the package manager reports for a file path, and launcher
 * registers a main-launcher activity for a package. The tests download, install and launch the
 * server's plug-in; then they show that an install refused because the file already exists, and a
 * download whose server file was removed, both fail with a toast and leave the cell ready to
 * retry. The last test checks which installed versions offer an update.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.morgoo.droidplugin.pm.PluginManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class PluginActivityTest extends AppTest {

    /**
     * The package of the server's plug-in, used for its launcher component and its installed-file
     * path.
     */
    static final String PLUGIN = "com.example.plugin.note";

    /** A fresh download manager (a singleton holding its first context), its folder, the user. */
    @Before
    public void freshDownloads() throws Exception {
        resetDownloads();
    }

    /**
     * Nulls the manager's static instance so the next getInstance builds a new one, and recreates
     * the download folder so downloads have a place to write.
     */
    static void resetDownloads() throws Exception {
        // The field is looked up by name, so renaming mInstance makes every test here fail with
        // NoSuchFieldException.
        Field instance = DownLoadTaskManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        new File(ContactContants.DOWNLOAD_PATH).mkdirs();
        ContactConfig.User.setMobile("13800000001");
    }

    /** What the package manager reads from an APK: the stand-in files carry no manifest. */
    static void apk(String path, String packageName, String version) {
        // Only the package name and version are set, which is all the update check in these tests
        // reads.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(path, info);
    }

    /** A launcher activity for the package, as DroidPlugin resolves an installed plug-in's. */
    static void launcher(String packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The launcher class name is derived from the package, so each package gets one launcher
        // activity.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The filter lets a launch-intent lookup for the package resolve to this activity.
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Returns null until the pager has its first page, so callers poll it; otherwise it inflates
     * the first grid cell fresh.
     */
    private View cell(PluginActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp);
        if (pager.getChildCount() == 0) {
            return null;
        }
        GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.gv);
        return grid.getAdapter().getView(0, null, grid);
    }

    @Test
    public void downloadsInstallsAndLaunchesAPluginFromMore() throws Exception {
        Intent plugins = AppCategoryActivityTest.tapMoreRow(R.id.layout_plugins);
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class, plugins).setup().get();
        View[] cell = new View[1];
        // A one-element array lets the polled lambda hand back the cell it found.
        until(() -> (cell[0] = cell(activity)) != null);
        assertEquals("便签", ((TextView) cell[0].findViewById(R.id.name)).getText().toString());

        // The server's APK (stubs/server/plugins/note), installed by the plug-in host, starts its launcher.
        ComponentName launcher = new ComponentName(PLUGIN, PLUGIN + ".NoteActivity");
        // Each tap asks for confirmation, and the OK button starts the download.
        cell[0].findViewById(R.id.layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        Intent[] launched = new Intent[1];
        // The launch happens on another thread, so the started intent is polled until it appears.
        until(() -> (launched[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(launcher, launched[0].getComponent());
        // Checked right after the launch, on the same cell view inflated before the tap.
        assertEquals("安装中", ((TextView) cell[0].findViewById(R.id.progress)).getText().toString());
        // The plug-in host reports version 1.10 for the installed APK.
        assertEquals("1.10", PluginManager.getInstance().getInstalledPackages(0).get(0).versionName);

        // Once the plug-in is installed, a tap launches it at once, with no confirmation dialog.
        cell[0].findViewById(R.id.layout).performClick();
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void aFailedInstallOrDownloadCanBeTriedAgain() throws Exception {
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        View[] cell = new View[1];
        until(() -> (cell[0] = cell(activity)) != null);
        // The plug-in put in place meanwhile: the host refuses a new install of it.
        File installed = new File(app.getFilesDir(), "plugins/" + PLUGIN + ".apk");
        // The file is created where the host keeps installed plug-ins, so the install after this
        // download is refused.
        installed.getParentFile().mkdirs();
        installed.createNewFile();
        cell[0].findViewById(R.id.layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        until(() -> "安装失败".equals(ShadowToast.getTextOfLatestToast()));
        // The download progress layout is hidden again, so the cell can be tapped once more.
        assertEquals(View.GONE, cell(activity).findViewById(R.id.layout_download).getVisibility());

        // The server's file gone: the download fails.
        Object data = AppRunner.server().getClass().getField("data").get(AppRunner.server());
        Object files = data.getClass().getMethod("getAsJsonObject", String.class).invoke(data, "storeFiles");
        files.getClass().getMethod("remove", String.class).invoke(files, "plugins/note.apk");
        // A fresh cell view is taken, so the check reads the adapter's current state.
        cell(activity).findViewById(R.id.layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        // This time the download itself fails, and the cell is reset the same way as after the
        // failed install.
        until(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, cell(activity).findViewById(R.id.layout_download).getVisibility());
    }

    @Test
    public void anOlderInstalledPluginOffersTheUpdate() throws Exception {
        File installed = new File(app.getFilesDir(), "plugins/" + PLUGIN + ".apk");
        installed.getParentFile().mkdirs();
        installed.createNewFile();
        // The server has 1.10: newer than 1 (fewer segments) and 1.9 (a shorter segment).
        for (String version : new String[] {"1", "1.9", "1.10"}) {
            // Each round sets a new installed version on the same file and builds a new activity,
            // which reads it afresh.
            apk(installed.getPath(), PLUGIN, version);
            PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
            View[] cell = new View[1];
            until(() -> (cell[0] = cell(activity)) != null);
            // The version string is the assertion message, so a failure names the round; only
            // 1.10, the server's own version, hides the update mark.
            assertEquals(version, version.equals("1.10") ? View.GONE : View.VISIBLE,
                    cell[0].findViewById(R.id.iv_update).getVisibility());
        }
    }
}
