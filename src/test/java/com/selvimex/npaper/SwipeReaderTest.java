package com.selvimex.npaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvimex.npaper.data_manager.DataManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwipeReaderTest extends AppTestCase {

    static MyPager pager(Activity reader) {
        return (MyPager) reader.findViewById(R.id.simple_pager);
    }

    /** The colour in the middle of the top quarter of the page image that has this tag. */
    static void assertImage(int page, View pager) {
        ImageView image = (ImageView) pager.findViewWithTag(100 + page);
        android.graphics.Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertColor(PAGE_COLORS[page - 1], bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 4));
    }

    IssueActivity openWithLinks() throws Exception {
        final IssueActivity reader = openIssue(IssueActivity.class);
        reader.findViewById(R.id.show_links_button).performClick();
        hideBars(reader);
        return reader;
    }

    @Test
    public void portraitPagerShowsPagesWithRegionBoxesThatAnimateAndAct() throws Exception {
        final IssueActivity reader = openWithLinks();
        assertEquals(6, pager(reader).getAdapter().getCount());
        assertImage(1, pager(reader));
        assertEquals(3, ((ViewGroup) pager(reader).findViewWithTag("1")).getChildCount());

        LinksTest.tapBox(reader, (ViewGroup) pager(reader).findViewWithTag("1"), 2);
        assertEquals("http://publisher.example/offers", LinksTest.openedUrl(reader));
        LinksTest.tapBox(reader, (ViewGroup) pager(reader).findViewWithTag("1"), 0);
        assertEquals(3, pager(reader).getCurrentItem());
        waitFor("the pager to settle", () -> drawn(reader) && pager(reader).getScrollX() == 3 * pager(reader).getWidth());
        // a page next to the shown one is already built, and its boxes animate when it is selected
        thumbnail(reader, 2).performClick();
        final ViewGroup boxes = (ViewGroup) pager(reader).findViewWithTag("3");
        waitFor("the box to fade in", () -> boxes.getChildAt(0).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) boxes.getChildAt(0).getBackground()).getColor() == Color.argb(0x14, 0x11, 0x8E, 0x30));

        hideBars(reader);
        LinksTest.tapBox(reader, boxes, 0);
        assertEquals(0, pager(reader).getCurrentItem());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSpreadsAndATapActsOnItsOwnPage() throws Exception {
        IssueActivity reader = openWithLinks();
        assertEquals(3, pager(reader).getAdapter().getCount());
        assertImage(1, pager(reader));
        assertImage(2, pager(reader));

        LinksTest.tapBox(reader, (ViewGroup) pager(reader).findViewWithTag("2"), 0);
        assertEquals("502", DataManager.sharedManager().currentRegion.content_id);
        LinksTest.tapBox(reader, (ViewGroup) pager(reader).findViewWithTag("1"), 1);
        assertEquals("501", DataManager.sharedManager().currentRegion.content_id);
        // page-num 3 is page 4, on spread 1
        LinksTest.tapBox(reader, (ViewGroup) pager(reader).findViewWithTag("1"), 0);
        assertEquals(1, pager(reader).getCurrentItem());
    }

    @Test
    public void rotationAtPageTwoShowsTheFirstSpreadAndItsOwnLinks() throws Exception {
        final IssueActivity reader = openIssue(IssueActivity.class);
        reader.findViewById(R.id.show_links_button).performClick();
        thumbnail(reader, 1).performClick();
        rotate("+land");
        waitFor("the bars to hide", () -> drawn(reader) && reader.findViewById(R.id.bars_view_over).getVisibility() == View.INVISIBLE);
        LinksTest.tapBox(reader, (ViewGroup) pager(reader).findViewWithTag("1"), 1);
        assertEquals("501", DataManager.sharedManager().currentRegion.content_id);
    }

    @Test
    public void rotationMapsPagesToSpreadsAndBack() throws Exception {
        IssueActivity reader = openIssue(IssueActivity.class);
        thumbnail(reader, 3).performClick();
        rotate("+land");
        assertEquals(1, pager(reader).getCurrentItem());
        idle();
        assertImage(3, pager(reader));
        assertImage(4, pager(reader));
        thumbnail(reader, 5).performClick();
        assertEquals(2, pager(reader).getCurrentItem());
        rotate("+port");
        assertEquals(5, pager(reader).getCurrentItem());
    }

    /**
     * Opens issue 103 at page 3's thumbnail, then shares and crops: page 3 alone in portrait, the
     * left page of spread 3|4 in landscape, so the link and the crop name page 3 either way.
     */
    IssueActivity shareAndCropAtPageThree() throws Exception {
        IssueActivity reader = openIssue(IssueActivity.class);
        thumbnail(reader, 2).performClick();
        reader.findViewById(R.id.share_button).performClick();
        assertEquals("http://publisher.example/issues/103/?page=3", sharedText(reader));
        reader.findViewById(R.id.crop_button).performClick();
        assertTrue(shadowOf(reader).getNextStartedActivity().getData().getPath().endsWith("/103/images/3.jpg"));
        return reader;
    }

    @Test
    public void shareCropAndSaveTheCurrentPage() throws Exception {
        IssueActivity reader = shareAndCropAtPageThree();
        reader.findViewById(R.id.add_button).performClick();
        assertEquals("Succesfully added page to favorites!", ShadowToast.getTextOfLatestToast());
        CurlReaderTest.assertSameFile(new java.io.File(reader.getExternalFilesDir(""), "103/images/3.jpg"), CurlReaderTest.favorite("103_3.jpg"));
    }

    @Test
    @Config(qualifiers = "land")
    public void shareCropAndSaveTheSpreadInLandscape() throws Exception {
        IssueActivity reader = shareAndCropAtPageThree();
        reader.findViewById(R.id.add_button).performClick();
        assertEquals("Succesfully added pages to favorites!", ShadowToast.getTextOfLatestToast());
        assertTrue(CurlReaderTest.favorite("103_3.jpg").isFile());
        assertTrue(CurlReaderTest.favorite("103_4.jpg").isFile());
    }
}
