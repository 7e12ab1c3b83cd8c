package com.cmcc.jx.ict.ganzhoushizhi;

import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.AppRunner;

/** What the app's tests share: a fresh server state, waiting for the app's background work. */
public abstract class AppTest {

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        AppRunner.server().reset();
        app = RuntimeEnvironment.getApplication();
        // AuthUtil and ContactUtil keep the first test's context in static singletons.
        for (Class<?> singleton : new Class<?>[] {com.cmcc.jx.ict.ganzhoushizhi.auth.AuthUtil.class,
                com.cmcc.jx.ict.ganzhoushizhi.contact.ContactUtil.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Downloads a company's contacts from the server stand-in, as the contacts tab does on a first open. */
    protected void download(String companyId) {
        boolean[] done = {false};
        com.cmcc.jx.ict.ganzhoushizhi.contact.ContactUtil.getInstance(app).downloadContacts(companyId, null, () -> done[0] = true);
        until(() -> done[0]);
    }

    /** until, with the main looper's clock moving on, for the lists' delayed requeries. */
    public static void waitFor(BooleanSupplier condition) {
        until(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper until the condition holds, while the app's threads and the servers work. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    protected int count(Uri uri, String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
