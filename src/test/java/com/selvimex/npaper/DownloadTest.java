/*
 * Checks, under Robolectric, how an issue is downloaded, cancelled and deleted from the store
 * list, against the test HTTP server. Each test opens the store, presses a row's button, then
 * checks three things: the timing overlay, the dialog Robolectric recorded last, and the issue's
 * folder under the app's external files directory. That folder is named by issue id, 103 for row 0
 * and 102 for row 1. Several tests point DataManager's host at a context added to the same server
 * that serves a corrupt body, stalls mid-stream or waits on a latch. The latches pair the server
 * thread with the test, so a cancel lands at a known step.
 */
package com.selvimex.npaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.selvimex.npaper.data_manager.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadTest extends AppTestCase {

    /**
     * Reads a dialog's message through its Robolectric shadow, so callers can compare it with the
     * exact wording the app shows.
     */
    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Returns the alert dialog shown most recently, which the failure tests poll for until it is
     * non-null.
     */
    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadUnzipsTheIssueAndTheRowTurnsToView() throws Exception {
        IssueTableActivity store = openStore();
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        // The overlay and its Downloading... label appear right after the click, before any bytes
        // have been received.
        assertEquals(View.VISIBLE, store.findViewById(R.id.timing_layout).getVisibility());
        assertEquals("Downloading...", text(store.findViewById(R.id.timing_layout), R.id.downloading_text));

        // The row returned once the download is done must hide Download and show Delete.
        View row = download(store, 0);
        assertEquals(View.GONE, visibility(row, R.id.download_button));
        assertEquals(View.VISIBLE, visibility(row, R.id.delete_button));
        File dir = new File(store.getExternalFilesDir(""), "103");
        // The fetched 103.zip is gone after unzipping, while its entries, including one in the
        // images subfolder, are plain files in the folder.
        assertFalse(new File(dir, "103.zip").exists());
        for (String name : new String[]{"articles_list.json", "publication_list.json", "regions_list.json", "images/6.jpg"}) {
            assertTrue(name, new File(dir, name).isFile());
        }
    }

    @Test
    public void aCorruptZipShowsTheUnzipError() throws Exception {
        // Answers 200 with a plain-text body, so the transfer itself succeeds and only the unzip
        // step fails.
        server.createContext("/corrupt", exchange -> {
            byte[] body = "this is not a zip file".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        IssueTableActivity store = openStore();
        // With the host set to the /corrupt context followed by ?key=, text appended to the host
        // lands in the query string and the path stays /corrupt.
        DataManager.sharedManager().host = base + "/corrupt?key=";
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        waitFor("the error", () -> latestDialog() != null);
        assertEquals("There was an error while unzipping. Please try to restart the process.", message(latestDialog()));
        // After the failure the overlay is INVISIBLE rather than GONE, and no 103 folder is left
        // behind.
        assertEquals(View.INVISIBLE, store.findViewById(R.id.timing_layout).getVisibility());
        assertFalse(new File(store.getExternalFilesDir(""), "103").exists());
    }

    @Test
    public void aFailingServerShowsSomethingWentWrong() throws Exception {
        IssueTableActivity store = openStore();
        // Stopping the server before the click makes the connection fail, which gives the generic
        // error instead of the unzip one.
        server.stop(0);
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        waitFor("the error", () -> latestDialog() != null);
        assertEquals("Something went wrong , please try again.", message(latestDialog()));
        assertEquals(View.INVISIBLE, store.findViewById(R.id.timing_layout).getVisibility());
        // no folder is left that would show the issue as downloaded
        assertFalse(new File(store.getExternalFilesDir(""), "103").exists());
    }

    @Test
    public void backCancelsARunningDownload() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Declares 100000 bytes but sends only 50000, then holds the exchange open on the latch
        // for up to ten seconds, so the download stays in progress until the test releases it.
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
        // Waiting for the progress text to start with 0.05 proves the first 50000 bytes have
        // arrived and the transfer is mid-way when Back is pressed.
        waitFor("the progress", () -> text(store.findViewById(R.id.timing_layout), R.id.measure_text).startsWith("0.05"));

        store.onBackPressed();
        AlertDialog confirm = latestDialog();
        assertEquals("Are you sure you want to cancel the download?", message(confirm));
        // Confirming must remove the partly written folder and hide the overlay; the handler is
        // released only afterwards, so the cancel, not the end of the body, is what stops the
        // transfer.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        release.countDown();
        assertFalse(dir.exists());
        assertEquals(View.INVISIBLE, store.findViewById(R.id.timing_layout).getVisibility());
        // The lists reload after the cancel, and row 0 offers Download again.
        waitFor("the lists to reload", () -> store.issues_table.getChildAt(0).findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backDuringTheUnzipRemovesTheIssueAndTheNextFailureIsReported() throws Exception {
        // the zip's first entry lands in a pipe that is drained only after the cancel, so the
        // unzip is still running when the cancel comes; a second entry follows it
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds in memory a zip whose first entry is 1 << 20 = 1048576 zero bytes, far more than
        // a pipe buffers, followed by a small JSON entry.
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("images/pipe.jpg"));
        zip.write(new byte[1 << 20]);
        zip.putNextEntry(new ZipEntry("publication_list.json"));
        zip.write("{}".getBytes("UTF-8"));
        zip.close();
        final CountDownLatch pipe_made = new CountDownLatch(1);
        // The response is held back until the pipe exists, so the unzip cannot create
        // images/pipe.jpg as a regular file first.
        server.createContext("/piped", exchange -> {
            try {
                pipe_made.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        });
        final IssueTableActivity store = openStore();
        DataManager.sharedManager().host = base + "/piped?key=";
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        final File dir = new File(store.getExternalFilesDir(""), "103");
        final File pipe = new File(dir, "images/pipe.jpg");
        pipe.getParentFile().mkdirs();
        // mkfifo places a named pipe where the first entry will be extracted; the host must have
        // the mkfifo command, and a non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The reader's open blocks until the unzip opens the pipe for writing, then it reads
        // nothing until the cancel is confirmed, so the unzip stalls inside the first entry.
        new Thread(() -> {
            try (InputStream in = new FileInputStream(pipe)) {
                cancelled.await(10, TimeUnit.SECONDS);
                while (in.read(new byte[8192]) != -1) {
                }
            } catch (Exception e) {
            }
        }).start();
        pipe_made.countDown();
        // The label switching to Unzipping shows the download is complete and extraction has
        // begun.
        waitFor("the unzip", () -> text(store.findViewById(R.id.timing_layout), R.id.downloading_text).startsWith("Unzipping"));

        store.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // onBackPressedClicked turning true marks that the cancel was taken while the unzip was
        // still blocked.
        waitFor("the cancel", () -> store.onBackPressedClicked);
        cancelled.countDown();
        // Draining the pipe lets the unzip run on; the orientation returning to
        // SCREEN_ORIENTATION_SENSOR is taken as its end, and the folder must then be gone even
        // though a second entry followed.
        waitFor("the unzip to end", () -> store.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        assertFalse(dir.exists());

        // A new download with the server down must still raise its own error; the check compares
        // the message, because the cancel confirmation is already the latest dialog.
        server.stop(0);
        store.issues_table.getChildAt(0).findViewById(R.id.download_button).performClick();
        waitFor("the error", () -> "Something went wrong , please try again.".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
    }

    @Test
    public void libraryListsDownloadedIssuesHighestIdFirst() throws Exception {
        final IssueTableActivity store = openStore();
        // a folder that no stored issue names, as a failed delete may leave
        new File(store.getExternalFilesDir(""), "999").mkdirs();
        // The stray 999 folder must not produce a row: the library shows only the empty-library
        // cell.
        store.findViewById(R.id.my_library_button).performClick();
        waitFor("the empty cell", () -> store.issues_table.getChildCount() == 1);
        assertTrue(text(store.issues_table.getChildAt(0), R.id.issue_title).startsWith("Your library is empty"));

        store.findViewById(R.id.store_button).performClick();
        waitFor("the store rows", () -> store.issues_table.getChildCount() == 3);
        // Row 2 is downloaded before row 0, yet the library lists the DEC issue from folder 103
        // first, so the order follows the id and not the download order.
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
        // Downloads row 1, issue 102, then presses its Delete button, which asks for confirmation
        // before removing anything.
        download(store, 1).findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("Are you sure you want to delete the issue?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(store.getExternalFilesDir(""), "102").exists());
        // Once deleted, the store row returns to offering Download.
        waitFor("the row to offer Download", () -> store.issues_table.getChildAt(1).findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void viewOnAnIncompleteIssueOffersToDeleteIt() throws Exception {
        final IssueTableActivity store = openStore();
        View row = download(store, 0);
        File dir = new File(store.getExternalFilesDir(""), "103");
        // Removing one of the issue's JSON lists leaves the issue incomplete.
        new File(dir, "regions_list.json").delete();
        row.findViewById(R.id.view_button).performClick();
        assertTrue(message(latestDialog()).startsWith("It seems that there are some missing files for this issue."));
        // Accepting the missing-files dialog leads to a second dialog whose positive button
        // removes the folder, and no reader activity is started.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dir.exists());
        assertEquals(null, shadowOf(store).getNextStartedActivity());
    }
}
