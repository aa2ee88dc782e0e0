/*
 * Fills a list with one row per stored Issue record, read by database id rather than from a list
 * in memory. The row count comes from the record count, and row p loads the record with id p + 1
 * and shows its thumbnail, publication date and page count. Its buttons depend on whether an entry
 * named after issue_id exists in the app's external files directory. Button clicks return through
 * onClick, which recovers the same id from the view tag and hands the record to the hosting
 * IssueTableActivity, so the Context must be that activity.
 */
package com.selvimex.npaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selvimex.npaper.data_manager.Issue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IssuesAdapter extends BaseAdapter implements  View.OnClickListener{

    private Context context;
    private LayoutInflater inflater;
    

    public IssuesAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

    }


    @Override
    public int getCount() {
        // The count is turned into text and parsed back to an int. Any failure there, including a
        // count beyond int range, is swallowed and leaves 0 rows.
        int count = 0;
        try {
            count = Integer.parseInt("" + Issue.count(Issue.class));
        } catch (Exception e) {}
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A layout is inflated only when no recycled row is offered, so each later step must
            // reset every text, visibility and tag it uses.
            convertView = inflater.inflate(R.layout.cell_issue, null);
        }

        ImageView event_image = (ImageView) convertView.findViewById(R.id.event_image);
        // Clears the image a recycled row still holds before Picasso starts loading, so an old
        // thumbnail does not appear next to this row's data.
        event_image.setImageBitmap(null);
        convertView.setClickable(true);

        // Rows map to ids by position + 1, so row 0 shows record id 1. This needs the ids to run
        // from 1 without gaps up to the count.
        Issue issue = Issue.findById(Issue.class, position + 1);

        Picasso.with(context).load(issue.thumb).placeholder(R.drawable.placeholder).into(event_image);

        TextView textView = (TextView) convertView.findViewById(R.id.issue_title);
        // Parses the stored yyyy-MM-dd text and rewrites it as an upper-cased English month
        // abbreviation, day and year. If parsing fails, only the colour is set and the title keeps
        // its earlier text.
        SimpleDateFormat date_formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date final_date = date_formatter1.parse(issue.pub_date);
            SimpleDateFormat date_formatter11 =  new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
            textView.setText(date_formatter11.format(final_date).toUpperCase());
            textView.setTextColor(context.getResources().getColor(R.color.date_color));
        } catch (Exception e) {
            textView.setTextColor(context.getResources().getColor(R.color.date_color));
            e.printStackTrace();
        }


        textView = (TextView) convertView.findViewById(R.id.issue_rating_number);
        textView.setText("Pages: " + issue.number_pages);
        textView.setTextColor(context.getResources().getColor(R.color.pages_color));


        TextView download_button = (TextView) convertView.findViewById(R.id.download_button);
        TextView view_button = (TextView) convertView.findViewById(R.id.view_button);
        ImageView delete_button = (ImageView) convertView.findViewById(R.id.delete_button);
        download_button.setOnClickListener(this);
        view_button.setOnClickListener(this);
        delete_button.setOnClickListener(this);
        // Tags carry position + 101, and onClick subtracts 100 to get back the id read above: row
        // 2 is tagged 103 and looks up id 3.
        download_button.setTag(position + 101);
        view_button.setTag(position + 101);
        delete_button.setTag(position + 101);


        // A downloaded issue is detected only by an entry named after issue_id. When it exists,
        // download is hidden and view and delete are shown; otherwise the reverse.
        File sdcard = new File(context.getExternalFilesDir(""), "" + issue.issue_id);    

        if (sdcard.exists()) {
            download_button.setVisibility(View.GONE);
            view_button.setVisibility(View.VISIBLE);
            delete_button.setVisibility(View.VISIBLE);
        } else {
            download_button.setVisibility(View.VISIBLE);
            view_button.setVisibility(View.GONE);
            delete_button.setVisibility(View.GONE);
        }
        return convertView;

    }

    @Override
    public void onClick(View view) {
        // The unboxing cast needs the Integer tag set in getView. Download and view both call
        // goToIssue, and only delete calls deleteIssue.
        int tag = (Integer) view.getTag();
        if (view.getId() == R.id.delete_button) {
            Issue issue = Issue.findById(Issue.class, tag - 100);
            ((IssueTableActivity)context).deleteIssue(issue);
        } else if (view.getId() == R.id.view_button) {
            Issue issue = Issue.findById(Issue.class, tag - 100);
            ((IssueTableActivity)context).goToIssue(issue);
        } else if (view.getId() == R.id.download_button) {
            Issue issue = Issue.findById(Issue.class, tag - 100);
            ((IssueTableActivity)context).goToIssue(issue);
        } 
    }
    
}
