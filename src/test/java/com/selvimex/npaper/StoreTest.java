/*
 * Checks, under Robolectric, the store screen: the splash hand-off, the issue list and its
 * refresh, sharing, the settings panel, the ad banner and the favourites tab. The server here
 * reads a per-test copy of stubs/data, kept in server_data, so a test can edit a list file and see
 * a refresh pick up the change. Tests drive the screen through its buttons and read rows back from
 * issues_table and issues_adapter. screen() renders the whole screen as text for a quick look in
 * the test output.
 */
package com.selvimex.npaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.selvimex.npaper.data_manager.DataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreTest extends AppTestCase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Folder the server reads from in the current test, set by dataDir; tests write into it to
     * change what the server lists.
     */
    File server_data;

    /** A copy of the stub's data, so that a test can change what the server lists. */
    @Override
    protected File dataDir() throws Exception {
        // A fresh temporary folder per test keeps edits away from the checked-in stubs and from
        // other tests.
        File copy = temp.newFolder("data");
        copyTree(new File("stubs/data"), copy);
        server_data = copy;
        return copy;
    }

    /**
     * Copies files and subfolders depth first, creating each folder before copying its contents
     * into it.
     */
    static void copyTree(File from, File to) throws Exception {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copyTree(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }

    @Test
    public void splashOpensTheStoreWithTheStoreTabActive() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must both start the next activity and finish itself.
        waitFor("the store to start and the splash to finish", () -> shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing());
        final IssueTableActivity store = started(splash, IssueTableActivity.class);
        View tab = store.findViewById(R.id.store_button);
        // The active tab has the tab_active_background colour and the tag "1"; inactive tabs carry
        // "0".
        assertEquals(store.getResources().getColor(R.color.tab_active_background), ((ColorDrawable) tab.getBackground()).getColor());
        assertEquals("1", tab.getTag());
        assertEquals("0", store.findViewById(R.id.my_library_button).getTag());
        waitFor("the issue rows", () -> store.issues_table.getChildCount() > 0);
        // Prints the screen as text to the test output; nothing asserts on it.
        System.out.println(screen(store));
    }

    /** What the store screen shows: its tabs, the active one starred, and a line per row. */
    static String screen(IssueTableActivity store) {
        // Produces a heading line, the three tab labels in brackets with a star inside the active
        // one, then one line per row such as DEC 01, 2026 | Pages: 6 | Download; a row whose
        // Download button is not visible prints View, Delete.
        StringBuilder shown = new StringBuilder("npaper store\n");
        for (int id : new int[]{R.id.store_button, R.id.my_library_button, R.id.my_favorites_button}) {
            View tab = store.findViewById(id);
            shown.append("[").append(text(tab, R.id.button_text)).append("1".equals(tab.getTag()) ? "*] " : "] ");
        }
        for (int i = 0; i < store.issues_table.getChildCount(); i++) {
            View row = store.issues_table.getChildAt(i);
            shown.append("\n  ").append(text(row, R.id.issue_title)).append(" | ").append(text(row, R.id.issue_rating_number))
                    .append(" | ").append(visibility(row, R.id.download_button) == View.VISIBLE ? "Download" : "View, Delete");
        }
        return shown.toString();
    }

    @Test
    public void listShowsARowPerIssueWithItsCover() throws Exception {
        IssueTableActivity store = openStore();
        View row = store.issues_table.getChildAt(0);
        // Row 0 is the DEC issue with 6 pages and only Download visible; row 2 has 5 pages.
        assertEquals("DEC 01, 2026", text(row, R.id.issue_title));
        assertEquals("Pages: 6", text(row, R.id.issue_rating_number));
        assertEquals(View.VISIBLE, visibility(row, R.id.download_button));
        assertEquals(View.GONE, visibility(row, R.id.view_button));
        assertEquals(View.GONE, visibility(row, R.id.delete_button));
        assertEquals("Pages: 5", text(store.issues_table.getChildAt(2), R.id.issue_rating_number));
        final android.widget.ImageView cover = (android.widget.ImageView) row.findViewById(R.id.event_image);
        // The wait ends only once the cover shows a bitmap 120 px wide.
        waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 120);
    }

    @Test
    public void refreshShowsTheChangedList() throws Exception {
        final IssueTableActivity store = openStore();
        File list = new File(server_data, "publications.json");
        // Rewrites the copied publications.json to change the pages value from 6 to 8, so only a
        // refresh can show Pages: 8.
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath()), "UTF-8")
                .replace("\"pages\": \"6\"", "\"pages\": \"8\"").getBytes("UTF-8"));
        store.findViewById(R.id.refresh_button).performClick();
        waitFor("the new page count", () -> text(store.issues_table.getChildAt(0), R.id.issue_rating_number).equals("Pages: 8"));

        // offline, a refresh ends and keeps the stored list
        server.stop(0);
        // Counts adapter change notifications in a one-element array that the anonymous observer
        // can modify; the failed refresh counts as ended at the second notification.
        final int[] changes = {0};
        store.issues_adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        store.findViewById(R.id.refresh_button).performClick();
        waitFor("the failed refresh to end", () -> changes[0] == 2);
        // The failed refresh keeps all three stored issues and the page count from the earlier
        // refresh.
        assertEquals(3, store.issues_adapter.getCount());
        assertEquals("Pages: 8", text(store.issues_table.getChildAt(0), R.id.issue_rating_number));
    }

    @Test
    public void shareSendsTheUrlOfIssueOne() throws Exception {
        IssueTableActivity store = openStore();
        store.findViewById(R.id.share_button).performClick();
        // Share wraps an ACTION_SEND carrying issue 103's address, the first row, in a chooser.
        Intent chooser = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://publisher.example/issues/103", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsPanelKeepsShowLinksAndSendsMail() throws Exception {
        IssueTableActivity store = openStore();
        View panel = store.findViewById(R.id.settings_view);
        CheckBox check = (CheckBox) store.findViewById(R.id.check_bok);
        store.findViewById(R.id.settings_button).performClick();
        // Opening settings shows the panel with the show-links box off at first.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(check.isChecked());

        // The show-links button ticks check_bok and stores "1" under show_links; a click on the
        // panel itself closes it.
        store.findViewById(R.id.show_links_button).performClick();
        assertTrue(check.isChecked());
        assertEquals("1", DataManager.sharedManager().prefManager.getString("show_links", "0"));
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // the panel reads the preference back when it opens again
        DataManager.sharedManager().prefManager.edit().putString("show_links", "0").apply();
        store.findViewById(R.id.settings_button).performClick();
        assertFalse(check.isChecked());

        store.findViewById(R.id.support_button).performClick();
        // Support starts a chooser whose inner intent carries the support address as the first
        // EXTRA_EMAIL; about also starts a chooser.
        Intent mail = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        store.findViewById(R.id.about_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(store).getNextStartedActivity().getAction());

        // no app takes the mail
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses launches that no installed activity
        // handles, so about now shows the no-email-clients dialog.
        store.findViewById(R.id.about_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There are no email clients installed.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void adBannerOpensCampaignLinksOutsideAndDropsOthers() throws Exception {
        IssueTableActivity store = openStore();
        WebView ad = (WebView) store.findViewById(R.id.ad_webview);
        assertEquals("file:///android_asset/ad.html", shadowOf(ad).getLastLoadedUrl());
        // Each href in the ad.html asset is fed to the banner's WebViewClient, which must
        // intercept it; only campaign links start a VIEW intent with that exact URI, and the
        // others start nothing.
        String html = new String(Files.readAllBytes(new File("src/main/assets/ad.html").toPath()), "UTF-8");
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        int opened = 0;
        while (link.find()) {
            assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, link.group(1)));
            Intent view = shadowOf(store).getNextStartedActivity();
            if (link.group(1).contains("http://clicks.example/?campaign")) {
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(Uri.parse(link.group(1)), view.getData());
                opened++;
            } else {
                assertNull(view);
            }
        }
        // The asset is expected to hold exactly one campaign link.
        assertEquals(1, opened);
    }

    @Test
    public void favoritesTabSelectsDeletesAndSharesPages() throws Exception {
        // Puts four pages of issue 103 into external storage's npaperfavoritePages folder, named
        // 103_1.jpg to 103_4.jpg.
        File dir = new File(Environment.getExternalStorageDirectory(), "npaperfavoritePages");
        dir.mkdirs();
        for (int i = 1; i <= 4; i++) {
            Files.copy(new File("stubs/data/issues/103/images/" + i + ".jpg").toPath(), new File(dir, "103_" + i + ".jpg").toPath());
        }
        final IssueTableActivity store = openStore();
        store.findViewById(R.id.my_favorites_button).performClick();
        // Favourites sit two to a row, so four pages give two rows and the second row's second
        // slot is INVISIBLE.
        waitFor("two rows of favorites", () -> store.issues_table.getChildCount() == 2);
        ViewGroup row2 = (ViewGroup) store.issues_table.getChildAt(1);
        assertEquals(View.VISIBLE, visibility(row2, R.id.event_layout_1));
        assertEquals(View.INVISIBLE, visibility(row2, R.id.event_layout_2));

        View row1 = store.issues_table.getChildAt(0);
        // All four start selected; tapping the second image deselects it, so share sends the other
        // three as ACTION_SEND_MULTIPLE streams.
        row1.findViewById(R.id.event_image_2).performClick();
        assertEquals(View.INVISIBLE, visibility(row1, R.id.event_selected_2));
        store.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, shared.size());
        assertFalse(shared.contains(Uri.fromFile(DataManager.sharedManager().current_array.get(1))));

        // The copy keeps the original order indexable after the delete.
        ArrayList<File> files = new ArrayList<>(DataManager.sharedManager().current_array);
        // Deleting the first favourite removes its file and leaves three pages. The deselected
        // page now comes first and stays deselected, so only files 2 and 3 are shared.
        row1.findViewById(R.id.event_btn_delete_1).performClick();
        assertFalse(files.get(0).exists());
        waitFor("one row of favorites", () -> store.issues_table.getChildCount() == 1);
        assertEquals(View.INVISIBLE, visibility(store.issues_table.getChildAt(0), R.id.event_selected_1));
        store.findViewById(R.id.share_button).performClick();
        send = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Uri.fromFile(files.get(2)), Uri.fromFile(files.get(3))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // With the folder emptied, switching tabs away and back reloads the favourites and shows
        // the empty-message cell.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        store.findViewById(R.id.store_button).performClick();
        store.findViewById(R.id.my_favorites_button).performClick();
        waitFor("the empty message", () -> store.issues_table.getChildCount() == 1
                && text(store.issues_table.getChildAt(0), R.id.issue_title).startsWith("Unfortunately you don't have any favorite pages"));
    }
}
