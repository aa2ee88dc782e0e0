/*
 * Shows the current issue's pages. In portrait it shows one page, and in landscape two facing
 * pages side by side, each with clickable region overlays scaled and centred to match the page
 * image. The newInstance method stores the page's list index and logs a view event. The
 * onCreateView method uses that index to pick the pages, fits each page's size to the screen,
 * places the overlays and records the screen size in width and height. The onActivityCreated
 * method then uses those fields and the image views to decode the page JPEGs from the issue's
 * external files folder. The onDestroy method clears the drawables again.
 */
package com.selvimex.npaper.utils;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.selvimex.npaper.IssueActivity;
import com.selvimex.npaper.R;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Page;
import com.selvimex.npaper.data_manager.Region;
import com.selvimex.npaper.smallviews.MyLinearLayout;
import com.selvimex.npaper.smallviews.RegionsLayout;

import java.io.File;

public class ImageDetailFragment extends Fragment {
	/**
	 * Argument keys. Only PAGE_POSITION is read back. It is a page index in portrait and a spread
	 * index in landscape.
	 */
	private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private static final String PAGE_POSITION = "extra_page_position";
    /**
     * In portrait this holds the single page. In landscape it holds the left page.
     */
    public RecyclingImageView mImageView;
    /**
     * Set only in landscape. Portrait uses a local of the same name, so this field stays null
     * there, and onActivityCreated and onDestroy skip it.
     */
    public RecyclingImageView mImageView2;
    private RelativeLayout theLayout;
    private RelativeLayout theLayout1;
    private RelativeLayout theLayout2;
    /**
     * Display pixel size, saved in onCreateView. It is read later to size the bitmap decode.
     */
    int width;
    int height;
     

    public static ImageDetailFragment newInstance(Page page) {
    	ImageDetailFragment in = new ImageDetailFragment();
    	Bundle args = new Bundle();
    	args.putString(IMAGE_DATA_EXTRA, page.image_url);
    	// indexOf returns -1 if the page is not in the current issue's list.
    	args.putInt(PAGE_POSITION, DataManager.sharedManager().currentIssue.pages.indexOf(page));
    	in.setArguments(args);
    	String value = page.page_num_string;
    	String issue = "Issue-" + DataManager.sharedManager().currentIssue.pub_date;
    	// Integer.parseInt throws NumberFormatException if page_num_string is not a plain integer,
    	// so a bad page number fails here before the fragment is returned.
    	DataManager.sharedManager().trackEvent("Page", "view" , issue, Integer.parseInt(value));
    	return in;
    }
    
    /**
     * The framework re-creates fragments through a public no-argument constructor, so it must
     * exist. State comes back from the arguments bundle.
     */
    public ImageDetailFragment() {
    	super();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onStart() {
    super.onStart();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        final View rootView = inflater.inflate(R.layout.image_detail_fragment, container, false);
        
        // The orientation is checked again in onActivityCreated. Both checks must agree on which
        // views and page indexes were set up.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        	Page thisPage = DataManager.sharedManager().currentIssue.pages.get(getArguments().getInt(PAGE_POSITION));
	        mImageView = (RecyclingImageView)rootView.findViewById(R.id.imageVieww);
	        RecyclingImageView mImageView1 = (RecyclingImageView)rootView.findViewById(R.id.imageVieww1);
	        RecyclingImageView mImageView2 = (RecyclingImageView)rootView.findViewById(R.id.imageVieww2);
	        
	        //set both landscape view invisible
	        mImageView1.setVisibility(View.GONE);
	        mImageView2.setVisibility(View.GONE);
	        mImageView.thisPage = thisPage;
	        // Image tags are 100 plus the page number. Page 5 gets tag 105. Overlay tags use 100
	        // plus the region index.
	        mImageView.setTag(100+Integer.parseInt(thisPage.page_num));
	        theLayout = (RelativeLayout)rootView.findViewById(R.id.relativee);
	        ((RegionsLayout) theLayout).theActivity = (IssueActivity)getActivity();
	        
	        MyLinearLayout addView;
	        
	        // Page size arrives as strings. A non-numeric value throws NumberFormatException.
	        double image_width = Double.parseDouble(thisPage.width);
	    	double image_height = Double.parseDouble(thisPage.height);
	        
	    	DisplayMetrics dm = new DisplayMetrics();
	    	// Uses the full display metrics, not the container's size. The fit and the centring
	    	// offsets assume the layout fills the display.
	    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	double y = dm.heightPixels;
	    	double x = dm.widthPixels;
	    	width = (int)x;
	    	height = (int)y;
	        
	    	// resize
	    	
	    	double fit_width = image_width;
	    	double fit_height = image_height;
	    	
	    	// Fits the page inside the screen and keeps its aspect ratio. Example: a 1000x1500
	    	// page (0.667) on a 1080x1920 screen (0.5625) is relatively wider, so the else branch
	    	// scales by 1.08 to 1080x1620. The exact double comparison only takes the equal branch
	    	// when the ratios match exactly.
	    	if(1.0 * image_width/image_height != x/y){
	    		if(1.0*image_width/image_height < x/y){
	    			//get the scale of y direction
	    			double s = y/image_height;
	    			fit_width = s * image_width;
	    			fit_height = y;
	    		}
	    		else{
	    			//get the scale of x direction
	    			double s = x/image_width;
	    			fit_width = x;
	    			fit_height = s* image_height;
	    		}
	    	}
	    	else{
    			fit_width = x;
    			fit_height = y;
	    	}
	        
	        
	        
	        // Region coordinates are fractions of the page. In the example above, pos_x 0.5 and
	        // width 0.25 give xpos 540 and width 270. The top margin adds (1920-1620)/2 = 150 to
	        // centre the overlay on the letterboxed image.
	        for(int i=0; i<thisPage.regions.size(); i++){

	            Region this_region = thisPage.regions.get(i);
	            
	            
	            
	            double new_width = this_region.width * fit_width;
	            double new_height = this_region.height * fit_height;
	            double xpos = this_region.pos_x * fit_width;
	            double ypos = this_region.pos_y * fit_height;
	            
	            LayoutParams params2 = new LayoutParams((int)new_width, (int)new_height);
	            params2.setMargins((int)xpos+(int)((x-fit_width)/2), (int)ypos+(int)((y-fit_height)/2), 0, 0);
	            
	            addView = new MyLinearLayout(getActivity());
	            
	            addView.setLayoutParams(params2);
	        	// The tag is the region's index within this page, offset by 100.
	        	addView.setTag(100+i);
	            theLayout.addView(addView);       
	        }
	        // The layout is tagged with the page_num string, not the integer form used for image
	        // tags.
	        theLayout.setTag(thisPage.page_num);
        }
        else{
        	// The stored position is a spread index. Position 3 shows list pages 6 and 7, so the
        	// list must hold at least position*2+2 entries.
        	Page thisPage = DataManager.sharedManager().currentIssue.pages.get(getArguments().getInt(PAGE_POSITION) * 2);
	        Page thisPage2 = DataManager.sharedManager().currentIssue.pages.get(getArguments().getInt(PAGE_POSITION) * 2 + 1);
	        mImageView = (RecyclingImageView)rootView.findViewById(R.id.imageVieww1);
	        mImageView.setVisibility(View.VISIBLE);
	        mImageView.thisPage = thisPage;
	        mImageView.setTag(100+Integer.parseInt(thisPage.page_num));
	        mImageView2 = (RecyclingImageView)rootView.findViewById(R.id.imageVieww2);
	        mImageView2.setVisibility(View.VISIBLE);
	        
	        mImageView2.thisPage = thisPage2;
	        mImageView2.setTag(100+Integer.parseInt(thisPage2.page_num));
	        theLayout1 = (RelativeLayout)rootView.findViewById(R.id.relativee1);
	        theLayout2 = (RelativeLayout)rootView.findViewById(R.id.relativee2);
	
	        ((RegionsLayout) theLayout1).theActivity = (IssueActivity)getActivity();
	        ((RegionsLayout) theLayout2).theActivity = (IssueActivity)getActivity();
	
	        
	        MyLinearLayout addView;
	        
	        // Each page is fitted on its own, because the two facing pages may differ in size.
	        double image_width = Double.parseDouble(thisPage.width);
	    	double image_height = Double.parseDouble(thisPage.height);
	    	double image_width2 = Double.parseDouble(thisPage2.width);
	    	double image_height2 = Double.parseDouble(thisPage2.height);
	        
	    	DisplayMetrics dm = new DisplayMetrics();
	    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	double y = dm.heightPixels;
	    	double x = dm.widthPixels;
	    	width = (int)x;
	    	height = (int)y;
	    	
	    	// resize
	    	double fit_width_1 = image_width;
	    	double fit_height_1 = image_height;
	    	double fit_width_2 = image_width2;
	    	double fit_height_2 = image_height2;
	    	
	    	
	    	
	    	//for first page
	    	if(1.0 * image_width/image_height != x/2/y){
	    		if(1.0*image_width/image_height < x/2/y){
	    			//get the scale of y direction
	    			double s = y/image_height;
	    			fit_width_1 = image_width * s;
	    			fit_height_1 = y;
	    		}
	    		else{
	    			//get the scale of x direction
	    			double s = x/2/image_width;
    				fit_width_1 = x/2;
	    			fit_height_1 = s* image_height;	
	    		}
	    	}
	    	else{
	    		fit_width_1 = x/2;
    			fit_height_1 = y;
	    	}
	    	//for second page
	    	
	    	if(1.0 * image_width2/image_height2 != x/2/y){
	    		if(1.0*image_width2/image_height2 < x/2/y){
	    			//get the scale of y direction
	    			double s = y/image_height2;
	    			fit_width_2 = image_width2 * s;
	    			fit_height_2 = y;
	    		}
	    		else{
	    			//get the scale of x direction
	    			double s = x/2/image_width2;
    				fit_height_2 = image_height2 * s;
	    			fit_width_2 = x/2;
	    		}
	    	}
	    	else{
	    		fit_width_2 = x/2;
	    		fit_height_2 = y;
	    	}
	    	
	    	
	        
	        for(int i=0; i<thisPage.regions.size(); i++){
	
	            Region this_region = thisPage.regions.get(i);
	            
	            double new_width = this_region.width * fit_width_1;
	            double new_height = this_region.height * fit_height_1;
	            double xpos = this_region.pos_x * fit_width_1;
	            double ypos = this_region.pos_y * fit_height_1;
	            
	            LayoutParams params2 = new LayoutParams((int)new_width, (int)new_height);
	            // The margins are relative to theLayout1, so the horizontal offset centres the
	            // page within its half only, not within the full width.
	            params2.setMargins((int)xpos+(int)((x/2-fit_width_1)/2), (int)ypos+(int)((y-fit_height_1)/2), 0, 0);
	            
	            addView = new MyLinearLayout(getActivity());
	            
	            addView.setLayoutParams(params2);
	        	addView.setTag(100+i);
	            theLayout1.addView(addView);       
	        }
	        for(int i=0; i<thisPage2.regions.size(); i++){
	            Region this_region = thisPage2.regions.get(i);
	
	            double new_width = this_region.width * fit_width_2;
	            double new_height = this_region.height * fit_height_2;
	            double xpos = this_region.pos_x * fit_width_2;
	            double ypos = this_region.pos_y * fit_height_2;
	            
	            LayoutParams params2 = new LayoutParams((int)new_width, (int)new_height);
	            
	            // The right page's overlays are positioned inside theLayout2, so no half-screen
	            // offset is added to xpos.
	            params2.setMargins((int)xpos+ (int)((x/2.0-fit_width_2)/2), (int)ypos+(int)((y-fit_height_2)/2), 0, 0);
	            addView = new MyLinearLayout(getActivity());
	            
	            addView.setLayoutParams(params2);
	        	addView.setTag(100+i);
	            theLayout2.addView(addView);       
	        }
	
	        // Each half is tagged with its own page_num string, matching the portrait tagging.
	        theLayout1.setTag(thisPage.page_num);
	        theLayout2.setTag(thisPage2.page_num);
        }
        
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Images load only when hosted by IssueActivity. The region layouts above cast the
        // activity to that type unconditionally.
        if (IssueActivity.class.isInstance(getActivity()))
        {
        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        		int position = getArguments().getInt(PAGE_POSITION);
                if (mImageView != null) {
                    // Image files are numbered from 1, so list position 0 reads 1.jpg. The
                    // requested size is 80% of the saved screen dimensions.
                    File image_file = new File(getActivity().getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (position+1) + ".jpg");
                	Bitmap myBitmap = Utils.decodeSampledBitmapFromResource(image_file, (int)(width*0.8), (int)(height*0.8));
                	mImageView.setImageBitmap(myBitmap);
                }
        	}
        	else{

        		// Converts the spread index to the left page's list index. Spread 3 becomes 6,
        		// which loads 7.jpg and 8.jpg, matching list pages 6 and 7.
        		int position = getArguments().getInt(PAGE_POSITION) * 2;
                if (mImageView != null) {

                    File image_file = new File(getActivity().getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (position+1) + ".jpg");
                	// In landscape each half asks for 60% of the full screen size, not 80% as in
                	// portrait.
                	Bitmap myBitmap = Utils.decodeSampledBitmapFromResource(image_file, (int)(width*0.6), (int)(height*0.6));
                	mImageView.setImageBitmap(myBitmap);
                }
                if (mImageView2 != null) {
                	File image_file = new File(getActivity().getExternalFilesDir(""), DataManager.sharedManager().currentIssue.issue_id + "/images/" + (position+2) + ".jpg");
                	Bitmap myBitmap = Utils.decodeSampledBitmapFromResource(image_file, (int)(width*0.6), (int)(height*0.6));
                	mImageView2.setImageBitmap(myBitmap);
                    
                }

        	}
        }
    }
    
    

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the drawables drops the views' references to the decoded bitmaps when the
        // fragment is destroyed.
        if (mImageView != null) {
            mImageView.setImageDrawable(null);
        }
        if (mImageView2 != null) {
            mImageView2.setImageDrawable(null);
        }
    }
}
