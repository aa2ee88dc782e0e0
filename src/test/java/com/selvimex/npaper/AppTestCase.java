package com.selvimex.npaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.selvimex.npaper.config.Config;
import com.selvimex.npaper.data_manager.DataManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /**
     * The store as the splash screen leaves it, its issue list loaded from the server. The shared
     * state is set as SplashActivity sets it, without the splash's timer.
     */
    protected IssueTableActivity openStore() throws Exception {
        DataManager.sharedManager().key = Config.key;
        DataManager.sharedManager().host = Config.host;
        DataManager.sharedManager().prefManager = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        final IssueTableActivity store = Robolectric.buildActivity(IssueTableActivity.class).setup().get();
        waitFor("the issue list", () -> store.issues_table.getAdapter().getCount() == 3 && store.issues_table.getChildCount() > 0);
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

    protected IssueTableActivity store;
    protected org.robolectric.android.controller.ActivityController<?> reader_controller;

    /**
     * Downloads issue 103 (six pages) and opens it with View, with Config.reader set to pick the
     * given reader; checks that View starts that reader and puts the setting back.
     */
    protected <T extends Activity> T openIssue(Class<T> reader) throws Exception {
        String setting = Config.reader;
        Config.reader = reader == IssueActivity.class ? "swipe" : "curl";
        store = openStore();
        download(store, 0).findViewById(R.id.view_button).performClick();
        Config.reader = setting;
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(reader.getName(), intent.getComponent().getClassName());
        reader_controller = Robolectric.buildActivity(reader, intent).setup();
        idle();
        return reader.cast(reader_controller.get());
    }

    /** Turns the phone to the given qualifier ("+land" or "+port") and returns the reader then shown. */
    protected Activity rotate(String qualifier) {
        org.robolectric.RuntimeEnvironment.setQualifiers(qualifier);
        reader_controller.configurationChange(org.robolectric.RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
        idle();
        return (Activity) reader_controller.get();
    }

    /** Hides the bars of a reader just built, so that a tap reaches the page. */
    protected static void hideBars(final Activity reader) throws Exception {
        reader.findViewById(R.id.show_hide_button).performClick();
        waitFor("the bars to hide", () -> reader.findViewById(R.id.bars_view_over).getVisibility() == View.INVISIBLE);
    }

    /** The thumbnail of the given page in the reader's strip. */
    protected static View thumbnail(Activity reader, int position) {
        return ((ViewGroup) ((ViewGroup) reader.findViewById(R.id.small_pager)).getChildAt(0)).getChildAt(position);
    }

    /** The text that the chooser started last offers. */
    protected static String sharedText(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The colour of one pixel of the view as it draws itself. */
    protected static int pixel(View view, int x, int y) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** Draws the window once, as the screen does: smooth scrolls and view animations step when drawn. */
    protected static boolean drawn(Activity activity) {
        pixel(activity.getWindow().getDecorView(), 0, 0);
        return true;
    }

    /** The stub's page colours, page 1 first. */
    protected static final int[] PAGE_COLORS = {0xB71C1C, 0x1B5E20, 0x0D47A1, 0xE65100, 0x4A148C, 0x006064};

    protected static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 24) {
                fail(String.format("expected colour %06X, got %06X", expected, actual & 0xFFFFFF));
            }
        }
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
}
