/*
 * Holds the app-wide state behind one lazily created instance, which every screen reaches through
 * sharedManager, and loads the current issue's pages. Opening an issue needs setIssueContext and
 * setCurrentIssue first; prepareDataForCurrentIssue then reads that issue's folder under the
 * activity's external files directory. getIssuesList starts a DownloadManager fetch, and
 * responseHandler, which runs on the main looper, asks the store registered by
 * setIssueTableContext to refresh. The tracking methods only write to the log.
 */
package com.selvimex.npaper.data_manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selvimex.npaper.IssueTableActivity;
import com.selvimex.npaper.MyPager;
import com.selvimex.npaper.download_manager.DownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * The one shared state of the app: the server settings, the preferences, the current issue, page
 * and region, and the favorites selection.
 *
 * setTracker, trackView and trackEvent are a stand-in for the analytics service, which is not
 * rebuilt here: each hit is only written to the log.
 */
public class DataManager {
    private static DataManager shared_manager;

    public String key;
    public String host;
    public SharedPreferences prefManager;
    public Issue currentIssue;
    public Region currentRegion;
    public ArrayList<File> current_array = new ArrayList<File>();
    public ArrayList<Integer> current_array_selected = new ArrayList<Integer>();
    public MyPager myPager;

    /**
     * Null until setIssueTableContext is called; a message that arrives earlier is dropped.
     */
    private IssueTableActivity issue_table_context;
    private Activity issue_context;

    /**
     * DownloadManager sends a message here once the issue list is saved; the store then redraws it.
     */
    public Handler responseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (issue_table_context != null) {
                issue_table_context.refresh();
            }
        }
    };

    /**
     * Synchronized so that two first calls from different threads cannot each create an instance.
     */
    public static synchronized DataManager sharedManager() {
        if (shared_manager == null) {
            shared_manager = new DataManager();
        }
        return shared_manager;
    }

    /**
     * Only logs, under the tag npaper, as trackView and trackEvent also do.
     */
    public void setTracker(Activity activity) {
        Log.d("npaper", "analytics stand-in started for " + activity.getPackageName());
    }

    public void trackView(String view_name) {
        Log.d("npaper", "analytics view: " + view_name);
    }

    public void trackEvent(String category, String action, String label, long value) {
        Log.d("npaper", "analytics event: " + category + "/" + action + "/" + label + "/" + value);
    }

    public void setIssueTableContext(IssueTableActivity activity) {
        issue_table_context = activity;
    }

    public void getIssuesList() {
        new DownloadManager().getIssuesList();
    }

    public void setCurrentIssue(Issue issue) {
        currentIssue = issue;
    }

    public void setIssueContext(Activity activity) {
        issue_context = activity;
    }

    /**
     * Reads the current issue's folder into currentIssue.pages, one Page per entry of
     * publication_list.json in order, each with its regions from regions_list.json.
     */
    public void prepareDataForCurrentIssue() {
        // A new list is made on each call, so opening an issue again does not add its pages twice.
        // If reading fails partway, the pages read so far stay.
        currentIssue.pages = new ArrayList<Page>();
        File issue_dir = new File(issue_context.getExternalFilesDir(""), currentIssue.issue_id);
        try {
            // The file holds an object whose pages array lists the pages in reading order. A
            // missing file or key throws and ends the whole read.
            JSONArray page_list = readJSON(new File(issue_dir, "publication_list.json")).getJSONArray("pages");
            for (int i = 0; i < page_list.length(); i++) {
                JSONObject entry = page_list.getJSONObject(i);
                Page page = new Page();
                page.page_num = entry.getString("page-num");
                page.page_num_string = page.page_num;
                page.width = entry.getString("width");
                page.height = entry.getString("height");
                page.image_url = new File(issue_dir, entry.getString("image")).getPath();
                currentIssue.pages.add(page);
            }
            JSONArray region_list = readJSON(new File(issue_dir, "regions_list.json")).getJSONArray("regions");
            for (int i = 0; i < region_list.length(); i++) {
                JSONObject entry = region_list.getJSONObject(i);
                Region region = new Region();
                region.action = entry.getString("action");
                // Only page-num, url and content-id are optional, defaulting to "0", "" and "0".
                // The action and the four coordinates must be present.
                region.page_num = entry.optString("page-num", "0");
                region.url = entry.optString("url", "");
                region.content_id = entry.optString("content-id", "0");
                region.pos_x = entry.getDouble("x");
                region.pos_y = entry.getDouble("y");
                region.width = entry.getDouble("width");
                region.height = entry.getDouble("height");
                // A region goes to each page whose page_num text equals its page field exactly. So
                // "1" and "01" differ, and a region that names no loaded page is dropped.
                for (Page page : currentIssue.pages) {
                    if (page.page_num.equals(entry.getString("page"))) {
                        page.regions.add(region);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("npaper", "cannot read issue " + currentIssue.issue_id, e);
        }
    }

    private JSONObject readJSON(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        // The buffer is the file's full length, and the loop repeats because one read may return
        // fewer bytes than asked.
        byte[] data = new byte[(int) file.length()];
        int read = 0;
        while (read < data.length) {
            read += in.read(data, read, data.length - read);
        }
        in.close();
        // The bytes are decoded as UTF-8 before parsing.
        return new JSONObject(new String(data, "UTF-8"));
    }
}
