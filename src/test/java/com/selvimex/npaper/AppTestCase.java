package com.selvimex.npaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.selvimex.npaper.config.Config;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import publisher.PublisherServer;

/**
 * Starts the stub publisher server for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected HttpServer server;
    protected String base;

    @Before
    public void startPublisher() throws Exception {
        server = PublisherServer.start(0, dataDir(), Config.key);
        base = "http://localhost:" + server.getAddress().getPort();
        Config.host = base + "/api?key=";
    }

    protected File dataDir() throws Exception {
        return new File("stubs/data");
    }

    @After
    public void stopPublisher() {
        server.stop(0);
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after ten seconds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The store as the splash screen leaves it, its issue list loaded from the server. */
    protected IssueTableActivity openStore() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        final IssueTableActivity store = Robolectric.buildActivity(IssueTableActivity.class).setup().get();
        waitFor("the issue list", () -> store.issues_table.getAdapter().getCount() == 3 && store.issues_table.getChildCount() == 3);
        return store;
    }

    /** Downloads the issue in the store's row through its Download button. */
    protected View download(final IssueTableActivity store, int row) throws Exception {
        final View cell = store.issues_table.getChildAt(row);
        cell.findViewById(R.id.download_button).performClick();
        waitFor("the download", () -> store.issues_table.getChildAt(row).findViewById(R.id.view_button).getVisibility() == View.VISIBLE
                && store.findViewById(R.id.timing_layout).getVisibility() != View.VISIBLE);
        return store.issues_table.getChildAt(row);
    }

    /** The activity that the given one started last, built and shown. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    protected static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    protected static View child(ViewGroup group, int index) {
        return group.getChildAt(index);
    }
}
