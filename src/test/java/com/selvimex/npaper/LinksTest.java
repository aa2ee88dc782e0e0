/*
 * Checks, under Robolectric, the page reader's zoom view and its tappable regions, plus the
 * article screen with its caching, font size and share buttons. Touches go to the window's decor
 * view as down/up pairs, so the activity's own touch handling decides between a tap and a page
 * turn. Region boxes are found as children of the zoom layouts and tapped at their on-screen
 * centres. A tap's effect is read from three places: the next started activity, DataManager's
 * currentRegion and the curl view's current index. The article tests set currentRegion themselves
 * and read back the HTML last handed to the article's WebView.
 */
package com.selvimex.npaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.curl.CurlView;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Region;
import com.selvimex.npaper.smallviews.MyArticleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest extends AppTestCase {

    /** The address that the activity has just opened outside the app. */
    static String openedUrl(Activity from) {
        // Consumes the next started intent, so each call checks a different launch; it must be a
        // VIEW intent, and its data string is the opened address.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** A finger's tap at a point of the screen, through the window as the phone delivers it. */
    static void tap(Activity activity, float x, float y) {
        // A tap is a drag whose end point equals its start.
        drag(activity, x, x, y);
    }

    /** A finger's stroke across the screen from from_x to to_x, through the window. */
    static void drag(Activity activity, float from_x, float to_x, float y) {
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // Only ACTION_DOWN and ACTION_UP are sent, 50 ms apart, with no ACTION_MOVE between them.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from_x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, to_x, y, 0));
        idle();
    }

    static void tapBox(Activity activity, int layout_id, int box) {
        tapBox(activity, (ViewGroup) activity.findViewById(layout_id), box);
    }

    static void tapBox(Activity activity, ViewGroup layout, int box) {
        View view = layout.getChildAt(box);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Taps the box's centre in screen coordinates, so the touch reaches whatever view lies on
        // top at that point.
        tap(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /**
     * Opens the issue's reader, optionally switches links on, hides the bars, then taps the middle
     * of the curl view to open the zoom.
     */
    CurlActivity openZoomed(boolean show_links) throws Exception {
        final CurlActivity reader = openIssue(CurlActivity.class);
        if (show_links) {
            reader.findViewById(R.id.show_links_button).performClick();
        }
        hideBars(reader);
        View curl = reader.findViewById(R.id.curl);
        tap(reader, curl.getWidth() / 2f, curl.getHeight() / 2f);
        return reader;
    }

    static int index(Activity reader) {
        return ((CurlView) reader.findViewById(R.id.curl)).getCurrentIndex();
    }

    @Test
    public void aTapOpensTheZoomedPageAndItCloses() throws Exception {
        CurlActivity reader = openZoomed(false);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.zoom_btn).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.tiv_portait).getVisibility());
        ViewGroup boxes = (ViewGroup) reader.findViewById(R.id.relativee);
        // Page 1 has three regions, each drawn as a child box of relativee.
        assertEquals(3, boxes.getChildCount());
        // page 1's first region: 10% in, 10% down, 80% wide, on the 300x450 page fitted to the
        // screen's height and centred
        View page = reader.findViewById(R.id.curl);
        // For a page view 900 px high, the fitted page is 600 px wide, so box 0 is (int)(0.8*600)
        // = 480 wide. On a 1000 px wide view it starts 60 + 200 = 260 px from the left and 90 px
        // from the top, with each term truncated separately.
        double fit_width = page.getHeight() * 300.0 / 450.0;
        assertEquals((int) (0.8 * fit_width), boxes.getChildAt(0).getWidth());
        assertEquals((int) (0.1 * fit_width) + (int) ((page.getWidth() - fit_width) / 2), boxes.getChildAt(0).getLeft());
        assertEquals((int) (0.1 * page.getHeight()), boxes.getChildAt(0).getTop());
        // links are hidden, so the boxes are not tinted
        assertNull(boxes.getChildAt(0).getBackground());

        // The zoom button closes the zoom, hides tiv_portait and removes every region box.
        reader.findViewById(R.id.zoom_btn).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.tiv_portait).getVisibility());
        assertEquals(0, boxes.getChildCount());

        // Back also closes a reopened zoom and clears its boxes.
        tap(reader, page.getWidth() / 2f, page.getHeight() / 2f);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.zoom_btn).getVisibility());
        reader.onBackPressed();
        assertEquals(View.GONE, reader.findViewById(R.id.zoom_btn).getVisibility());
        assertEquals(0, boxes.getChildCount());

        // landscape spread 0 shows page 1 alone on the right, and its zoom stays there
        Activity land = rotate("+land");
        hideBars(land);
        // The tap at three quarters of the width hits page 1 on the right half of spread 0, so
        // only tiv_right opens, starting at the screen's middle.
        int width = land.findViewById(R.id.curl).getWidth();
        int height = land.findViewById(R.id.curl).getHeight();
        tap(land, width * 0.75f, height / 2f);
        assertEquals(View.GONE, land.findViewById(R.id.tiv_left).getVisibility());
        int[] at = new int[2];
        land.findViewById(R.id.tiv_right).getLocationOnScreen(at);
        assertEquals(width / 2, at[0]);
        land.onBackPressed();

        // the last spread shows page 6 alone on the left; a drag on its zoom leaves the spread be
        CurlReaderTest.turnTo(land, 3);
        tap(land, width * 0.25f, height / 2f);
        drag(land, width * 0.1f, width * 0.4f, height / 2f);
        // The index stays 3, so the drag was taken by the zoom and did not turn the page.
        assertEquals(3, index(land));
        assertEquals(View.VISIBLE, land.findViewById(R.id.tiv_left).getVisibility());

        // back in portrait at the blank page after the last one, a tap opens no zoom
        Activity port = rotate("+port");
        // Landscape spread 3 comes back as portrait index 6.
        assertEquals(6, index(port));
        hideBars(port);
        tap(port, page.getWidth() / 2f, page.getHeight() / 2f);
        assertEquals(View.GONE, port.findViewById(R.id.zoom_btn).getVisibility());
    }

    @Test
    public void regionsJumpOpenArticlesAndUrlsWhenLinksAreShown() throws Exception {
        CurlActivity reader = openZoomed(true);
        // With links shown, box 1 opens the article screen and records the tapped region, content
        // id 501, in DataManager.
        tapBox(reader, R.id.relativee, 1);
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(MyArticleView.class.getName(), article.getComponent().getClassName());
        assertEquals("501", DataManager.sharedManager().currentRegion.content_id);

        tapBox(reader, R.id.relativee, 2);
        // Box 2 opens its address outside the app; box 0 then jumps to index 3 and closes the
        // zoom.
        assertEquals("http://publisher.example/offers", openedUrl(reader));

        tapBox(reader, R.id.relativee, 0);
        assertEquals(3, index(reader));
        assertEquals(View.GONE, reader.findViewById(R.id.zoom_btn).getVisibility());
    }

    @Test
    public void regionsDoNothingWhenLinksAreHidden() throws Exception {
        // With links hidden, the same taps neither start an activity nor move off index 0.
        CurlActivity reader = openZoomed(false);
        tapBox(reader, R.id.relativee, 1);
        tapBox(reader, R.id.relativee, 0);
        assertEquals(0, index(reader));
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeRegionsBelongToTheirSideOfTheSpread() throws Exception {
        // Started in landscape and turned to spread 1, a single tap at (100, 100) opens both zoom
        // halves.
        CurlActivity reader = openIssue(CurlActivity.class);
        CurlReaderTest.turnTo(reader, 1);
        final CurlActivity shown = reader;
        shown.findViewById(R.id.show_links_button).performClick();
        hideBars(shown);
        tap(shown, 100, 100);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tiv_left).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.tiv_right).getVisibility());

        // Each half has its own box layout: relativee1's first box opens article 502 for the left
        // page, and relativee2's first box jumps to index 0.
        tapBox(shown, R.id.relativee1, 0);
        assertEquals(MyArticleView.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        assertEquals("502", DataManager.sharedManager().currentRegion.content_id);
        tapBox(shown, R.id.relativee2, 0);
        assertEquals(0, index(shown));
    }

    MyArticleView openArticle(String content_id) throws Exception {
        // Builds a region with action "6" and the given content id, sets it as currentRegion
        // before the activity is created, then waits until the article's WebView has received
        // non-empty HTML.
        Region region = new Region();
        region.action = "6";
        region.content_id = content_id;
        DataManager.sharedManager().currentRegion = region;
        final MyArticleView article = Robolectric.buildActivity(MyArticleView.class).setup().get();
        waitFor("the article", () -> shadowOf(articleWeb(article)).getLastLoadDataWithBaseURL() != null
                && shadowOf(articleWeb(article)).getLastLoadDataWithBaseURL().data.length() > 0);
        return article;
    }

    static WebView articleWeb(Activity article) {
        // The article's WebView is taken as the first child of article_big_view.
        return (WebView) ((ViewGroup) article.findViewById(R.id.article_big_view)).getChildAt(0);
    }

    static String html(Activity article) {
        // idle() runs first, so the HTML read back reflects a button clicked just before.
        idle();
        return shadowOf(articleWeb(article)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void articleComesFromTheServerThenFromItsCache() throws Exception {
        openStore();
        MyArticleView article = openArticle("501");
        assertTrue(html(article).contains("<h3>Snow closes the mountain pass</h3>"));
        assertTrue(html(article).contains("Crews expect to reopen it by Friday."));
        // The first load fetches article 501 from the server and stores it as 501_article.fis in
        // the app's files directory.
        assertTrue(new File(article.getFilesDir(), "501_article.fis").isFile());

        // With the server stopped, a fresh article screen still shows the text, now read from that
        // file.
        server.stop(0);
        assertTrue(html(openArticle("501")).contains("Crews expect to reopen it by Friday."));
    }

    @Test
    public void fontSizeStaysBetweenTenAndThirty() throws Exception {
        openStore();
        MyArticleView article = openArticle("502");
        // Sizes move in steps of 5 within bounds: one decrease gives 10%, five increases from 10%
        // would reach 35% but stop at 30%, and one decrease from there gives 25%.
        article.findViewById(R.id.font_decrease).performClick();
        assertTrue(html(article).contains("-webkit-text-size-adjust:10%"));
        for (int i = 0; i < 5; i++) {
            article.findViewById(R.id.font_increase).performClick();
        }
        assertTrue(html(article).contains("-webkit-text-size-adjust:30%"));
        article.findViewById(R.id.font_decrease).performClick();
        assertTrue(html(article).contains("-webkit-text-size-adjust:25%"));
    }

    @Test
    public void shareButtonsOpenTheirLinksAndEmailOffersTheUrl() throws Exception {
        openStore();
        MyArticleView article = openArticle("501");
        // Each share button opens, outside the app, a share address built around the article's
        // address; the image one also carries issue 103's cover from the test server, and email
        // offers the article address as shared text.
        article.findViewById(R.id.facebook_buttonn).performClick();
        assertEquals("http://www.facebook.com/sharer/sharer.php?u=http://publisher.example/articles/501", openedUrl(article));
        article.findViewById(R.id.twitter_buttonn).performClick();
        assertEquals("http://twitter.com/intent/tweet?text=http://publisher.example/articles/501", openedUrl(article));
        article.findViewById(R.id.pinterest_buttonn).performClick();
        assertEquals("http://pinterest.com/pin/create/bookmarklet/?url=http://publisher.example/articles/501&media=" + base + "/covers/103.jpg", openedUrl(article));
        article.findViewById(R.id.email_buttonn).performClick();
        assertEquals("http://publisher.example/articles/501", sharedText(article));
    }
}
