/*
 * Drives the More tab's app-download flow end to end under Robolectric. A row tap in a hosted
 * MoreFragment starts the category screen, a grid tap starts the download list, and list rows or
 * the detail screen then download, install, launch, re-offer and cancel one app. Every test starts
 * from a reset download manager. appList first builds a PluginActivity so the shared manager
 * already carries that screen's listeners. Install and removal are simulated with the shadow
 * package manager plus the matching package broadcast, and the tests expect the list's buttons to
 * change only after that broadcast.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.HttpCommunication;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.AppRunner;

@RunWith(AppRunner.class)
public class AppCategoryActivityTest extends AppTest {

    /**
     * The package behind the list row at position 2; launcher() registers it, and the launch
     * button's started intent must name it.
     */
    static final String APP = "com.example.office";

    @Before
    public void freshDownloads() throws Exception {
        // Reuses PluginActivityTest's reset so the singleton download manager and its folder start
        // empty; leftover tasks from another test would change the dlTasks count that appList
        // waits for.
        PluginActivityTest.resetDownloads();
    }

    /** The More tab in a host activity; taps the row and returns the screen it starts. */
    public static Intent tapMoreRow(int row) {
        // A bare FragmentActivity hosts the fragment, so tests reach More rows without building
        // the main screen; setup() brings it to resumed before the fragment is added.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoreFragment()).commit();
        // Runs the commit at once so the fragment's view exists; without it findViewById(row)
        // returns null and the click throws.
        host.getSupportFragmentManager().executePendingTransactions();
        host.findViewById(row).performClick();
        // Null when the click started nothing; callers read its component directly, so a dead row
        // fails with an exception rather than an assertion.
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Takes the next intent started by from, checks it targets type, and builds that activity from
     * the same intent so its extras arrive unchanged.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Follows the More row to the category grid and then to the download list, and returns the
     * list only once the manager holds two tasks.
     */
    private AppDownloadCenterActivity appList() {
        // What PluginActivity leaves behind: its adapters' listeners on the shared download manager.
        Robolectric.buildActivity(PluginActivity.class).setup();
        Intent intent = tapMoreRow(R.id.layout_apps);
        assertEquals(AppCategoryActivity.class.getName(), intent.getComponent().getClassName());
        AppCategoryActivity categories = Robolectric.buildActivity(AppCategoryActivity.class, intent).setup().get();
        GridView grid = (GridView) categories.findViewById(R.id.grid_view);
        // Clicking position 0 before both categories load would find no item, so the count is
        // awaited first.
        until(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);
        AppDownloadCenterActivity list = next(categories, AppDownloadCenterActivity.class);
        // Read from the singleton the list's rows use; row(...) is only inspected after both tasks
        // exist.
        until(() -> DownLoadTaskManager.getInstance(app).dlTasks.size() == 2);
        return list;
    }

    private static View row(AppDownloadCenterActivity list) {
        ListView view = (ListView) list.findViewById(R.id.app_list);
        // Inflates a fresh view for position 2 on each call (null convertView), so every check
        // sees the adapter's current state rather than an earlier view.
        return view.getAdapter().getView(2, null, view);
    }

    @Test
    public void downloadsInstallsAndOpensAnAppFromTheAppsRow() {
        AppDownloadCenterActivity list = appList();
        assertEquals("移动办公", ((TextView) row(list).findViewById(R.id.tv_app_name)).getText().toString());
        ((ListView) list.findViewById(R.id.app_list)).performItemClick(null, 2, 0);
        AppDetailActivity detail = next(list, AppDetailActivity.class);
        // The download count arrives after the screen opens, so its text is awaited rather than
        // asserted once.
        until(() -> "5次下载".equals(((TextView) detail.findViewById(R.id.tv_app_download_count)).getText().toString()));

        detail.findViewById(R.id.btn_download).performClick();
        // The install button showing marks a finished download; a max of 100 means progress is
        // kept as a percentage.
        until(() -> detail.findViewById(R.id.btn_install).getVisibility() == View.VISIBLE);
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.progress_bar)).getMax());
        // A one-element array lets the lambda store the intent it polls, since a lambda can only
        // capture effectively final locals.
        Intent[] installer = new Intent[1];
        until(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", installer[0].getType());

        // Once installed, the list offers to open it.
        PluginActivityTest.launcher(APP);
        // The list updates on this broadcast; registering the launcher alone leaves the row
        // unchanged.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP)));
        until(() -> row(list).findViewById(R.id.btn_launch).getVisibility() == View.VISIBLE);
        row(list).findViewById(R.id.btn_launch).performClick();
        assertEquals(APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theAppsRowStillLoadsAfterTheServerAnswersNotFound() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three requests for a missing action each return null before the list opens; the list
            // must still load afterwards.
            assertNull(new HttpCommunication().communication("app/none.action", "", 10000));
        }
        appList();
    }

    @Test
    public void anAppUninstalledIsOfferedForDownloadAgain() {
        // Installed before the list opens, its package never downloaded here.
        new File(ContactContants.DOWNLOAD_PATH, "移动办公.apk").delete();
        // Registered before the list opens, with no downloaded file present, so the launch button
        // shows because of the installed package alone.
        PluginActivityTest.launcher(APP);
        AppDownloadCenterActivity list = appList();
        assertEquals(View.VISIBLE, row(list).findViewById(R.id.btn_launch).getVisibility());
        // Both steps are needed: the package leaves the manager, and the broadcast is what makes
        // the row refresh.
        shadowOf(app.getPackageManager()).removePackage(APP);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + APP)));
        until(() -> row(list).findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list).findViewById(R.id.btn_launch).getVisibility());
    }

    @Test
    public void aWaitingDownloadCanBeCancelled() throws Exception {
        AppDownloadCenterActivity list = appList();
        // The manager's three workers busy with other downloads: this one waits.
        CountDownLatch busy = new CountDownLatch(1);
        // Each task blocks on the latch, so all three stay busy until countDown; if the pool had
        // more workers than three, the new download would start at once and never show the waiting
        // text.
        for (int i = 0; i < 3; i++) {
            DownLoadTaskManager.getInstance(app).getThreadPoolExecutor().execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        row(list).findViewById(R.id.btn_download).performClick();
        // This text shows the task queued, not running, which is the state the cancel button is
        // tested in.
        assertEquals("等待任务开始...", ((TextView) row(list).findViewById(R.id.tv_progress)).getText().toString());
        row(list).findViewById(R.id.btn_cancel).performClick();
        // Released only after the cancel, so the task reaches a worker after it was cancelled, and
        // the row must return to offering a download.
        busy.countDown();
        until(() -> row(list).findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
    }
}
