/*
 * Drives the page-curl reader in Robolectric on issue 103, whose six pages each fill with one flat
 * colour, opened through the store's View button as AppTestCase sets up. Pages are turned with
 * synthetic drags and thumbnail taps, and the page on screen is found by sampling a pixel and
 * matching it against PAGE_COLORS. Portrait shows one page per index. In landscape, index i shows
 * page 2i on the left and page 2i+1 on the right, so index 1 shows pages 2 and 3.
 */
package com.selvimex.npaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.curl.CurlView;
import com.selvimex.npaper.data_manager.DataManager;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Native graphics make view drawing produce real pixels, which the colour checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurlReaderTest extends AppTestCase {

    /**
     * Sends a down and an up 100 ms apart at y 100, with no moves between. CurlView turns when the
     * horizontal distance exceeds a tenth of its width, so a drag from 0.8 to 0.2 of the width
     * (0.6w leftwards) goes forward and the reverse goes back.
     */
    static void drag(View view, float from_x, float to_x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from_x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to_x, 100, 0));
    }

    static CurlView curl(Activity reader) {
        return (CurlView) reader.findViewById(R.id.curl);
    }

    /** Turns to the given index with drags to the left. */
    static void turnTo(Activity reader, int index) {
        CurlView curl = curl(reader);
        // Only moves forward. The index can reach the page count, one past the last page.
        while (curl.getCurrentIndex() < index) {
            drag(curl, curl.getWidth() * 0.8f, curl.getWidth() * 0.2f);
        }
    }

    static void assertPage(int page, View curl, int x) {
        // Samples at a quarter of the height. The x value picks the half under test: w/8 for the
        // left page and w/2 + w/8 for the right.
        assertColor(PAGE_COLORS[page - 1], pixel(curl, x, curl.getHeight() / 4));
    }

    @Test
    public void portraitShowsOnePageAndTurnsPages() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        CurlView curl = curl(reader);
        int w = curl.getWidth();
        assertPage(1, curl, w / 4);

        drag(curl, w * 0.8f, w * 0.2f);
        assertEquals(1, curl.getCurrentIndex());
        assertPage(2, curl, w / 4);
        drag(curl, w * 0.2f, w * 0.8f);
        // This second drag to the right is ignored, because CurlView only goes back while the
        // index is above 0, so the index stays 0.
        drag(curl, w * 0.2f, w * 0.8f);
        assertEquals(0, curl.getCurrentIndex());
        assertPage(1, curl, w / 4);

        // Thumbnail positions count from 0, so position 4 is page 5, which is portrait index 4.
        thumbnail(reader, 4).performClick();
        assertEquals(4, curl.getCurrentIndex());
        assertPage(5, curl, w / 4);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSpreadsOfTwoPages() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        CurlView curl = curl(reader);
        int w = curl.getWidth();
        assertTrue(w > curl.getHeight());
        // At index 0 the left half has no page and the right half shows page 1.
        assertPage(1, curl, w / 2 + w / 8);

        drag(curl, w * 0.8f, w * 0.2f);
        assertPage(2, curl, w / 8);
        assertPage(3, curl, w / 2 + w / 8);

        // Position 3 is page 4, which in landscape sits on the left at index 2.
        thumbnail(reader, 3).performClick();
        assertEquals(2, curl.getCurrentIndex());
        assertPage(4, curl, w / 8);
    }

    @Test
    public void rotationKeepsThePlace() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        turnTo(reader, 3);
        // Portrait index 3 shows page 4. Landscape keeps it on screen at index 2 on the left side,
        // and turning back to portrait lands on index 4, page 5.
        Activity turned = rotate("+land");
        assertEquals(2, curl(turned).getCurrentIndex());
        assertPage(4, curl(turned), curl(turned).getWidth() / 8);
        turned = rotate("+port");
        assertEquals(4, curl(turned).getCurrentIndex());
        assertPage(5, curl(turned), curl(turned).getWidth() / 4);
    }

    @Test
    public void barsHideAndShow() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        final View bars = reader.findViewById(R.id.bars_view_over);
        hideBars(reader);
        // With the bars hidden, a tap on the middle layout leaves them hidden.
        reader.findViewById(R.id.mid_bar_layout).performClick();
        assertEquals(View.INVISIBLE, bars.getVisibility());
        reader.findViewById(R.id.show_hide_button).performClick();
        assertEquals(View.VISIBLE, bars.getVisibility());
        reader.findViewById(R.id.mid_bar_layout).performClick();
        // Hiding takes time to finish, so the check waits instead of reading the visibility at
        // once.
        waitFor("the bars to hide", () -> bars.getVisibility() == View.INVISIBLE);
        // The menu key is consumed and brings the bars back.
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(View.VISIBLE, bars.getVisibility());
    }

    @Test
    public void sharePortraitSendsThePageOrRefusesABlankOne() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        turnTo(reader, 2);
        reader.findViewById(R.id.share_button).performClick();
        // Index 2 in portrait is page 3, shared as the issue link with its page number.
        assertEquals("http://publisher.example/issues/103/?page=3", sharedText(reader));
        // Index 6 is one past the six pages, a blank page, so the reader shows a toast and starts
        // nothing.
        turnTo(reader, 6);
        reader.findViewById(R.id.share_button).performClick();
        assertEquals("Cannot share a blank page!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "land")
    public void shareLandscapeAsksForTheSideInsideTheIssue() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        reader.findViewById(R.id.share_button).performClick();
        // At index 0 only the right page exists, so it is shared without a question.
        assertEquals("http://publisher.example/issues/103/?page=1", sharedText(reader));

        turnTo(reader, 1);
        reader.findViewById(R.id.share_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Which page do you want to share?", shadowOf(dialog).getMessage().toString());
        // The negative button shares the left page, 2; a second press answered with the positive
        // button shares the right page, 3.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("http://publisher.example/issues/103/?page=2", sharedText(reader));
        reader.findViewById(R.id.share_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://publisher.example/issues/103/?page=3", sharedText(reader));

        // Index 3 holds page 6 on the left and nothing on the right, so page 6 is shared at once.
        turnTo(reader, 3);
        reader.findViewById(R.id.share_button).performClick();
        assertEquals("http://publisher.example/issues/103/?page=6", sharedText(reader));
    }

    static File favorite(String name) {
        return new File(Environment.getExternalStorageDirectory(), "npaperfavoritePages/" + name);
    }

    static void assertSameFile(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void savePortraitPageToFavorites() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        turnTo(reader, 1);
        reader.findViewById(R.id.add_button).performClick();
        assertEquals("Succesfully added page to favorites!", ShadowToast.getTextOfLatestToast());
        // The saved file must be a byte-for-byte copy of the page's image in the issue folder.
        assertSameFile(new File(reader.getExternalFilesDir(""), "103/images/2.jpg"), favorite("103_2.jpg"));
    }

    @Test
    @Config(qualifiers = "land")
    public void saveLandscapeSpreadToFavorites() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        reader.findViewById(R.id.add_button).performClick();
        assertEquals("Succesfully added page to favorites!", ShadowToast.getTextOfLatestToast());
        assertTrue(favorite("103_1.jpg").isFile());
        // Index 0 in landscape saves only page 1; the empty left side writes no page 0 file.
        assertFalse(favorite("103_0.jpg").exists());

        turnTo(reader, 1);
        reader.findViewById(R.id.add_button).performClick();
        // With two real pages the toast turns plural and both images are copied.
        assertEquals("Succesfully added pages to favorites!", ShadowToast.getTextOfLatestToast());
        assertSameFile(new File(reader.getExternalFilesDir(""), "103/images/2.jpg"), favorite("103_2.jpg"));
        assertSameFile(new File(reader.getExternalFilesDir(""), "103/images/3.jpg"), favorite("103_3.jpg"));
    }

    @Test
    public void cropThePageAndShareTheCrop() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        turnTo(reader, 2);
        reader.findViewById(R.id.crop_button).performClick();
        Intent crop_intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop_intent.getComponent().getClassName());
        // The crop screen is handed the current page's image (page 3 at index 2) and an output uri
        // for the result.
        assertTrue(crop_intent.getData().getPath().endsWith("/103/images/3.jpg"));
        Uri output = crop_intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, crop_intent).setup().get();
        idle();
        // Pressing done writes the crop to the output uri and finishes with RESULT_OK.
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("the crop", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(new File(output.getPath()).length() > 0);

        shadowOf(reader).receiveResult(crop_intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(output, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @Config(qualifiers = "land")
    public void cropInLandscapeAsksForTheSide() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        turnTo(reader, 1);
        reader.findViewById(R.id.crop_button).performClick();
        // The negative button picks the left page, page 2 at index 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(reader).getNextStartedActivity().getData().getPath().endsWith("/103/images/2.jpg"));
    }

    @Test
    public void settingsPanelKeepsShowLinksAndSendsMail() throws Exception {
        CurlActivity reader = openIssue(CurlActivity.class);
        reader.findViewById(R.id.settings_button).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.settings_view).getVisibility());
        reader.findViewById(R.id.show_links_button).performClick();
        assertTrue(((CheckBox) reader.findViewById(R.id.check_bok)).isChecked());
        // The preference keeps show links as the text "1"; the default read here is "0".
        assertEquals("1", DataManager.sharedManager().prefManager.getString("show_links", "0"));
        reader.findViewById(R.id.settings_view).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.settings_view).getVisibility());

        reader.findViewById(R.id.support_button).performClick();
        Intent mail = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // From here on, an intent that no activity resolves fails to start, as on a phone without
        // a mail app, so the about button shows the alert instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        reader.findViewById(R.id.about_button).performClick();
        assertEquals("There are no email clients installed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
