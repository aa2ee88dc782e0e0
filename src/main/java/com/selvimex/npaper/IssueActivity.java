/*
 * Shows a downloaded issue as a swipeable pager of page images: in portrait each pager item is one
 * page, and in landscape each item is a two-page spread. The activity also has a thumbnail strip,
 * sliding overlay bars and a settings panel. onCreate registers the activity with the shared
 * DataManager and wires the click listeners, then posts a message whose handler runs prepareUI to
 * install the pager and thumbnail adapters; onConfigurationChanged runs prepareUI again and maps
 * the remembered position to the new layout. onPageSelected records the selected item in
 * currentPosition, poz and paritate, and region taps, share, crop and favorites turn that item
 * index into 1-based page numbers.
 */
package com.selvimex.npaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import com.selvimex.npaper.adapters.HorizontalImageAdapter;
import com.soundcloud.android.crop.Crop;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.data_manager.Region;
import com.selvimex.npaper.smallviews.MyArticleView;
import com.selvimex.npaper.smallviews.MyLinearLayout;
import com.selvimex.npaper.utils.HorizontalView;
import com.selvimex.npaper.utils.ImageDetailFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

public class IssueActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	ScrollPageAdapter pagerAdapter;
	HorizontalView small_gallery;
	/**
	 * Last item reported by onPageSelected. It is a pager item index, so in landscape it counts
	 * spreads, not pages.
	 */
	int currentPosition;
	int screenWidth;
	int screenHeight;
	/**
	 * Length in milliseconds of each bar slide animation, used for both hiding and showing.
	 */
	int animation_duration = 300;
	/**
	 * 1 when the last page selected in portrait was odd, 0 otherwise. It is only written in
	 * portrait, so it survives a spell in landscape and lets onConfigurationChanged return to the
	 * correct page of the spread.
	 */
	int paritate = 0;
	RelativeLayout bars_view;
	RelativeLayout settings_view;
	RelativeLayout hide_show_bars;
	/**
	 * Destination of the cropped image; onClick sets it just before the crop activity starts.
	 */
	public Uri uri_output;
	public ImageView settings_button;
	/**
	 * Set to false before the layout is built; prepareUI sets it to true once the adapters are
	 * installed.
	 */
	public boolean UI;
	/**
	 * Holds the same value as currentPosition; onConfigurationChanged reads it to convert the item
	 * index between the portrait and landscape layouts.
	 */
	int poz ;
	/**
	 * Created on the main thread in onCreate, so prepareUI runs there no matter which message is
	 * sent to it.
	 */
	public Handler buildUIHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is registered before the issue data is prepared; the adapters built later
		// in prepareUI read currentIssue and myPager from this shared manager.
		DataManager.sharedManager().setIssueContext(this);
		DataManager.sharedManager().prepareDataForCurrentIssue();
		DataManager.sharedManager().trackView("Issue");

		// Fullscreen code
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		UI = false;
		// requestWindowFeature above has to run before setContentView, because the framework
		// rejects window features once content is set.
		setContentView(R.layout.activity_issue);
		settings_view = (RelativeLayout) findViewById(R.id.settings_view);
		settings_view.setOnClickListener(this);

		LinearLayout support_button = (LinearLayout) settings_view.findViewById(R.id.support_button);
		support_button.setOnClickListener(this);

		RelativeLayout show_links_button = (RelativeLayout) settings_view.findViewById(R.id.show_links_button);
		show_links_button.setOnClickListener(this);

		// The preference is stored as a string, and any value other than "0" counts as on, both
		// here and in ScrollPageAdapter.setPrimaryItem.
		String showLinks = DataManager.sharedManager().prefManager.getString("show_links", "0");
		CheckBox check_bok = (CheckBox) settings_view.findViewById(R.id.check_bok);
		assert showLinks != null;

		if (showLinks.equals("0")) {
			check_bok.setChecked(false);
		}
		else {
			check_bok.setChecked(true);
		}

		LinearLayout about_button = (LinearLayout) settings_view.findViewById(R.id.about_button);
		about_button.setOnClickListener(this);
		
		settings_button = (ImageView) findViewById(R.id.settings_button);
		settings_button.setOnClickListener(this);

		ImageView share_button = (ImageView) findViewById(R.id.share_button);
		share_button.setOnClickListener(this);

		ImageView crop_button = (ImageView) findViewById(R.id.crop_button);
		crop_button.setOnClickListener(this);

		ImageView favorite_button = (ImageView) findViewById(R.id.add_button);
		favorite_button.setOnClickListener(this);

		// Identify the screen size
		DisplayMetrics display = new DisplayMetrics();
		// These sizes are captured once here; prepareUI reads the display metrics again on each
		// call.
		getWindowManager().getDefaultDisplay().getMetrics(display);
		screenWidth = display.widthPixels;
		screenHeight = display.heightPixels;

		// Issue building stuff on UI thread when needed for first time

		this.buildUIHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Every message rebuilds the whole UI, whatever its what value.
				prepareUI();

			}

		};

		// Fullscreen flags hide the status bar, so the pager and overlay bars use the whole
		// display.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		bars_view = (RelativeLayout) findViewById(R.id.bars_view_over);

		// Hide - show button for other bars

		hide_show_bars = (RelativeLayout) findViewById(R.id.show_hide_button);
		hide_show_bars.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A visible bars_view means this click hides the bars; otherwise it shows them
				// again.
				if (bars_view.getVisibility() == View.VISIBLE) {
					// HIDE the bars

					LinearLayout top_view = (LinearLayout) bars_view.findViewById(R.id.top_bar_layout);
					RelativeLayout bottom_view = (RelativeLayout) bars_view.findViewById(R.id.bottom_bar_layout);

					// Both animations share one listener and have the same duration. Whichever
					// ends first makes the whole overlay invisible, so the bars do not snap back
					// when the animation drops its transform.
					Animation.AnimationListener animation_listener = new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							bars_view.setVisibility(View.INVISIBLE);
						}

					};

					// The arguments are fromX, toX, fromY and toY, each relative to the view's own
					// size. Going from 0 to -1 on Y moves the top bar up by exactly its own
					// height, out of view.
					TranslateAnimation animate_up = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, -1);

					animate_up.setDuration(animation_duration);

					TranslateAnimation animate_down = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1);

					animate_down.setDuration(animation_duration);

					top_view.startAnimation(animate_up);
					bottom_view.startAnimation(animate_down);

					animate_up.setAnimationListener(animation_listener);
					animate_down.setAnimationListener(animation_listener);

				} else {
					// SHOW bars again
					bars_view.setVisibility(View.VISIBLE);
					// Thumbnails are 141dp wide, and the strip is scrolled to the current item's
					// offset. Example: portrait item 3 at density 2.0 gives 3 × 282 = 846 px. In
					// landscape an item is a spread of two thumbnails, so the offset is doubled.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

						small_gallery.scrollTo(DataManager.sharedManager().myPager.getCurrentItem() * (int)TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 141, getResources().getDisplayMetrics()));
					}
					else
					{
						small_gallery.scrollTo(DataManager.sharedManager().myPager.getCurrentItem() * 2 * (int)TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 141, getResources().getDisplayMetrics()));
					}

					LinearLayout top_view = (LinearLayout) bars_view
							.findViewById(R.id.top_bar_layout);
					RelativeLayout bottom_view = (RelativeLayout) bars_view
							.findViewById(R.id.bottom_bar_layout);

					// This reverses the hide animation, going from -1 back to 0, so the top bar
					// slides down into place; the bottom bar comes up from +1.
					TranslateAnimation animate_up = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, -1,
							Animation.RELATIVE_TO_SELF, 0);

					animate_up.setDuration(animation_duration);

					TranslateAnimation animate_down = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1,
							Animation.RELATIVE_TO_SELF, 0);

					animate_down.setDuration(animation_duration);

					top_view.startAnimation(animate_up);
					bottom_view.startAnimation(animate_down);
				}
			}

		});

		// Handler for click on a random area between the fixed bars: hides the bars if shown

		LinearLayout mid_bars = (LinearLayout) findViewById(R.id.mid_bar_layout);
		// A tap on the page area only hides the bars; it never shows them.
		mid_bars.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (bars_view.getVisibility() == View.VISIBLE) {
					// performClick reuses the hide branch above, so the bars slide out with the
					// same animation.
					hide_show_bars.performClick();
				}
			}

		});

		// Begin the UI build process

		buildUIHandler.sendEmptyMessage(0);

	}

    /**
     * Rebuilds the pager for the new orientation and maps the old item index to it. Portrait uses
     * poz*2+paritate and landscape uses poz/2. Example: portrait page 7 gives landscape spread 3,
     * and returning gives 3*2+1 = 7 because paritate kept the 1.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        switch (newConfig.orientation) {

			case Configuration.ORIENTATION_PORTRAIT:
				prepareUI();
				// prepareUI has just created a new adapter, and getCount depends on orientation,
				// so the pager must ask for the count again before an item is set.
				pagerAdapter.notifyDataSetChanged();
				DataManager.sharedManager().myPager.setCurrentItem(poz*2+paritate);
				small_gallery.scrollTo(DataManager.sharedManager().myPager.getCurrentItem() * (int)TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 141, getResources().getDisplayMetrics()));
				break;
            case Configuration.ORIENTATION_LANDSCAPE:
                prepareUI();
                pagerAdapter.notifyDataSetChanged();
                DataManager.sharedManager().myPager.setCurrentItem(poz/2 );
				small_gallery.scrollTo(DataManager.sharedManager().myPager.getCurrentItem() * 2 *(int)TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 141, getResources().getDisplayMetrics()));
                break;
        }
        // setAdapter put the pager on item 0, so an item of 0 is not reported by the pager.
        onPageSelected(DataManager.sharedManager().myPager.getCurrentItem());
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
		// The menu key toggles the overlay bars, and returning true stops the system from handling
		// the key as well.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			hide_show_bars.performClick();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Each call replaces pagerAdapter and the pager's listener, and installs a new thumbnail
	 * adapter. It runs from buildUIHandler and from onConfigurationChanged, and both callers
	 * depend on the pager and small_gallery being set afterwards.
	 */
	public void prepareUI() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
		
		if(height <= width){
			height = width;
		}
		
		width = height / 2;
		
		pagerAdapter = new ScrollPageAdapter(getSupportFragmentManager());
		
		// The pager is stored in DataManager, and the rest of this class reaches it only through
		// that field.
		DataManager.sharedManager().myPager = (MyPager) findViewById(R.id.simple_pager);
		DataManager.sharedManager().myPager.setAdapter(pagerAdapter);
		// This activity is the page listener, so each page change runs onPageSelected and updates
		// the position fields.
		DataManager.sharedManager().myPager.setOnPageChangeListener(this);
		// Sending any message to this handler makes the adapter report its items again, on the
		// main thread.
		scrollHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				pagerAdapter.notifyDataSetChanged();
			}
			
		};

		small_gallery = (HorizontalView) findViewById(R.id.small_pager);

		
		HorizontalImageAdapter imageAdapter = new HorizontalImageAdapter(this);

        small_gallery.setAdapter(imageAdapter);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
 
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// In portrait a thumbnail's position is the pager item. In landscape it is divided
            	// by 2, because a spread holds two pages: thumbnail 5 opens spread 2, which holds
            	// pages 4 and 5. Passing false jumps without a smooth scroll.
            	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            		DataManager.sharedManager().myPager.setCurrentItem(position, false);
            	else
                    DataManager.sharedManager().myPager.setCurrentItem(position / 2, false);

				// The bars are visible while a thumbnail is tapped, so this click hides them.
				hide_show_bars.performClick();
            }
        };
		small_gallery.setOnItemClickListener(listener);
		UI = true;
	}
	
	public Handler scrollHandler = null;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A state-saving adapter, so fragments for items far from the current one can be destroyed and
	 * rebuilt from saved state.
	 */
	private class ScrollPageAdapter extends FragmentStatePagerAdapter 
	implements View.OnClickListener {

		private int lastPosition = -1;
		
		public ScrollPageAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Builds a detail fragment for the element at position in currentIssue.pages.
		 */
		@Override
		public Fragment getItem(int position) {
			return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					? ImageDetailFragment.newInstance(DataManager.sharedManager().currentIssue.pages.get(position))
					: ImageDetailFragment.newInstance(DataManager.sharedManager().currentIssue.pages.get(position));
		}

		/**
		 * number_pages is parsed on each call, and a non-numeric value throws
		 * NumberFormatException. Integer division in landscape drops an odd last page: 15 pages
		 * give 7 spreads.
		 */
		@Override
		public int getCount() {
			return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					? Integer.parseInt(DataManager.sharedManager().currentIssue.number_pages)
					: Integer.parseInt(DataManager.sharedManager().currentIssue.number_pages) / 2;
		}

		@Override
		public void onClick(View v) {

		}

		/**
		 * The pager calls this whenever an item becomes primary, possibly several times for the
		 * same item, so lastPosition limits the link animations to once per newly shown item. Page
		 * views are found by a tag equal to page_num, and their children are cast to
		 * MyLinearLayout.
		 */
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			String showLinks = DataManager.sharedManager().prefManager.getString("show_links", "0");
			assert showLinks != null;
			if (!showLinks.equals("0")) {
				RelativeLayout theLayout;
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (lastPosition != position) {
						theLayout = (RelativeLayout) container
								.findViewWithTag(DataManager.sharedManager().currentIssue.pages
										.get(position).page_num);

						// The lookup returns null when that page's view is not attached to the
						// container yet, and then no animation runs.
						if (theLayout != null) {

							for (int i = 0; i < theLayout.getChildCount(); i++) {

								MyLinearLayout linear = (MyLinearLayout) theLayout
										.getChildAt(i);

								linear.startTheMostBeautifullAnimation();

							}

						}
					}
				}
				else
				{
					if (lastPosition != position) {
						// Landscape item p covers the pages at indices 2p and 2p+1; for example,
						// item 3 shows pages 6 and 7.
						theLayout = (RelativeLayout) container
								.findViewWithTag(DataManager.sharedManager().currentIssue.pages
										.get(position * 2).page_num);

						RelativeLayout theLayout2 = (RelativeLayout) container
								.findViewWithTag(DataManager.sharedManager().currentIssue.pages
										.get(((position * 2) + 1)).page_num);

						if (theLayout != null) {

							for (int i = 0; i < theLayout.getChildCount(); i++) {

								MyLinearLayout linear = (MyLinearLayout) theLayout
										.getChildAt(i);

								linear.startTheMostBeautifullAnimation();

							}

						}
						if (theLayout2 != null) {

							for (int i = 0; i < theLayout2.getChildCount(); i++) {

								MyLinearLayout linear2 = (MyLinearLayout) theLayout2
										.getChildAt(i);

								linear2.startTheMostBeautifullAnimation();

							}

						}
					}
				}
			}
				 // lastPosition is updated even when links are off, so turning links on does not
				 // animate the page already shown until another item becomes primary.
				 lastPosition = position;

		}

	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	// Remember the selected page and its parity
	public void onPageSelected(int position) {
		currentPosition = position;
		poz = position;
		// Parity is recorded only in portrait, where the item index is a page index.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			if(position % 2 == 1)
				paritate = 1 ;
			else
				paritate = 0;
		}
	}

	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * reg indexes the regions of the tapped page. plus picks the left (0) or right (1) page of a
	 * landscape spread and is ignored in portrait: landscape item 2 with plus 1 resolves to page
	 * index 5. The region is stored in DataManager.currentRegion before any action runs.
	 */
	public void processRegion(int reg, int plus) {

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			DataManager.sharedManager().currentRegion= DataManager.sharedManager().currentIssue.pages.
				get((currentPosition)).regions.get(reg);
		else
			DataManager.sharedManager().currentRegion= DataManager.sharedManager().currentIssue.pages.get((currentPosition*2 + plus)).regions.get(reg);

		Region region = DataManager.sharedManager().currentRegion;

		// Action codes are compared as strings, and a code not matched by any branch does nothing.
		if (region.action.equals("5")) {
			DataManager.sharedManager().trackEvent("Region", "hit", "JumpToPage",-1L);

			// page_num is a page index; in landscape the item is the spread holding that page.
			DataManager.sharedManager().myPager.setCurrentItem(
					Integer.parseInt(region.page_num) / (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 2));

		} else if (region.action.equals("6")) {
			// No extras are passed; the tapped region is already in DataManager.currentRegion,
			// which was set just above.
			Intent pushIntent = new Intent(IssueActivity.this,
					MyArticleView.class);
			startActivity(pushIntent);

		} else if (region.action.equals("3")) {

			Intent pushIntent = new Intent(IssueActivity.this,
					MyArticleView.class);
			startActivity(pushIntent);
			
		} else if (region.action.equals("7")) {

			DataManager.sharedManager().trackEvent("Region", "hit", "OpenURL",-1L);
			// The region's url is parsed and handed to whatever app handles ACTION_VIEW. If no app
			// can handle it, startActivity throws ActivityNotFoundException.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataManager.sharedManager().currentRegion.url)));
		} else if (region.action.equals("4")) {
		}
	}

	/**
	 * Dispatches on the clicked view's identity or id, and each branch returns once it has handled
	 * the click.
	 */
	@Override
	public void onClick(View v) {

		// A tap on either the settings button or the panel background toggles the panel, so
		// tapping outside its rows closes it.
		if (v == settings_view || v.getId() == R.id.settings_button) {
			if (settings_view.getVisibility() == View.GONE) {
				ImageView collapse_button = (ImageView) findViewById(R.id.settings_button);
				collapse_button.setImageDrawable(getResources().getDrawable(R.drawable.settings_button));
				settings_view.setVisibility(View.VISIBLE);
			} else {
				ImageView collapse_button = (ImageView) findViewById(R.id.settings_button);
				collapse_button.setImageDrawable(getResources().getDrawable(R.drawable.settings_button));
				settings_view.setVisibility(View.GONE);
			}
			return;
		}

		if (v.getId() == R.id.support_button) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@publisher.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "About");
			i.putExtra(Intent.EXTRA_TEXT, "");
			// Any exception from starting the chooser is caught and reported in a dialog instead
			// of crashing the activity.
			try {
				startActivity(Intent.createChooser(i, "Send email"));
			} catch (Exception ex) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);

				alertDialogBuilder.setTitle("");

				alertDialogBuilder.setMessage("There are no email clients installed.").setCancelable(false)
						.setPositiveButton("OK",new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}

			return;
		}

		// The click lands on the whole row, so the row's checkbox is flipped here. The new value
		// is read the next time setPrimaryItem runs for a newly shown item.
		if (v.getId() == R.id.show_links_button) {

			CheckBox check_box = (CheckBox) v.findViewById(R.id.check_bok);
			SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();

			if (check_box.isChecked()) {
				check_box.setChecked(false);
				editore.putString("show_links", "0");
			} else {
				check_box.setChecked(true);
				editore.putString("show_links", "1");
			}

			// apply writes the preference to disk in the background; the in-memory value that
			// setPrimaryItem reads changes at once.
			editore.apply();
			return;
		}

		if (v.getId() == R.id.about_button) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@publisher.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "About");
			i.putExtra(Intent.EXTRA_TEXT, "");
			try {
				startActivity(Intent.createChooser(i, "Send email"));
			} catch (Exception ex) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						this);

				// set title
				alertDialogBuilder.setTitle("");

				// set dialog message
				alertDialogBuilder.setMessage("There are no email clients installed.").setCancelable(false)
						.setPositiveButton("OK",new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}

			return;

		}

		if (v.getId() == R.id.share_button) {
			// Looks up the stored issue by id and uses the first match; an empty result makes
			// get(0) throw IndexOutOfBoundsException.
			List<Issue> issue = Issue.find(Issue.class, "issueId = ?", DataManager.sharedManager().currentIssue.issue_id);
			Issue issue1 = issue.get(0);
			// currentPosition is the pager item; in landscape the link names the spread's left page.
			String share_text = issue1.url + "/?page="
				+ (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? currentPosition + 1 : currentPosition * 2 + 1);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, share_text);
			startActivity(Intent.createChooser(intent, "Share via"));

			return;

		}

		if (v.getId() == R.id.crop_button) {

			Uri imageUri ;

			// Page images are named by their 1-based page number. Portrait item n maps to n+1.jpg.
			// Landscape item n maps to (n+1)*2-1 = 2n+1, the spread's left page; item 2 gives
			// 5.jpg.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				imageUri = Uri.fromFile(new File(getExternalFilesDir
						(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (
						DataManager.sharedManager().myPager.getCurrentItem() + 1) + ".jpg"));
			}
			else
			{
				imageUri = Uri.fromFile(new File(getExternalFilesDir
						(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (
						(DataManager.sharedManager().myPager.getCurrentItem() + 1)*2 - 1) + ".jpg"));

			}
			// Each crop writes to the same file at the root of external storage, replacing the
			// previous result.
			uri_output = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
					, "cropped.jpg"));
			// The crop activity is started for a result, and onActivityResult receives it under
			// Crop.REQUEST_CROP.
			Crop.of(imageUri, uri_output).asSquare().start(this);

			return;
		}
		
		if (v.getId() == R.id.add_button) {
			DataManager.sharedManager().trackEvent("SavedPage", "save", "",-1L);

			String path_1;
			String path_2;
			// This local variable hides the field and is read fresh from the pager, so it matches
			// the item currently on screen.
			int currentPosition = DataManager.sharedManager().myPager.getCurrentItem();

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				path_1 = DataManager.sharedManager().currentIssue.issue_id + "/images/" + (currentPosition+1) + ".jpg";
				File file_1 = new File(getExternalFilesDir(""), path_1);

				File sdCard = Environment.getExternalStorageDirectory();
				// Takes the third dot-separated part of the package name. A name with fewer than
				// three parts throws ArrayIndexOutOfBoundsException, which happens before the try
				// block.
				String applicationName = this.getApplicationInfo().packageName
						.split("\\.")[2];

				// The folder name is that part followed directly by "favoritePages". mkdir creates
				// only the last level and its result is not checked, so a missing parent makes the
				// copy fail inside the try block.
				File dir = new File(sdCard + "/" + applicationName + "favoritePages/");
				dir.mkdir();

				// Files are named issueId_page.jpg, and any existing file is deleted first, so
				// favoriting the same page again replaces it.
				File file2 = new File(dir , DataManager.sharedManager().currentIssue.issue_id + "_" + (currentPosition+1) + ".jpg");

				try {

					if(file2.exists()){
						file2.delete();
					}

					file2.createNewFile();
					copy(file_1, file2);
					Toast.makeText(IssueActivity.this, "Succesfully added page to favorites!",Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					Toast.makeText(IssueActivity.this, "Failed to add page to favorites!",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				return;
			}

			else{
				// Landscape item n saves both pages of the spread, 2n+1 and 2n+2; item 0 saves
				// 1.jpg and 2.jpg.
				path_1 = DataManager.sharedManager().currentIssue.issue_id + "/images/" + ((currentPosition+1)*2-1) + ".jpg";
				path_2 = DataManager.sharedManager().currentIssue.issue_id + "/images/" + (currentPosition+1)*2 + ".jpg";
				File file_1 = new File(getExternalFilesDir(""), path_1);
				File file_2 = new File(getExternalFilesDir(""), path_2);

				File sdCard = Environment.getExternalStorageDirectory();
				String applicationName = this.getApplicationInfo().packageName
						.split("\\.")[2];

				File dir = new File(sdCard + "/" + applicationName + "favoritePages/");
				dir.mkdir();

				File file2 = new File(dir , DataManager.sharedManager().currentIssue.issue_id + "_" + ((currentPosition+1)*2-1) + ".jpg");
				File file3 = new File(dir , DataManager.sharedManager().currentIssue.issue_id + "_" + ((currentPosition+1)*2) + ".jpg");

				try {

					if(file2.exists()){
						file2.delete();
					}
					if(file3.exists()){
						file3.delete();
					}

					file2.createNewFile();
					file3.createNewFile();
					copy(file_1, file2);
					copy(file_2, file3);
					Toast.makeText(IssueActivity.this, "Succesfully added pages to favorites!",Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					Toast.makeText(IssueActivity.this, "Failed to add pages to favorites!",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				return;
			}

		}

	}

	/**
	 * A single transferTo call copies from offset 0 up to the source's size. try-with-resources
	 * closes both streams even when the copy throws, and the exception is passed on to the caller.
	 */
	public void copy(File src, File dst) throws Exception{
		try (FileInputStream inStream = new FileInputStream(src);
				FileOutputStream outStream = new FileOutputStream(dst)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful crop is shared. The cropped image's URI goes into a chooser for apps
		// that accept an image stream.
		if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {

			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			emailIntent.setType("image/*");

			emailIntent.putExtra(android.content.Intent.EXTRA_DONT_KILL_APP, true);

			// add image

			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
					Crop.getOutput(data));

			// start email intent

			startActivity(Intent.createChooser(emailIntent, "Send email..."));

		}
		if (requestCode == 212) {
			if (data != null) {
				Bundle extras = data.getExtras();
				Intent i = new Intent(
						Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@publisher.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, "About");
				i.putExtra(Intent.EXTRA_TEXT, "");
			}
		}

		// Calling super for every request code lets FragmentActivity route results that belong to
		// its fragments.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
