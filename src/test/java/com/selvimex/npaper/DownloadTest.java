package com.selvimex.npaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.selvimex.npaper.data_manager.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends AppTestCase {

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadUnzipsTheIssueAndTheRowTurnsToView() throws Exception {
        IssueTableActivity store = openStore();
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        assertEquals(View.VISIBLE, store.findViewById(R.id.timing_layout).getVisibility());
        assertEquals("Downloading...", text(store.findViewById(R.id.timing_layout), R.id.downloading_text));

        View row = download(store, 0);
        assertEquals(View.GONE, visibility(row, R.id.download_button));
        assertEquals(View.VISIBLE, visibility(row, R.id.delete_button));
        File dir = new File(store.getExternalFilesDir(""), "103");
        assertFalse(new File(dir, "103.zip").exists());
        for (String name : new String[]{"articles_list.json", "publication_list.json", "regions_list.json", "images/6.jpg"}) {
            assertTrue(name, new File(dir, name).isFile());
        }
    }

    @Test
    public void aCorruptZipShowsTheUnzipError() throws Exception {
        server.createContext("/corrupt", exchange -> {
            byte[] body = "this is not a zip file".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        IssueTableActivity store = openStore();
        DataManager.sharedManager().host = base + "/corrupt?key=";
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        waitFor("the error", () -> latestDialog() != null);
        assertEquals("There was an error while unzipping. Please try to restart the process.", message(latestDialog()));
    }

    @Test
    public void aFailingServerShowsSomethingWentWrong() throws Exception {
        IssueTableActivity store = openStore();
        server.stop(0);
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        waitFor("the error", () -> latestDialog() != null);
        assertEquals("Something went wrong , please try again.", message(latestDialog()));
    }

    @Test
    public void backCancelsARunningDownload() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 100000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[50000]);
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        final IssueTableActivity store = openStore();
        DataManager.sharedManager().host = base + "/slow?key=";
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        final File dir = new File(store.getExternalFilesDir(""), "103");
        waitFor("the progress", () -> text(store.findViewById(R.id.timing_layout), R.id.measure_text).startsWith("0.05"));

        store.onBackPressed();
        AlertDialog confirm = latestDialog();
        assertEquals("Are you sure you want to cancel the download?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        release.countDown();
        assertFalse(dir.exists());
        assertEquals(View.INVISIBLE, store.findViewById(R.id.timing_layout).getVisibility());
        waitFor("the lists to reload", () -> store.issues_table.getChildAt(0).findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void libraryListsDownloadedIssuesHighestIdFirst() throws Exception {
        final IssueTableActivity store = openStore();
        store.findViewById(R.id.my_library_button).performClick();
        waitFor("the empty cell", () -> store.issues_table.getChildCount() == 1);
        assertTrue(text(store.issues_table.getChildAt(0), R.id.issue_title).startsWith("Your library is empty"));

        store.findViewById(R.id.store_button).performClick();
        waitFor("the store rows", () -> store.issues_table.getChildCount() == 3);
        download(store, 2);
        download(store, 0);
        store.findViewById(R.id.my_library_button).performClick();
        waitFor("two issues", () -> store.issues_table.getChildCount() == 2);
        assertEquals("DEC 01, 2026", text(store.issues_table.getChildAt(0), R.id.issue_title));
        assertEquals("OCT 01, 2026", text(store.issues_table.getChildAt(1), R.id.issue_title));
    }

    @Test
    public void deleteRemovesTheIssueAfterConfirmation() throws Exception {
        final IssueTableActivity store = openStore();
        download(store, 1).findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("Are you sure you want to delete the issue?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(store.getExternalFilesDir(""), "102").exists());
        waitFor("the row to offer Download", () -> store.issues_table.getChildAt(1).findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void viewOnAnIncompleteIssueOffersToDeleteIt() throws Exception {
        final IssueTableActivity store = openStore();
        View row = download(store, 0);
        File dir = new File(store.getExternalFilesDir(""), "103");
        new File(dir, "regions_list.json").delete();
        row.findViewById(R.id.view_button).performClick();
        assertTrue(message(latestDialog()).startsWith("It seems that there are some missing files for this issue."));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dir.exists());
        assertEquals(null, shadowOf(store).getNextStartedActivity());
    }
}
