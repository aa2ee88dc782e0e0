/*
 * Shows one issue's pages as a page-curl reader, one page per curl page in portrait and a two-page
 * spread in landscape. PageProvider draws each page image, read from issue_id/images/N.jpg under
 * the app's external files directory with N counted from 1, into a framed bitmap for CurlView.
 * SizeChangedObserver switches the view mode and converts the current index between page and
 * spread numbering whenever the view reports a new size. A tap on the page opens a zoomed copy
 * with boxes over its link regions, and processRegion acts on a chosen region by jumping to a
 * page, opening an article or opening a URL. Bars, a thumbnail gallery, settings, sharing,
 * cropping and saving favourites are driven from onClick and from the listeners built in onCreate
 * and prepareUI, and most of them read the current issue and preferences from DataManager's shared
 * instance.
 */
package com.selvimex.npaper.curl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvimex.npaper.R;
import com.selvimex.npaper.adapters.HorizontalImageAdapter;
import com.soundcloud.android.crop.Crop;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.data_manager.Page;
import com.selvimex.npaper.data_manager.Region;
import com.selvimex.npaper.smallviews.MyArticleView;
import com.selvimex.npaper.smallviews.RegionsLayout;
import com.selvimex.npaper.utils.HorizontalView;
import com.selvimex.npaper.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * The activity is also the click listener for the settings, share, crop and favourite buttons, and
 * onClick tells them apart by view id.
 */
public class CurlActivity extends Activity implements View.OnClickListener {
	private CurlView mCurlView;
	/**
	 * settings_view is the settings panel that onClick shows and hides; bars_view holds the top
	 * and bottom bars that the show/hide button slides in and out.
	 */
	RelativeLayout settings_view, bars_view;
	/**
	 * False until prepareUI has run, and true from then on.
	 */
	public boolean UI;
	/**
	 * theLayout holds the region boxes over the zoomed portrait page; theLayout1 and theLayout2
	 * hold those over the left and right pages of a zoomed landscape spread.
	 */
	public RelativeLayout theLayout, theLayout1, theLayout2;
	/**
	 * The screen size is measured once in onCreate and is used as the zoom area.
	 * animation_duration is the length of each bar slide, in milliseconds.
	 */
	int screenWidth, screenHeight, animation_duration = 300;
	public ImageView settings_button;
	/**
	 * This is the destination of every crop, and each new crop points it at the same cropped.jpg
	 * again.
	 */
	public Uri uri_output;
	public Handler buildUIHandler = null;
	public Handler scrollHandler = null;
	/**
	 * Whether zoom_out is visible doubles as the flag for an open zoom; onBackPressed and the
	 * show/hide button both test it.
	 */
	RelativeLayout zoom_out, hide_show_bars;
	HorizontalView small_gallery;
	int currentPosition, paritate = 0, poz;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// setContentView comes after requestWindowFeature because window features must be
		// requested before any content is added.
		setContentView(R.layout.main);
		
		// Each of the three overlays is a RegionsLayout and is given a reference back to this
		// activity through theActivity.
		theLayout = (RelativeLayout) findViewById(R.id.relativee);
		theLayout1 =(RelativeLayout) findViewById(R.id.relativee1);
		theLayout2 =(RelativeLayout) findViewById(R.id.relativee2);
		((RegionsLayout) theLayout).theActivity = this;
		((RegionsLayout) theLayout1).theActivity = this;
		((RegionsLayout) theLayout2).theActivity = this;

		// The index kept across a configuration change by onRetainNonConfigurationInstance still
		// uses the old orientation's numbering; SizeChangedObserver converts it once the view has
		// its new size.
		int index = 0;
		if (getLastNonConfigurationInstance() != null) {
			index = (Integer) getLastNonConfigurationInstance();
		}

		mCurlView = (CurlView) findViewById(R.id.curl);
		mCurlView.setPageProvider(new PageProvider());
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setCurrentIndex(index);
		mCurlView.setBackgroundColor(0xFF202830);
		// A tap on the page (a touch without a drag) opens the zoomed page.
		mCurlView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomPage();
			}
		});
		DataManager.sharedManager().setIssueContext(this);

		// Prepare the issue for reading
		DataManager.sharedManager().prepareDataForCurrentIssue();
		// tracking hit
		DataManager.sharedManager().trackView("Issue");

		// The zoom out button
		zoom_out = (RelativeLayout) findViewById(R.id.zoom_btn);
		// Closing the zoom hides the zoomed image or images of the current orientation and drops
		// their region boxes; the button hides itself, which also marks the zoom as closed.
		zoom_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					findViewById(R.id.tiv_portait).setVisibility(View.GONE);
					theLayout.removeAllViews();
				} else {
					findViewById(R.id.tiv_left).setVisibility(View.GONE);
					findViewById(R.id.tiv_right).setVisibility(View.GONE);
					theLayout1.removeAllViews();
					theLayout2.removeAllViews();
				}
			}
		});
		UI = false;

		settings_view = (RelativeLayout) findViewById(R.id.settings_view);
		settings_view.setOnClickListener(this);
		LinearLayout support_button = (LinearLayout) settings_view
				.findViewById(R.id.support_button);
		support_button.setOnClickListener(this);
		RelativeLayout show_links_button = (RelativeLayout) settings_view
				.findViewById(R.id.show_links_button);
		show_links_button.setOnClickListener(this);
		// show_links is stored as the string "0" or "1"; the checkbox starts unchecked only for
		// "0", which is also the value when the key is missing.
		String showLinks = DataManager.sharedManager().prefManager.getString(
				"show_links", "0");
		CheckBox check_bok = (CheckBox) settings_view
				.findViewById(R.id.check_bok);
		assert showLinks != null;
		if (showLinks.equals("0")) {
			check_bok.setChecked(false);
		} else {
			check_bok.setChecked(true);
		}
		LinearLayout about_button = (LinearLayout) settings_view
				.findViewById(R.id.about_button);
		about_button.setOnClickListener(this);
		settings_button = (ImageView) findViewById(R.id.settings_button);
		settings_button.setOnClickListener(this);
		ImageView share_button = (ImageView) findViewById(R.id.share_button);
		share_button.setOnClickListener(this);

		ImageView crop_button = (ImageView) findViewById(R.id.crop_button);
		crop_button.setOnClickListener(this);

		ImageView add_button = (ImageView) findViewById(R.id.add_button);
		add_button.setOnClickListener(this);

		// The sizes come from the default display at creation; zoomOnePage gives each landscape
		// page half of the width.
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		screenWidth = display.widthPixels;
		screenHeight = display.heightPixels;

		// Handler() binds to the looper of the thread that builds it, the UI thread here, so the
		// message sent at the end of onCreate runs prepareUI on the UI thread after onCreate has
		// returned.
		buildUIHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				prepareUI();
			}
		};

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		bars_view = (RelativeLayout) findViewById(R.id.bars_view_over);
		hide_show_bars = (RelativeLayout) findViewById(R.id.show_hide_button);
		// Toggles the top and bottom bars after first closing any open zoom; only the current
		// visibility of bars_view decides which way the bars go.
		hide_show_bars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					findViewById(R.id.tiv_portait).setVisibility(View.GONE);
					if (zoom_out.getVisibility() == View.VISIBLE) {
						zoom_out.setVisibility(View.GONE);
					}
					theLayout.removeAllViews();
				} else {
					findViewById(R.id.tiv_left).setVisibility(View.GONE);
					findViewById(R.id.tiv_right).setVisibility(View.GONE);
					if (zoom_out.getVisibility() == View.VISIBLE) {
						zoom_out.setVisibility(View.GONE);
					}
					theLayout1.removeAllViews();
					theLayout2.removeAllViews();
				}
				// Hiding slides the top bar up by its own height and the bottom bar down by its
				// own height. The shared listener makes bars_view INVISIBLE when an animation
				// ends, and because both animations use it, this runs twice to the same effect.
				if (bars_view.getVisibility() == View.VISIBLE) {
					LinearLayout top_view = (LinearLayout) bars_view
							.findViewById(R.id.top_bar_layout);
					RelativeLayout bottom_view = (RelativeLayout) bars_view
							.findViewById(R.id.bottom_bar_layout);

					Animation.AnimationListener animation_listener = new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							bars_view.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					};

					TranslateAnimation animation1 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f);
					animation1.setDuration(animation_duration);

					TranslateAnimation animation2 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 1.0f);
					animation2.setDuration(animation_duration);
					top_view.startAnimation(animation1);
					bottom_view.startAnimation(animation2);

					animation1.setAnimationListener(animation_listener);
					animation2.setAnimationListener(animation_listener);

				} else {

					// bars_view is made visible before the slide-in starts so that the animated
					// bars can be drawn.
					bars_view.setVisibility(View.VISIBLE);

					// Each thumbnail is taken as 141dp wide, and the gallery scrolls so that the
					// current page's thumbnail starts at its left edge. Portrait page 4 scrolls to
					// 4 * 141dp, and landscape spread 3 scrolls to thumbnail 5, the spread's left
					// page. small_gallery is only set once prepareUI has run.
					int width = (int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 141,
									getResources().getDisplayMetrics());

					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						small_gallery.scrollTo(mCurlView.getCurrentIndex()
								* width);
					} else {

						small_gallery.scrollTo((mCurlView.getCurrentIndex() * 2 - 1)
								* width);
					}
					LinearLayout top_view = (LinearLayout) bars_view
							.findViewById(R.id.top_bar_layout);
					RelativeLayout bottom_view = (RelativeLayout) bars_view
							.findViewById(R.id.bottom_bar_layout);

					// The slide-in mirrors the slide-out, with each bar starting one of its own
					// heights off screen and moving back to 0.
					TranslateAnimation animation1 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					animation1.setDuration(animation_duration);

					TranslateAnimation animation2 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					animation2.setDuration(animation_duration);
					top_view.startAnimation(animation1);
					bottom_view.startAnimation(animation2);

				}
			}
		});
		// A tap in the area between the bars closes them when they are open and does nothing
		// otherwise.
		LinearLayout mid_bars = (LinearLayout) findViewById(R.id.mid_bar_layout);
		mid_bars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (bars_view.getVisibility() == View.VISIBLE) {
					hide_show_bars.performClick();
				}
			}
		});

		// Posts the message that builds the gallery; see buildUIHandler.
		buildUIHandler.sendEmptyMessage(0);

	}

	/**
	 * Makes region reg of a shown page DataManager's currentRegion and then acts on its action
	 * code. In portrait the page is the current index. In landscape it is currentIndex * 2 + plus,
	 * so for spread i a plus of -1 reaches the left page 2i - 1 and a plus of 0 reaches the right
	 * page 2i, matching the layout zoomPage builds. The region stays in currentRegion afterwards.
	 */
	public void processRegion(int reg, int plus) {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			DataManager.sharedManager().currentRegion = DataManager
					.sharedManager().currentIssue.pages.get(
							mCurlView.getCurrentIndex()).regions.get(reg);
		} else {
			DataManager.sharedManager().currentRegion = DataManager
					.sharedManager().currentIssue.pages.get(
							mCurlView.getCurrentIndex() * 2 + plus).regions
					.get(reg);
		}
		Region region = DataManager.sharedManager().currentRegion;
		// Action "5" closes the zoom and jumps to page_num, which is taken as a page index in
		// portrait numbering; a page_num that is not an integer makes parseInt throw.
		if (region.action.equals("5")) {

			// tracking event
			DataManager.sharedManager().trackEvent("Region", "hit",
					"JumpToPage", -1);

			int page = Integer.parseInt(region.page_num);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

				findViewById(R.id.tiv_portait).setVisibility(View.GONE);
				zoom_out.setVisibility(View.GONE);
				theLayout.removeAllViews();
				mCurlView.setCurrentIndex(page);

			} else {

				findViewById(R.id.tiv_left).setVisibility(View.GONE);
				findViewById(R.id.tiv_right).setVisibility(View.GONE);
				zoom_out.setVisibility(View.GONE);
				theLayout1.removeAllViews();
				theLayout2.removeAllViews();
				// A page index maps to the spread that shows it: 6 gives 6 / 2 = 3 and 5 gives 5 /
				// 2 + 1 = 3, since spread 3 shows pages 5 and 6.
				if (page % 2 == 0) {
					mCurlView.setCurrentIndex(page / 2);
				} else {
					mCurlView.setCurrentIndex(page / 2 + 1);
				}
			}

		} else if (region.action.equals("6")) {
			// Actions "6" and "3" both open MyArticleView with an intent that carries no extras,
			// leaving the region in DataManager.currentRegion.
			Intent pushIntent = new Intent(this, MyArticleView.class);
			startActivity(pushIntent);
		} else if (region.action.equals("3")) {
			Intent pushIntent = new Intent(this, MyArticleView.class);
			startActivity(pushIntent);
		}
		else if (region.action.equals("7")) {
			// tracking event
			DataManager.sharedManager().trackEvent("Region", "hit", "OpenURL",
					-1);

			// Action "7" hands the region's url to the app that handles ACTION_VIEW for it. Codes
			// other than 5, 6, 3 and 7 only set currentRegion.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataManager.sharedManager().currentRegion.url)));
		}
		else if(region.action.equals("4")) 
		{

			
		}

	}

	/**
	 * Opens the zoomed page: the page shown (portrait) or the pages of the spread (landscape), with
	 * a box over each of their link regions. Spread i shows the page indexes 2i - 1 and 2i of the
	 * reader's 2 * getPageCount() pages; nothing opens on the blank page after the last one.
	 */
	void zoomPage() {
		int index = mCurlView.getCurrentIndex();
		int count = mCurlView.mPageProvider.getPageCount();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// In portrait, index == count is the blank page after the last one, so no zoom opens
			// there.
			if (index < count) {
				zoomOnePage((ImageView) findViewById(R.id.tiv_portait), theLayout, index, screenWidth);
			}
		} else {
			// Spread 0 has no left page (its index would be -1), and the last spread, index ==
			// count, has only its left page. With 10 pages count is 5, and spread 5 shows page 9
			// alone.
			if (index > 0 && index <= count) {
				zoomOnePage((ImageView) findViewById(R.id.tiv_left), theLayout1, index * 2 - 1, screenWidth / 2.0);
			}
			if (index < count) {
				zoomOnePage((ImageView) findViewById(R.id.tiv_right), theLayout2, index * 2, screenWidth / 2.0);
			}
		}
	}

	/**
	 * Shows page page_index in image_view and its region boxes in layout, placed with the same fit
	 * as ImageDetailFragment: the page is fitted to area_width and the screen's height and centred
	 * in area_width.
	 */
	private void zoomOnePage(ImageView image_view, RelativeLayout layout, int page_index, double area_width) {
		Page page = DataManager.sharedManager().currentIssue.pages.get(page_index);
		// Image files are numbered from 1, so page index 0 is 1.jpg.
		File image_file = new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (page_index + 1) + ".jpg");
		image_view.setImageBitmap(Utils.decodeSampledBitmapFromResource(image_file, (int) area_width, screenHeight));
		image_view.setVisibility(View.VISIBLE);
		zoom_out.setVisibility(View.VISIBLE);
		// Old boxes are cleared so that zooming the same overlay again does not stack a second
		// set.
		layout.removeAllViews();
		// the boxes are tinted only while links are shown, as only then does a tap on them act
		boolean show_links = DataManager.sharedManager().prefManager.getString("show_links", "0").equals("1");

		double x = area_width;
		double y = screenHeight;
		double image_width = Double.parseDouble(page.width);
		double image_height = Double.parseDouble(page.height);
		double fit_width = x;
		double fit_height = y;
		// Fits the page inside x by y while keeping its aspect ratio: a page narrower than the
		// area fills the height, a wider one fills the width, and an equal ratio fills both. For a
		// 1080 x 1920 screen and a 1000 x 1600 page, 0.625 > 0.5625, so fit_width stays 1080 and
		// fit_height becomes 1080 / 1000 * 1600 = 1728.
		if (image_width / image_height < x / y) {
			fit_width = y / image_height * image_width;
		} else if (image_width / image_height > x / y) {
			fit_height = x / image_width * image_height;
		}
		for (Region region : page.regions) {
			// Region position and size are fractions of the page scaled by the fitted size, and
			// the margins add the centring offset, each term truncated separately. In the example
			// above, a region at pos_y 0.5 gets a top margin of 864 + (1920 - 1728) / 2 = 960.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (region.width * fit_width), (int) (region.height * fit_height));
			params.setMargins((int) (region.pos_x * fit_width) + (int) ((area_width - fit_width) / 2), (int) (region.pos_y * fit_height) + (int) ((y - fit_height) / 2), 0, 0);
			LinearLayout box = new LinearLayout(this);
			box.setLayoutParams(params);
			if (show_links) {
				box.setBackgroundColor(0x30118E30);
			}
			layout.addView(box);
		}
	}

	@Override
	public void onBackPressed() {
		// close the zoomed page first, otherwise leave

		if (zoom_out.getVisibility() == View.VISIBLE) {

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

				findViewById(R.id.tiv_portait).setVisibility(View.GONE);
				zoom_out.setVisibility(View.GONE);
				theLayout.removeAllViews();

			} else {

				findViewById(R.id.tiv_left).setVisibility(View.GONE);
				findViewById(R.id.tiv_right).setVisibility(View.GONE);
				zoom_out.setVisibility(View.GONE);
				theLayout1.removeAllViews();
				theLayout2.removeAllViews();
			}

		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the bars like the show/hide button does; returning true
		// consumes it, so the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			hide_show_bars.performClick();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Attaches the thumbnail gallery and its click handling. It runs once, from buildUIHandler,
	 * and sets UI when it is done.
	 */
	public void prepareUI() {
		small_gallery = (HorizontalView) findViewById(R.id.small_pager);
		HorizontalImageAdapter imageAdapter = new HorizontalImageAdapter(this);
		small_gallery.setAdapter(imageAdapter);

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					mCurlView.setCurrentIndex(position);
				} else {

					// A thumbnail position is a page index, and landscape maps it to the spread
					// that shows it: 5 gives 3, 4 gives 2 and 0 gives 0.
					if (position % 2 == 1) {
						mCurlView.setCurrentIndex(position / 2 + 1);
					} else {
						mCurlView.setCurrentIndex(position / 2);
					}
				}

				// The pick then runs the show/hide button, which closes any zoom and, with the
				// bars open, slides them away.
				hide_show_bars.performClick();
			}
		};

		small_gallery.setOnItemClickListener(listener);

		UI = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// CurlView is paused and resumed together with the activity.
		mCurlView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mCurlView.onResume();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The boxed index is read back in onCreate through getLastNonConfigurationInstance.
		return mCurlView.getCurrentIndex();
	}

	/**
	 * Switches CurlView between one-page and two-page mode by orientation and rewrites the current
	 * index from the other numbering. Going to landscape, page p becomes spread p / 2 for even p
	 * and p / 2 + 1 for odd p (5 gives 3, 6 gives 3). Going to portrait, spread s becomes page 2s,
	 * its right page (3 gives 6). Index 0 stays 0 in both directions.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// two pages side by side
				mCurlView.setViewMode(2);
				if (mCurlView.getCurrentIndex() != 0) {
					if (mCurlView.getCurrentIndex() % 2 == 0) {
						mCurlView.setCurrentIndex(mCurlView.getCurrentIndex() / 2);
					} else {
						mCurlView.setCurrentIndex(mCurlView.getCurrentIndex() / 2 + 1);
					}
				}
			} else {
				// a single page
				mCurlView.setViewMode(1);
				if (mCurlView.getCurrentIndex() != 0) {
					mCurlView.setCurrentIndex(mCurlView.getCurrentIndex() * 2);
				}
			}
		}
	}

	/**
	 * Bitmap provider.
	 */
	private class PageProvider implements CurlView.PageProvider {

		@Override
		public int getPageCount() {
			// Portrait counts pages. Landscape counts curl pages, each carrying two page images,
			// so the count is number_pages / 2 rounded down (10 pages give 5).
			return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
					Integer.parseInt(DataManager.sharedManager().currentIssue.number_pages) :
					Integer.parseInt(DataManager.sharedManager().currentIssue.number_pages) / 2;
		}

		/**
		 * Draws page image index (file index + 1) on a white width x height bitmap, scaled to fit
		 * inside a 7 px margin and a 3 px grey frame and centred.
		 */
		private Bitmap loadBitmap(int width, int height, int index) {

			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFFFFFFFF);
			Canvas c = new Canvas(b);

			// get the image
			File image_file = new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (index + 1) + ".jpg");
			Bitmap myBitmap = Utils.decodeSampledBitmapFromResource(image_file, (int) (0.8 * width), (int) (0.8 * height));

			Drawable d = new BitmapDrawable(getResources(), myBitmap);

			int margin = 7;
			int border = 3;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			// Fits to the margin box minus the frame on both sides, by width first and by height
			// if it is too tall. For a 400 x 600 target and a 2:3 image, r is 386 x 586, the image
			// gets 380 x 570, and since 570 <= 580 the width stays.
			int imageWidth = r.width() - (border * 2);
			int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			if (imageHeight > r.height() - (border * 2)) {
				imageHeight = r.height() - (border * 2);
				imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
			}

			// Centres the frame: in the example the left edge moves by (386 - 380) / 2 - 3 = 0 and
			// the top by (586 - 570) / 2 - 3 = 5, giving a 386 x 576 grey rectangle whose inset of
			// 3 px on every side receives the 380 x 570 image.
			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border;

			Paint p = new Paint();
			p.setColor(0xFFC0C0C0);
			c.drawRect(r, p);
			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			d.setBounds(r);
			d.draw(c);

			return b;
		}

		// side 1 is the front of the page, side 2 the back
		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Bitmap front = loadBitmap(width, height, index);
				page.setTexture(front, 1);
				page.setColor(Color.rgb(255, 255, 255), 2);
			} else {
				Bitmap front = loadBitmap(width, height, index * 2);
				Bitmap back = loadBitmap(width, height, index * 2 + 1);
				page.setTexture(front, 1);
				page.setTexture(back, 2);
			}
		}
	}

	// OnClickListener(View v)
	@Override
	public void onClick(View view) {
		// A tap on the open panel itself also closes it, because settings_view is registered as a
		// listener; both branches set the same icon.
		if (view == settings_view || view.getId() == R.id.settings_button) {
			if (settings_view.getVisibility() == View.GONE) {
				ImageView imageView = (ImageView) findViewById(R.id.settings_button);
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.settings));
				settings_view.setVisibility(View.VISIBLE);
			} else {
				ImageView imageView = (ImageView) findViewById(R.id.settings_button);
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.settings));
				settings_view.setVisibility(View.GONE);
			}

		} else if (view.getId() == R.id.support_button) {

			// Opens a chooser for apps that take message/rfc822 mail, with the recipient and
			// subject given as extras; if starting it throws, a dialog says that no mail client is
			// installed. The about button below builds the same intent.
			final Intent i = new Intent(android.content.Intent.ACTION_SEND)
					.setType("message/rfc822") //$NON-NLS-1$
					.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@publisher.example"})
					.putExtra(Intent.EXTRA_SUBJECT, "About") //$NON-NLS-1$
					.putExtra(Intent.EXTRA_TEXT, ""); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				startActivity(Intent.createChooser(i, "Send email")); //$NON-NLS-1$

			} catch (Exception ex) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("");
				alertDialogBuilder
						.setMessage("There are no email clients installed.")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		} else if (view.getId() == R.id.show_links_button) {
			// The checkbox sits inside the clicked row. Toggling it writes "0" or "1" to
			// show_links, which zoomOnePage reads on the next zoom, so boxes already on screen
			// keep their old tint.
			CheckBox check_box = (CheckBox) view.findViewById(R.id.check_bok);
			SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();
			if (check_box.isChecked()) {
				check_box.setChecked(false);
				editore.putString("show_links", "0");
			} else {
				check_box.setChecked(true);
				editore.putString("show_links", "1");
			}
			editore.apply();
		} else if (view.getId() == R.id.about_button) {

			final Intent i = new Intent(android.content.Intent.ACTION_SEND)
					.setType("message/rfc822") //$NON-NLS-1$
					.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@publisher.example"})
					.putExtra(Intent.EXTRA_SUBJECT, "About") //$NON-NLS-1$
					.putExtra(Intent.EXTRA_TEXT, ""); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				startActivity(Intent.createChooser(i, "Send email")); //$NON-NLS-1$

			} catch (Exception ex) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle("");
				alertDialogBuilder
						.setMessage("There are no email clients installed.")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		} else if (view.getId() == R.id.share_button) {

			// Sharing uses the stored Issue row whose issueId matches the current issue and needs
			// at least one such row. The shared text is its url plus "/?page=N", with N counted
			// from 1.
			List<Issue> find_ids = Issue.find(Issue.class, "issueId = ?", DataManager.sharedManager().currentIssue.issue_id);
			final Issue issue = find_ids.get(0);

			// A one-element array lets the dialog listeners change the value.
			final int[] position = new int[1];
			position[0] = mCurlView.getCurrentIndex();

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				// For spread i this is 2i + 1, the number of its right page (index 2i), and Left
				// subtracts one. Spread 0 shows only page 1, and a value at or past 2 * count
				// means the last spread, whose only page is 2 * count. With 10 pages, spread 3
				// offers 6 or 7 and spread 5 shares 10.
				position[0] = position[0] * 2 + 1;
				if (position[0] - 1 == 0) {
					position[0] = 1;
					String share_text = issue.url + "/?page=" + (position[0]);

					Intent intent2 = new Intent();
					intent2.setAction(Intent.ACTION_SEND);
					intent2.setType("text/plain");
					intent2.putExtra(Intent.EXTRA_TEXT, share_text);
					startActivity(Intent.createChooser(intent2, "Share via"));
				} else {

					if (position[0] >= mCurlView.mPageProvider.getPageCount() * 2) {
						position[0] = mCurlView.mPageProvider.getPageCount() * 2;
						String share_text = issue.url + "/?page=" + (position[0]);

						Intent intent2 = new Intent();
						intent2.setAction(Intent.ACTION_SEND);
						intent2.setType("text/plain");
						intent2.putExtra(Intent.EXTRA_TEXT, share_text);
						startActivity(Intent.createChooser(intent2, "Share via"));
					} else {
						new AlertDialog.Builder(this)
								.setTitle("Share page!")
								.setMessage("Which page do you want to share?")
								.setNegativeButton("Left", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										position[0] = position[0] - 1;
										String share_text = issue.url + "/?page=" + (position[0]);

										Intent intent2 = new Intent();
										intent2.setAction(Intent.ACTION_SEND);
										intent2.setType("text/plain");
										intent2.putExtra(Intent.EXTRA_TEXT, share_text);
										startActivity(Intent.createChooser(intent2, "Share via"));
									}
								}).setPositiveButton("Right", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String share_text = issue.url + "/?page=" + (position[0]);

								Intent intent2 = new Intent();
								intent2.setAction(Intent.ACTION_SEND);
								intent2.setType("text/plain");
								intent2.putExtra(Intent.EXTRA_TEXT, share_text);
								startActivity(Intent.createChooser(intent2, "Share via"));
							}
						}).show();
					}
				}

			} else {
				// In portrait this is the current page's number counted from 1; index == count is
				// the blank page after the last one.
				position[0] = position[0] + 1;
				if (position[0] > mCurlView.mPageProvider.getPageCount()) {
					Toast.makeText(this, "Cannot share a blank page!", Toast.LENGTH_SHORT).show();
				} else {
					String share_text = issue.url + "/?page=" + (position[0]);

					Intent intent2 = new Intent();
					intent2.setAction(Intent.ACTION_SEND);
					intent2.setType("text/plain");
					intent2.putExtra(Intent.EXTRA_TEXT, share_text);
					startActivity(Intent.createChooser(intent2, "Share via"));
				}
			}
		} else if (view.getId() == R.id.crop_button) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Crop works on the page image file directly, and its result returns to
				// onActivityResult under Crop.REQUEST_CROP. Every crop writes the same cropped.jpg
				// at the external storage root.
				Uri uri = Uri.fromFile(new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (mCurlView.getCurrentIndex() + 1) + ".jpg"));
				uri_output = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "cropped.jpg"));
				Crop.of(uri, uri_output).asSquare().start(this);
			} else {
				final int[] position = new int[1];
				position[0] = mCurlView.getCurrentIndex();
				position[0] = position[0] * 2 + 1;
				// Makes the same choice as sharing, here in file numbers: spread 0 uses 1.jpg, the
				// last spread uses file 2 * count, and the others ask which page to crop.
				if (position[0] - 1 == 0) {

					Uri uri = Uri.fromFile(new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/1.jpg"));
					uri_output = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "cropped.jpg"));
					Crop.of(uri, uri_output).asSquare().start(this);
				} else {

					if (position[0] >= mCurlView.mPageProvider.getPageCount() * 2) {
						Uri uri = Uri.fromFile(new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (mCurlView.mPageProvider.getPageCount() * 2) + ".jpg"));
						uri_output = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "cropped.jpg"));
						Crop.of(uri, uri_output).asSquare().start(this);
					} else {
						new AlertDialog.Builder(this)
								.setTitle("Crop!")
								.setMessage("Which page do you want to crop?")
								.setNegativeButton("Left", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										// Recomputed from the index at tap time: (i + 1) * 2 - 2 =
										// 2i is the left page's file, and Right's (i + 1) * 2 - 1
										// = 2i + 1 is the right page's file.
										Uri uri = Uri.fromFile(new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + ((mCurlView.getCurrentIndex() + 1) * 2 - 2) + ".jpg"));
										uri_output = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "cropped.jpg"));
										Crop.of(uri, uri_output).asSquare().start(CurlActivity.this);

									}
								}).setPositiveButton("Right", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								Uri uri = Uri.fromFile(new File(getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + ((mCurlView.getCurrentIndex() + 1) * 2 - 1) + ".jpg"));
								uri_output = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "cropped.jpg"));
								Crop.of(uri, uri_output).asSquare().start(CurlActivity.this);

							}
						}).show();
					}
				}
			}
		} else if (view.getId() == R.id.add_button) {
			// tracking hit
			DataManager.sharedManager().trackEvent("SavedPage", "save", "", -1);

			// Copies the current page image or images into a favourites folder on external
			// storage, each named issue_id_N.jpg with N the file number.
			int position = mCurlView.getCurrentIndex();

			String path;
			String path1;
			File image_file;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				path = DataManager.sharedManager().currentIssue.issue_id + "/images/" + (position + 1) + ".jpg";
				image_file = new File(getExternalFilesDir(""), path);

				File root = Environment.getExternalStorageDirectory();
				// The folder name is the third dot-separated segment of the package name followed
				// directly by favoritePages. If mkdir does not leave the folder in place,
				// createNewFile throws and the failure toast shows.
				File dir = new File(root + "/" + getApplicationInfo().packageName.split("\\.")[2] + "favoritePages/");
				dir.mkdir();
				File file_1 = new File(dir, DataManager.sharedManager().currentIssue.issue_id + "_" + (position + 1) + ".jpg");

				try {
					// replace any earlier saved copy
					if (file_1.exists()) {
						file_1.delete();
					}
					file_1.createNewFile();
					copy(image_file, file_1);
					Toast.makeText(this, "Succesfully added page to favorites!", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(this, "Failed to add page to favorites!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			} else {

				try {
					// Files 2i and 2i + 1 hold spread i's pages. Spread 0 has no file 0, so only
					// file 1 is saved; a last spread without its right file saves the left alone;
					// otherwise both are copied, and a missing file makes copy throw into the
					// failure toast.
					path = DataManager.sharedManager().currentIssue.issue_id + "/images/" + (position * 2) + ".jpg";
					path1 = DataManager.sharedManager().currentIssue.issue_id + "/images/" + (position * 2 + 1) + ".jpg";
					File image_file1 = new File(getExternalFilesDir(""), path);
					File image_file2 = new File(getExternalFilesDir(""), path1);
					if (!image_file1.isFile() && image_file2.isFile()) {
						File root = Environment.getExternalStorageDirectory();
						File dir = new File(root + "/" + getApplicationInfo().packageName.split("\\.")[2] + "favoritePages/");
						dir.mkdir();
						File file_2 = new File(dir, DataManager.sharedManager().currentIssue.issue_id + "_" + (position * 2 + 1) + ".jpg");
						// replace any earlier saved copy
						if (file_2.exists()) {
							file_2.delete();
						}
						file_2.createNewFile();
						copy(image_file2, file_2);
						Toast.makeText(this, "Succesfully added page to favorites!", Toast.LENGTH_SHORT).show();

					} else {
						if (image_file1.isFile() && !image_file2.isFile()) {
							File root = Environment.getExternalStorageDirectory();
							File dir = new File(root + "/" + getApplicationInfo().packageName.split("\\.")[2] + "favoritePages/");
							dir.mkdir();
							File file_1 = new File(dir, DataManager.sharedManager().currentIssue.issue_id + "_" + (position * 2) + ".jpg");
							// replace any earlier saved copy
							if (file_1.exists()) {
								file_1.delete();
							}
							file_1.createNewFile();
							copy(image_file1, file_1);
							Toast.makeText(this, "Succesfully added page to favorites!", Toast.LENGTH_SHORT).show();
						} else {
							File root = Environment.getExternalStorageDirectory();
							File dir = new File(root + "/" + getApplicationInfo().packageName.split("\\.")[2] + "favoritePages/");
							dir.mkdir();
							File file_1 = new File(dir, DataManager.sharedManager().currentIssue.issue_id + "_" + (position * 2) + ".jpg");
							File file_2 = new File(dir, DataManager.sharedManager().currentIssue.issue_id + "_" + (position * 2 + 1) + ".jpg");
							// replace any earlier saved copies
							if (file_1.exists()) {
								file_1.delete();
							}
							if (file_2.exists()) {
								file_2.delete();
							}
							file_1.createNewFile();
							file_2.createNewFile();
							copy(image_file1, file_1);
							copy(image_file2, file_2);
							Toast.makeText(this, "Succesfully added pages to favorites!", Toast.LENGTH_SHORT).show();

						}
					}
				} catch (Exception e) {
					Toast.makeText(this, "Failed to add pages to favorites!", Toast.LENGTH_SHORT).show();

					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Copies the whole content of src into dst through file channels. FileOutputStream truncates
	 * dst, and try-with-resources closes both streams even when the transfer throws, in which case
	 * the exception reaches the caller.
	 */
	public void copy(File src, File dst) throws Exception {
		try (FileInputStream inStream = new FileInputStream(src);
				FileOutputStream outStream = new FileOutputStream(dst)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for Crop.REQUEST_CROP is forwarded: the cropped image URI from
		// Crop.getOutput is offered to a share chooser as an image stream.
		if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("image/*");
			emailIntent.putExtra(Intent.EXTRA_DONT_KILL_APP, true);


			emailIntent.putExtra(Intent.EXTRA_STREAM, Crop.getOutput(data));
			startActivity(Intent.createChooser(emailIntent, "Send email..."));

		}
		if (requestCode == 212 && data != null) {
			data.getExtras();

			final Intent i = new Intent(android.content.Intent.ACTION_SEND)
					.setType("message/rfc822") //$NON-NLS-1$
					.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@publisher.example"})
					.putExtra(Intent.EXTRA_SUBJECT, "About") //$NON-NLS-1$
					.putExtra(Intent.EXTRA_TEXT, ""); //$NON-NLS-1$ //$NON-NLS-2$

		}
		// Every result, whatever its request code, is also passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
