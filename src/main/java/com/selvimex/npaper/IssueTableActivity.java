/*
 * Lists issues in three tabs (issues from the manager, issues already unpacked on the device, and
 * saved favourite page files), downloads a chosen issue and opens it in a reader once its files
 * are complete. goToIssue either opens a complete issue folder or starts a background thread that
 * streams the issue zip into a per-issue folder under the app's external files directory, unzips
 * it there and then deletes the zip. The download thread, the cancel thread started from
 * onBackPressed and the UI thread share the is and fos streams and the onBackPressedClicked flag.
 * The visibility of timing_layout tells onBackPressed whether a download is running. The tab
 * buttons' tags ("1" for the active tab, "0" for the others) let onClick, deleteIssue and
 * deleteaftercancel tell which list is showing.
 */
package com.selvimex.npaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selvimex.npaper.config.Config;
import com.selvimex.npaper.curl.CurlActivity;
import com.selvimex.npaper.data_manager.DataManager;
import com.selvimex.npaper.data_manager.Issue;
import com.selvimex.npaper.file_manager.Unzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single onClick handles every button in this screen, telling them apart by view id or by the
 * view itself.
 */
public class IssueTableActivity extends Activity implements View.OnClickListener {

    /**
     * Shows whichever of the three adapters belongs to the active tab; other code reads
     * getAdapter() on it to find the current list.
     */
    public ListView issues_table;
    /**
     * Created once in onCreate and reattached each time the store tab is selected.
     */
    public IssuesAdapter issues_adapter;
    /**
     * Null until the favorites tab is first opened, so refresh_favorites needs that tab to have
     * been shown once. It is rebuilt on every switch to that tab.
     */
    public MyFavoritesAdapter favorite_adapter;
    /**
     * Rebuilt from the folders on disk every time the library tab is selected and after each
     * deletion.
     */
    public MyLibraryAdapter library_adapter;
    /**
     * timing_layout is the download panel; while it is VISIBLE, the back button asks whether to
     * cancel instead of leaving the activity.
     */
    LinearLayout store_button, my_library_button, my_favorites_button, timing_layout;
    /**
     * Shown and hidden by toggling between VISIBLE and GONE in onClick.
     */
    RelativeLayout settings_view;

    /**
     * Output file of the running download. It is a field so that the cancel thread can close it
     * and make the download thread's next write fail.
     */
    FileOutputStream fos;
    /**
     * Network stream of the running download. Closing it from the cancel thread makes the download
     * thread's read throw, which sends that thread to its error handler.
     */
    InputStream is;
    /**
     * Set by a confirmed cancel and cleared when a download starts. The download thread's error
     * handler reads it to suppress its dialog once, then resets it; its unzip step reads it to
     * remove what it wrote.
     */
    boolean onBackPressedClicked=false;
    /**
     * The last issue passed to goToIssue, whether it was opened for reading or for download. A
     * confirmed cancel deletes this issue's folder.
     */
    Issue issue_onBack;

    /**
     * Builds the ad web view, the settings panel, the tabs and the issue list, then asks the data
     * manager for the issues.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.table_issue);


        //analytics
        DataManager.sharedManager().trackView("Store");

        // The ad page comes from the app's assets and is drawn on a transparent background so the
        // screen shows through.
        WebView webView = (WebView) findViewById(R.id.ad_webview);
        webView.setVisibility(View.VISIBLE);
        //set web view client
        webView.setWebViewClient(new WebViewClient() {
            // Returns true for every URL, so the web view never navigates away from the ad. Only
            // URLs containing the campaign marker are handed to an outside viewer; any other link
            // is dropped.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("http://clicks.example/?campaign")) {//open the link outside the app
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                return true;
            }
        });
        // JavaScript and DOM storage are turned on for the local ad page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl("file:///android_asset/ad.html");
        webView.setBackgroundColor(0x00000000); //transparent background


        //settings view
        settings_view=(RelativeLayout)findViewById(R.id.settings_view);
        settings_view.setOnClickListener(this);

        LinearLayout support_button=(LinearLayout)settings_view.findViewById(R.id.support_button);
        support_button.setOnClickListener(this);

        //show links button
        RelativeLayout show_links_button=(RelativeLayout)settings_view.findViewById(R.id.show_links_button);
        show_links_button.setOnClickListener(this);

        // Defaults to "0", and any exception while reading the preference leaves that default, so
        // the checkbox starts unchecked.
        String showLinks="0";
        try {
            showLinks             = DataManager.sharedManager().prefManager.getString("show_links","0");
        }catch(Exception e){}

        CheckBox check_bok=(CheckBox)settings_view.findViewById(R.id.check_bok);

        assert showLinks != null;
        // "0" means links are hidden. Any other stored value checks the box; onClick stores only
        // "0" or "1".
        if(showLinks.equals("0")){
            check_bok.setChecked(false);
        }else{
            check_bok.setChecked(true);
        }

        LinearLayout about_button=(LinearLayout)settings_view.findViewById(R.id.about_button);
        about_button.setOnClickListener(this);



        //downloading part
        timing_layout=(LinearLayout)findViewById(R.id.timing_layout);
        // The panel starts hidden, so the back button works normally until a download starts.
        timing_layout.setVisibility(View.INVISIBLE);
        // onClick has no branch for this panel, so its listener does nothing except make the panel
        // consume taps instead of passing them to the list beneath.
        timing_layout.setOnClickListener(this);

        //library buttons
        store_button=(LinearLayout)findViewById(R.id.store_button);
        store_button.setOnClickListener(this);

        my_library_button=(LinearLayout)findViewById(R.id.my_library_button);
        my_library_button.setOnClickListener(this);

        my_favorites_button=(LinearLayout)findViewById(R.id.my_favorites_button);
        my_favorites_button.setOnClickListener(this);

        //active issues list default
        store_button.setTag("1");
        my_library_button.setTag("0");
        my_favorites_button.setTag("0");
        // The tags set above make the store tab the active one. The colours below must match those
        // tags, because onClick trusts the tags and ignores taps on the tab whose tag is "1".
        TextView temp_text=(TextView)store_button.findViewById(R.id.button_text);
        store_button.setBackgroundColor(getResources().getColor(R.color.tab_active_background));
        temp_text.setTextColor(getResources().getColor(R.color.tab_active_color));

        temp_text=(TextView)my_library_button.findViewById(R.id.button_text);
        my_library_button.setBackgroundColor(getResources().getColor(R.color.tab_background));
        temp_text.setTextColor(getResources().getColor(R.color.tab_color));

        temp_text=(TextView)my_favorites_button.findViewById(R.id.button_text);
        my_favorites_button.setBackgroundColor(getResources().getColor(R.color.tab_background));
        temp_text.setTextColor(getResources().getColor(R.color.tab_color));

        //Issues listview
        issues_table=(ListView)findViewById(R.id.issues_list);
        // The list starts on the store adapter, which matches the store tab being active.
        issues_table.setClickable(true);
        issues_table.setItemsCanFocus(true);
        issues_adapter=new IssuesAdapter(this);
        issues_table.setAdapter(issues_adapter);

        ImageView refresh_button=(ImageView)findViewById(R.id.refresh_button);
        refresh_button.setOnClickListener(this);

        ImageView settings_button=(ImageView)findViewById(R.id.settings_button);
        settings_button.setOnClickListener(this);

        ImageView share_button=(ImageView)findViewById(R.id.share_button);
        share_button.setOnClickListener(this);


        //issues retrieval
        DataManager.sharedManager().setIssueTableContext(this);
        // This activity is registered with the manager before the issue list is requested.
        DataManager.sharedManager().getIssuesList();




    }

    /**
     * Notifies only the store adapter. The library and favorites adapters are not touched here.
     */
    public void refresh(){
        issues_adapter.notifyDataSetChanged();
    }

    /**
     * Notifies both the store adapter and the favorites adapter; favorite_adapter must already
     * exist.
     */
    public void refresh_favorites(){
        issues_adapter.notifyDataSetChanged();
        favorite_adapter.notifyDataSetChanged();
    }



    /**
     * An existing issue folder means the issue was downloaded at some point. The folder is opened
     * if complete, or offered for deletion if not. A missing folder starts a download on a
     * background thread.
     */
    public void goToIssue(final  Issue issue){
        // Recorded before either branch, so opening an issue to read also changes which folder a
        // later cancel would delete.
        issue_onBack=issue;
        // getExternalFilesDir("") is the app's own external files root; each issue lives in a
        // folder named by its issue_id.
        File sdcard= new File(getExternalFilesDir(""), "" + issue.issue_id);

        // A folder with this id counts as a finished or partial download; only its contents decide
        // which.
        if(sdcard.exists()){
            File zip            = new File(getExternalFilesDir(""), "" + issue.issue_id + "/" + issue.issue_id + ".zip");
            File articles_list  = new File(getExternalFilesDir(""), "" + issue.issue_id + "/articles_list.json");
            File publication_list= new File(getExternalFilesDir(""), "" + issue.issue_id + "/publication_list.json");
            File regions_list   = new File(getExternalFilesDir(""), "" + issue.issue_id + "/regions_list.json");
            File images_dir     = new File(getExternalFilesDir(""), "" + issue.issue_id + "/images");

            // The success path deletes the zip only after unzipping, so a zip still present marks
            // an unpack that never finished. The three JSON lists and the images folder must all
            // exist for the issue to open.
            if(zip.exists()==false && articles_list.exists()==true && publication_list.exists()==true && regions_list.exists()==true && images_dir.exists()==true) {
                DataManager.sharedManager().setCurrentIssue(issue);

                //analytics
                DataManager.sharedManager().trackEvent("Issue", "read", issue.pub_date, -1L);

                // Config.reader "swipe" selects IssueActivity; any other value, null included,
                // selects CurlActivity, because "swipe".equals(null) is false.
                Intent i = new Intent(IssueTableActivity.this, "swipe".equals(Config.reader) ? IssueActivity.class : CurlActivity.class);
                startActivity(i);
            }else{
                // The dialog cannot be dismissed by tapping outside it. OK leads to deleteIssue,
                // which asks again, so the folder stays if the user cancels there.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Ooops...");
                alertDialogBuilder
                        .setMessage("It seems that there are some missing files for this issue. Please DOWNLOAD it again.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //delete the files
                                deleteIssue(issue);
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        }else{

            //analytics
            DataManager.sharedManager().trackEvent("Issue", "download", issue.pub_date, -1L);
            // a cancel of an earlier download stays with that download
            onBackPressedClicked=false;

            // Same folder as sdcard above. The zip is written inside it, so deleting the folder
            // also removes a partial zip.
            final File sdcard_temp= new File(getExternalFilesDir(""), "" + issue.issue_id);
            final File zip        = new File(getExternalFilesDir(""), "" + issue.issue_id+ "/" + issue.issue_id +".zip");
            // Showing the panel is what turns the back button into a cancel prompt for this
            // download.
            timing_layout.setVisibility(View.VISIBLE);

            ImageView downloading_imageView=(ImageView)findViewById(R.id.downloading_image);
            // The issue's large thumbnail is shown in the panel while it downloads.
            Picasso.with(this).load(issue.bigthumb).noFade().into(downloading_imageView);
            final TextView downloading_text_view=(TextView)timing_layout.findViewById(R.id.downloading_text);
            downloading_text_view.setVisibility(View.VISIBLE);
            downloading_text_view.setText("Downloading...");
            final TextView measure_text=(TextView)timing_layout.findViewById(R.id.measure_text);
            measure_text.setVisibility(View.VISIBLE);
            measure_text.setText("");
            final ProgressBar progress_bar=(ProgressBar)timing_layout.findViewById(R.id.progress_bar);
            progress_bar.setVisibility(View.VISIBLE);
            // The bar starts at zero and the size text starts empty, because the panel is reused
            // from any earlier download.
            progress_bar.setProgress(0);

            //create issue dir
            if(!sdcard_temp.exists())
                sdcard_temp.mkdir();
            //lock the current orientation while downloading
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Locking the current orientation keeps a rotation from recreating the activity
                // while the thread still posts to these views. Every exit of the thread below
                // resets the orientation to SENSOR: after unzip, when there is no space, and in
                // the error handler.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // In landscape
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // In portrait
            }

            //thread for downloading in background
            Thread thread = new Thread(){
                // Runs all network and file work off the UI thread. Each view change is posted
                // back with runOnUiThread, and every failure, including a cancel, ends in the
                // catch block.
                public void run(){

                    long lenghtOfFile;
                    final float size_mb;
                    try {

                        //download the file
                        String url_string= DataManager.sharedManager().host+ DataManager.sharedManager().key+"&method=get.zip&pid="+issue.issue_id;
                        // The request adds the manager's host and key to the get.zip method and
                        // this issue's id as pid.
                        Log.d("npaper",""+url_string);
                        final URL url = new URL(url_string);

                        // This first connection is used only to read the content length; the body
                        // is read later through a separate stream opened from the same URL.
                        final URLConnection conexion = url.openConnection();
                        conexion.connect();


                        // this will be useful so that you can show a typical 0-100% progress bar
                        lenghtOfFile = conexion.getContentLength();
                        // getContentLength gives -1 when the server sends no length, making
                        // size_mb negative. In decimal megabytes, 25,000,000 bytes becomes 25.00.
                        size_mb = lenghtOfFile / 1E06F;

                        //get free space
                        long bytesAvailable = sdcard_temp.getFreeSpace();

                        //show free space
                        Log.e("npaper",bytesAvailable+" ");

                        // Needs the file length plus 10,000,000 bytes of headroom. For example, a
                        // 40,000,000-byte zip needs at least 50,000,000 free. A free-space reading
                        // of exactly 0 skips the check and downloads anyway.
                        if(bytesAvailable>=lenghtOfFile+10000000 || bytesAvailable==0) {
                            is = url.openStream();

                            // One UI update is posted for each chunk of up to 1,024 bytes read.
                            byte data[] = new byte[1024];
                            long total = 0;
                            int count;


                            // Stored in the field before the loop starts, so a cancel that happens
                            // during the loop can close it.
                            fos = new FileOutputStream(zip.getPath());
                            // read returns -1 only at the end of the stream. A stream closed by
                            // the cancel thread throws instead, which leaves the loop for the
                            // catch block.
                            while ((count = is.read(data)) != -1) {
                                total += count;
                                // Bytes received so far, in the same decimal megabytes as size_mb.
                                final float received_mb = total / 1E06F;
                                // Computed in long arithmetic, so no overflow for large files:
                                // 5,000,000 of 20,000,000 bytes gives 25. An unknown length (-1)
                                // or a zero length keeps the bar at 0.
                                final int progress_temp = lenghtOfFile > 0 ? (int) (total * 100 / lenghtOfFile) : 0;

                                //publish in UI
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress_bar.setProgress(progress_temp);
                                        // Shows "5.00 / 20.00 MB" when the size is known and only
                                        // "5.00 MB" when it is not. The format uses the device
                                        // locale, so the decimal mark can be a comma.
                                        measure_text.setText(String.format("%.2f", received_mb) + (size_mb > 0 ? " / " + String.format("%.2f", size_mb) : "") + " MB");
                                    }
                                });

                                // writing to file
                                fos.write(data, 0, count);
                            }
                            // Closed here only on a normal end of stream; if an exception happens
                            // first, the catch block closes both.
                            is.close();
                            fos.close();

                            //publish in UI - hidding the progress_bar and measure text/ unzip process
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The bar and size text are hidden and the message changes,
                                    // because unzipping gives no progress.
                                    progress_bar.setVisibility(View.INVISIBLE);
                                    measure_text.setVisibility(View.INVISIBLE);
                                    downloading_text_view.setText("Unzipping files, please wait ... ");
                                }
                            });

                            // The target path ends with "/" so that entries are unpacked directly
                            // into the issue folder.
                            Unzip unzip = new Unzip(zip.getPath(), sdcard_temp.getPath() + "/");
                            // Only a return value of 1 counts as success. Anything else shows the
                            // unzip error. After a cancel confirmed during the unzip, what the unzip
                            // wrote once the cancel had removed the folder is removed too.
                            int unzipped = unzip.unzip();
                            // The flag is read only after unzip returns, so a cancel confirmed
                            // while the unzip ran is still honoured.
                            if (onBackPressedClicked) {
                                deleteFiles(sdcard_temp.getPath());
                            } else if (unzipped == 1) {
                                // On success the panel closes and the list is notified. The zip is
                                // deleted after that, and its absence is what lets goToIssue open
                                // the issue.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        timing_layout.setVisibility(View.INVISIBLE);

                                        //refresh the list
                                        BaseAdapter adapter = (BaseAdapter)issues_table.getAdapter();
                                        // Whichever adapter is showing gets notified. If the
                                        // library tab is active, its list is not rebuilt, so the
                                        // new issue appears there only after the next tab switch.
                                        adapter.notifyDataSetChanged();

                                        //delete the zip
                                        zip.delete();
                                    }
                                });

                            } else {
                                // Any unzip result other than 1 removes everything written for
                                // this issue so that a later tap starts a fresh download.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //error message
                                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueTableActivity.this);
                                        alertDialogBuilder.setTitle("Ooops...");
                                        alertDialogBuilder
                                                .setMessage("There was an error while unzipping. Please try to restart the process.")
                                                .setCancelable(false)
                                                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        final AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                        timing_layout.setVisibility(View.INVISIBLE);

                                        //delete corrupted files
                                        String filePath = zip.getPath();
                                        // deleteFiles acts only on directories, so this call on
                                        // the zip file does nothing; the folder deletion just
                                        // below removes the zip along with everything else.
                                        deleteFiles(filePath);
                                        filePath = sdcard_temp.getPath();
                                        deleteFiles(filePath);

                                    }
                                });

                            }
                            //restore orientation
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reached after all three unzip outcomes, including a cancel.
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }
                            });

                            //analytics
                            DataManager.sharedManager().trackEvent("Issue", "read", issue.pub_date, -1L);
                        }else{
                            // Copied into a final local so the UI runnable can read it.
                            final long neededLength = lenghtOfFile;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //storage issue!
                                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueTableActivity.this);
                                    alertDialogBuilder.setTitle("Ooops...");
                                    // The amount needed uses binary megabytes, unlike the progress
                                    // text. For example, 40,000,000 bytes plus 10,000,000 of
                                    // headroom divided by 1,048,576 shows 47.68 MB.
                                    alertDialogBuilder
                                            .setMessage("You need " + String.format("%.2f", (neededLength + 10000000) / 1048576f) + " MB space on your SDCard. Please free some memory and come back again.")
                                            .setCancelable(false)
                                            .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    final AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();

                                    timing_layout.setVisibility(View.INVISIBLE);
                                    // Removes the empty issue folder created before the thread
                                    // started, so goToIssue will try the download again instead of
                                    // treating the issue as partly downloaded.
                                    deleteFiles(sdcard_temp.getPath());
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                                }
                            });
                        }
                    } catch (Exception e) {
                        // Reached on a network, file or unzip exception, and also when a cancel
                        // closes the streams under the read or write.
                        e.printStackTrace();
                        try {
                            // The exception can come before the normal close, so any stream still
                            // held in the fields is closed here.
                            if (is != null)
                                is.close();
                            if (fos != null)
                                fos.close();
                        } catch (IOException closing) {
                            closing.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueTableActivity.this);
                                alertDialogBuilder.setTitle("Ooops...");
                                alertDialogBuilder
                                        .setMessage("Something went wrong , please try again.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                dialog.cancel();
                                            }
                                        });
                                // After a confirmed cancel the error dialog is skipped once and
                                // the flag is cleared. The panel is still hidden and the folder
                                // removed below.
                                if(onBackPressedClicked==false) {
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                                else
                                    onBackPressedClicked=false;

                                timing_layout.setVisibility(View.INVISIBLE);
                                // Deleting the folder also removes the partial zip inside it, so
                                // the next attempt downloads from the start.
                                deleteFiles(sdcard_temp.getPath());
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                        });

                    }

                }
            };
            // No reference to the thread is kept; it is stopped only through the shared streams
            // and the flag.
            thread.start();



        }
    }
    /**
     * While the download panel is visible, back asks for confirmation instead of leaving the
     * activity. Once the panel is hidden, back goes through the default behaviour.
     */
    @Override
    public void onBackPressed() {
        //get the timing_layout visibility
        if(timing_layout.getVisibility()==View.VISIBLE){
            //if active alert dialog asking if you are sure
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Confirmation");
            alertDialogBuilder
                    .setMessage("Are you sure you want to cancel the download?")
                    .setCancelable(false)
                    .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // The confirming tap sets the flag and closes the shared streams on a
                            // separate thread, away from the UI thread.
                            dialog.cancel();
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // The flag is set before either stream is closed, so by
                                        // the time the download thread's read or write fails, its
                                        // error handler already sees the cancel and skips its
                                        // dialog.
                                        onBackPressedClicked=true;
                                        if (is != null)
                                            is.close();
                                        if (fos != null)
                                            fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            thread.start();


                            // Removes the folder of the issue last passed to goToIssue and
                            // rebuilds the current tab.
                            deleteaftercancel(issue_onBack);
                            // Hiding the panel ends cancel mode, so the next back press leaves the
                            // activity.
                            timing_layout.setVisibility(View.INVISIBLE);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }else
            super.onBackPressed();
    }


    /**
     * Each tab branch runs only while that tab's tag is "0", so tapping the active tab does
     * nothing. deleteaftercancel and deleteIssue rely on this when they switch tabs away and back
     * to force a rebuild.
     */
    @Override
    public void onClick(View v) {

        // Notifies the store list at once and then asks the manager to fetch the issues again.
        if (v.getId()==R.id.refresh_button) {

            issues_adapter.notifyDataSetChanged();
            DataManager.sharedManager().getIssuesList();

        }else if (v.getId()==R.id.store_button && store_button.getTag().equals("0")) {

            TextView temp_text=(TextView)store_button.findViewById(R.id.button_text);
            store_button.setBackgroundColor(getResources().getColor(R.color.tab_active_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_active_color));

            temp_text=(TextView)my_library_button.findViewById(R.id.button_text);
            my_library_button.setBackgroundColor(getResources().getColor(R.color.tab_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_color));


            temp_text=(TextView)my_favorites_button.findViewById(R.id.button_text);
            my_favorites_button.setBackgroundColor(getResources().getColor(R.color.tab_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_color));


            // The tags must change together with the colours; afterwards only the other two tabs
            // respond to taps.
            store_button.setTag("1");
            my_library_button.setTag("0");
            my_favorites_button.setTag("0");

            // Detaching and reattaching the same adapter makes the list rebuild every row.
            issues_table.setAdapter(null);
            //replace adapter
            issues_table.setAdapter(issues_adapter);

        }else if (v.getId()==R.id.my_library_button && my_library_button.getTag().equals("0")) {

            TextView temp_text=(TextView)store_button.findViewById(R.id.button_text);
            store_button.setBackgroundColor(getResources().getColor(R.color.tab_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_color));

            temp_text=(TextView)my_library_button.findViewById(R.id.button_text);
            my_library_button.setBackgroundColor(getResources().getColor(R.color.tab_active_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_active_color));

            temp_text=(TextView)my_favorites_button.findViewById(R.id.button_text);
            my_favorites_button.setBackgroundColor(getResources().getColor(R.color.tab_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_color));


            store_button.setTag("0");
            my_library_button.setTag("1");
            my_favorites_button.setTag("0");

            //replace adapter
            issues_table.setAdapter(null);
            // The library lists only issues that have a folder on disk and a stored Issue record
            // with the same issueId. Folders without a matching record are skipped.
            ArrayList<Issue> arr=new ArrayList();
            File sdDir = getExternalFilesDir("");
            //find every folder in the app files folder
            File[] files = sdDir.listFiles();

            for(int i=0;i<files.length;i++)
            {
                List<Issue> issue = Issue.find(Issue.class, "issueId = ?", files[i].getName());
                if (!issue.isEmpty())
                    arr.add(issue.get(0));
            }

            // Sorts by issue_id read as an integer, newest first: ids 9, 105 and 12 come out as
            // 105, 12, 9. Every id must parse as an int, or parseInt throws.
            Collections.sort(arr,new Comparator<Issue>() {
                @Override
                public int compare(final Issue lhs,Issue rhs) {
                    int left = Integer.parseInt(lhs.issue_id);
                    int right = Integer.parseInt(rhs.issue_id);
                    // Returning -1 when the left id is larger places larger ids earlier.
                    return left > right ? -1 : left < right ? 1 : 0;
                }

            });

            library_adapter=new MyLibraryAdapter(this, arr);
            issues_table.setAdapter(library_adapter);
            library_adapter.notifyDataSetChanged();


        }else if(v.getId()==R.id.my_favorites_button && my_favorites_button.getTag().equals("0")){

            TextView temp_text=(TextView)store_button.findViewById(R.id.button_text);
            store_button.setBackgroundColor(getResources().getColor(R.color.tab_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_color));

            temp_text=(TextView)my_library_button.findViewById(R.id.button_text);
            my_library_button.setBackgroundColor(getResources().getColor(R.color.tab_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_color));

            temp_text=(TextView)my_favorites_button.findViewById(R.id.button_text);
            my_favorites_button.setBackgroundColor(getResources().getColor(R.color.tab_active_background));
            temp_text.setTextColor(getResources().getColor(R.color.tab_active_color));


            store_button.setTag("0");
            my_library_button.setTag("0");
            my_favorites_button.setTag("1");

            //replace adapter
            issues_table.setAdapter(null);

            // Favourites are the files themselves, not Issue records.
            ArrayList<File> arr=new ArrayList<>();

            // The favourites folder sits at the root of external storage, outside this app's own
            // files directory.
            File root = Environment.getExternalStorageDirectory();

            // The favorites folder is the third segment of the package name plus "favoritePages/",
            // at the external storage root. For example, com.selvimex.npaper gives
            // npaperfavoritePages/. This needs a package name with at least three segments.
            File dir = new File(root + "/" + this.getApplicationInfo().packageName.split("\\.")[2] + "favoritePages/");
            File[] fileList = dir.listFiles();
            // A missing or unreadable folder gives null here, which leaves the favorites list
            // empty.
            if (fileList != null)
                Collections.addAll(arr, fileList);




            // The adapter is rebuilt on every switch to this tab, so files added or removed since
            // the last visit appear.
            favorite_adapter = new MyFavoritesAdapter(this, arr);
            issues_table.setAdapter(favorite_adapter);
            favorite_adapter.notifyDataSetChanged();

        }else if(v==settings_view || v.getId()==R.id.settings_button){

            // The preference is read again each time so that the checkbox matches the stored value
            // when the panel opens.
            String  showLinks             = DataManager.sharedManager().prefManager.getString("show_links","0");

            CheckBox check_bok=(CheckBox)settings_view.findViewById(R.id.check_bok);

            if(showLinks.equals("0")){
                check_bok.setChecked(false);
            }else{
                check_bok.setChecked(true);
            }


            // Tapping either the settings button or the open panel itself toggles the panel. The
            // same icon is set in both states.
            if (settings_view.getVisibility() == View.GONE) {
                ImageView img=(ImageView)findViewById(R.id.settings_button);
                img.setImageDrawable(getResources().getDrawable(R.drawable.settings));
                settings_view.setVisibility(View.VISIBLE);

            } else {
                ImageView img=(ImageView)findViewById(R.id.settings_button);
                img.setImageDrawable(getResources().getDrawable(R.drawable.settings));
                settings_view.setVisibility(View.GONE);

            }
        }else if(v.getId()==R.id.support_button){
            // Email intent to the support address. Any exception from starting the chooser shows
            // the no-client dialog instead.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "About");
            i.putExtra(Intent.EXTRA_TEXT, "");

            try {
                startActivity(Intent.createChooser(i, "Send email"));
            } catch (Exception e) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueTableActivity.this);
                alertDialogBuilder.setTitle("");
                alertDialogBuilder
                        .setMessage("There are no email clients installed.")
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });


                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }else if(v.getId()==R.id.show_links_button){

            // The checkbox lives inside the tapped row. A tap flips it and stores "0" or "1",
            // which onCreate and the settings branch read back.
            CheckBox check_box=(CheckBox)v.findViewById(R.id.check_bok);

            SharedPreferences.Editor editore = DataManager.sharedManager().prefManager.edit();

            if(check_box.isChecked()){
                check_box.setChecked(false);
                editore.putString("show_links", "0");

            }else {
                check_box.setChecked(true);
                editore.putString("show_links","1");


            }
            // apply writes the preference in the background without blocking the click.
            editore.apply();

        }else if(v.getId()==R.id.about_button){
            // Builds the same email intent as the support button, with the same recipient and
            // subject.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "About");
            i.putExtra(Intent.EXTRA_TEXT, "");

            try {
                startActivity(Intent.createChooser(i, "Send email"));
            } catch (Exception e) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IssueTableActivity.this);
                alertDialogBuilder.setTitle("");
                alertDialogBuilder
                        .setMessage("There are no email clients installed.")
                        .setCancelable(false)
                        .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });


                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        }else if(v.getId()==R.id.share_button){

            // On the favorites tab, every selected favourite file is shared. Other tabs share the
            // URL of a single stored issue.
            if(my_favorites_button.getTag().equals("1")){
                Intent intent2 = new Intent();
                intent2.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent2.setType("text/plain");
                ArrayList<Uri> uris=new ArrayList<>();
                // current_array and current_array_selected are parallel lists held by the data
                // manager; an entry of 1 in the second marks the matching file as selected.
                for(int i=0;i<DataManager.sharedManager().current_array.size();i++) {
                    if(DataManager.sharedManager().current_array_selected.get(i)==1) {
                        File fileIn = DataManager.sharedManager().current_array.get(i);
                        fileIn.setReadable(true, false);
                        Uri u = Uri.fromFile(fileIn);
                        uris.add(u);
                    }

                }
                // When nothing is selected, the list is empty and the chooser still opens.
                intent2.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent2, "Share via"));

            }
            else {
                // Shares the URL of the Issue record whose id is 1, whichever tab is active, so a
                // record with that id must exist.
                Issue issue = Issue.findById(Issue.class, 1);
                String share_text = issue.url;
                Intent intent2 = new Intent();
                intent2.setAction(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(Intent.createChooser(intent2, "Share via"));
            }

        }
    }

    /**
     * Runs on the UI thread after a confirmed cancel. It removes the issue folder, forces the
     * current tab to rebuild, shows a three-second spinner, then refreshes the lists. Any
     * exception is only printed.
     */
    public void deleteaftercancel(Issue issue) {
        try {


            //delete the specific folder
            File dir = new File(getExternalFilesDir(""), "" + issue.issue_id);
            // Only directories are deleted, so an issue whose folder was never created is skipped.
            deleteFiles(dir.getPath());

            //click the same views to update cells
            if (issues_table.getAdapter().getClass() == MyLibraryAdapter.class) {
                // The library tab is showing, so a tap on store makes the library tag "0", which
                // lets the second tap return to the library and rebuild it from the folders that
                // remain.
                onClick(store_button);
                onClick(my_library_button);
            } else {
                // Otherwise the tab shown ends up as store, even when favorites was active before
                // the cancel.
                onClick(my_library_button);
                onClick(store_button);
            }

            //add loading spinner
            final ProgressDialog dialog1 = ProgressDialog.show(IssueTableActivity.this, "Working...", "Please wait", true);
            // The spinner blocks the screen until the timer below dismisses it.
            dialog1.setCancelable(false);

            // The Timer runs its task once, 3,000 ms later, on the Timer's own background thread;
            // list changes are posted back to the UI thread.
            Timer time = new Timer();
            time.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Cancelling inside the task stops the Timer's thread after this single run.
                    time.cancel();
                    dialog1.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                            // If the library tab is showing, it is rebuilt again after the delay,
                            // the same way the library tab branch in onClick builds it.
                            if (my_library_button.getTag().equals("1")) {
                                ArrayList<Issue> arr = new ArrayList();
                                File sdDir = getExternalFilesDir("");
                                //find every folder in the app files folder
                                File[] files = sdDir.listFiles();

                                for (int i = 0; i < files.length; i++) {
                                    List<Issue> issue = Issue.find(Issue.class, "issueId = ?", files[i].getName());
                                    if (!issue.isEmpty())
                                        arr.add(issue.get(0));
                                }

                                Collections.sort(arr, new Comparator<Issue>() {
                                    @Override
                                    public int compare(final Issue lhs, Issue rhs) {
                                        int left = Integer.parseInt(lhs.issue_id);
                                        int right = Integer.parseInt(rhs.issue_id);
                                        return left > right ? -1 : left < right ? 1 : 0;
                                    }

                                });
                                library_adapter = new MyLibraryAdapter(IssueTableActivity.this, arr);
                                issues_table.setAdapter(library_adapter);
                                library_adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void deleteIssue(final Issue issue){
        // The delete event is recorded when the prompt opens, so it is counted even when the user
        // picks Cancel.
        DataManager.sharedManager().trackEvent("Issue","delete",issue.pub_date,-1L);

        final AlertDialog dialog = new AlertDialog.Builder(IssueTableActivity.this).create();
        dialog.setTitle("Confirm delete");
        dialog.setMessage("Are you sure you want to delete the issue?");
        dialog.setCancelable(false);
        // Yes follows the same steps as deleteaftercancel: delete the folder, switch tabs away and
        // back, close this prompt, then show a "Deleting..." spinner for 3,000 ms before
        // refreshing.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {


                    //delete the specific folder
                    File dir = new File(getExternalFilesDir(""), "" + issue.issue_id);
                    // Removes the whole issue folder, so the next goToIssue for this issue starts
                    // a new download.
                    deleteFiles(dir.getPath());

                    //click the same views to update cells
                    if(issues_table.getAdapter().getClass()==MyLibraryAdapter.class){
                        // Same tab round trip as in deleteaftercancel: each onClick branch acts
                        // only on a tab whose tag is "0", so the first tap frees the current tab
                        // and the second rebuilds it.
                        IssueTableActivity.this.onClick(store_button);
                        IssueTableActivity.this.onClick(my_library_button);
                    }else{
                        IssueTableActivity.this.onClick(my_library_button);
                        IssueTableActivity.this.onClick(store_button);
                    }
                    dialog.dismiss();

                    //add loading spinner
                    final ProgressDialog dialog1 = ProgressDialog.show(IssueTableActivity.this, "Deleting...", "Please wait",true);
                    // The spinner cannot be cancelled; the Timer task dismisses it after three
                    // seconds.
                    dialog1.setCancelable(false);

                    Timer time = new Timer();
                    time.schedule(new TimerTask() {

                        @Override
                        public void run()
                        {
                            time.cancel();
                            dialog1.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                    if(my_library_button.getTag().equals("1")) {
                                        ArrayList<Issue> arr = new ArrayList();
                                        File sdDir = getExternalFilesDir("");
                                        //find every folder in the app files folder
                                        File[] files = sdDir.listFiles();

                                        for (int i = 0; i < files.length; i++) {
                                            List<Issue> issue = Issue.find(Issue.class, "issueId = ?", files[i].getName());
                                            if (!issue.isEmpty())
                                                arr.add(issue.get(0));
                                        }

                                        Collections.sort(arr, new Comparator<Issue>() {
                                            @Override
                                            public int compare(final Issue lhs, Issue rhs) {
                                                int left = Integer.parseInt(lhs.issue_id);
                                                int right = Integer.parseInt(rhs.issue_id);
                                                return left > right ? -1 : left < right ? 1 : 0;
                                            }

                                        });
                                        library_adapter = new MyLibraryAdapter(IssueTableActivity.this, arr);
                                        issues_table.setAdapter(library_adapter);
                                        library_adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }

                    }, 3000);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Cancel closes the prompt and leaves the issue folder untouched.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();


    }

    /**
     * Deletes a directory and everything in it. A plain file or a missing path is ignored.
     */
    public void deleteFiles(String path) {

        File file = new File(path);

        if (file.exists() && file.isDirectory()) {
            deleteRecursive(file);
        }
    }

    /**
     * Children are removed before their parent. Each entry is renamed to its path plus the current
     * milliseconds and then deleted, so folder 42 becomes 42 followed by a long number before
     * removal. If the rename fails, the delete targets a name that does not exist and the entry
     * remains. A directory whose listFiles returns null makes the loop throw.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        //rename before deleting so the path can be reused right away
        File to = new File(fileOrDirectory.getPath() + System.currentTimeMillis());
        // The rename frees the original name at once, so a new download of the same issue can
        // create its folder again while the old one is being removed.
        fileOrDirectory.renameTo(to);
        to.delete();
    }



}
