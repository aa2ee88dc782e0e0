/*
 * Lists Issue records from a list the caller passes in, one row per record, with a single
 * placeholder row when the list is empty. Each row shows the thumbnail, publication date and page
 * count. It offers download, or view and delete, depending on whether the issue's file exists in
 * the app's external files directory. Button clicks return through onClick, which maps the tag
 * back to a list index and passes the record to the hosting IssueTableActivity, so the Context
 * must be that activity.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MyLibraryAdapter extends BaseAdapter implements  View.OnClickListener{

    private Context context;
    private LayoutInflater inflater;
    ArrayList<Issue> current_array;

    public MyLibraryAdapter(Context context, ArrayList<Issue> arr) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        current_array = arr;

    }

    @Override
    public int getCount() {
      int array_count = current_array.size();
      // An empty list still reports one row, the empty cell that getView builds.
      if (array_count == 0) array_count = 1;
      return array_count;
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

      View v;

      if (current_array.size() == 0) {
        // The empty cell is used exactly as inflated, and no text is set on it here.
        v = inflater.inflate(R.layout.cell_issue_empty, null);
      } else {

        // A new row is inflated on every call, and convertView is not reused.
        v = inflater.inflate(R.layout.cell_issue, null);

        // Rows index the list directly, so row n shows current_array.get(n).
        Issue issue = current_array.get(position);

        ImageView event_image = (ImageView) v.findViewById(R.id.event_image);
        Picasso.with(context).load(issue.thumb).placeholder(R.drawable.placeholder).into(event_image);

        TextView textView = (TextView) v.findViewById(R.id.issue_title);
        // Turns yyyy-MM-dd text into an upper-cased English month abbreviation, day and year. On a
        // parse error the title text is left unset and only the colour applies.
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


        textView = (TextView) v.findViewById(R.id.issue_rating_number);
        textView.setText("Pages: " + issue.number_pages);
        textView.setTextColor(context.getResources().getColor(R.color.pages_color));

        TextView download_button = (TextView) v.findViewById(R.id.download_button);
        TextView view_button = (TextView) v.findViewById(R.id.view_button);
        ImageView delete_button = (ImageView) v.findViewById(R.id.delete_button);
        download_button.setOnClickListener(this);
        view_button.setOnClickListener(this);
        delete_button.setOnClickListener(this);
        // Tags hold position + 100, and onClick subtracts 100 to get the list index back: row 4 is
        // tagged 104 and reads current_array.get(4).
        download_button.setTag(position + 100);
        view_button.setTag(position + 100);
        delete_button.setTag(position + 100);

        // An entry named after issue_id in the external files directory marks the issue as
        // downloaded. It switches the row from the download button to the view and delete buttons.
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

          
      }

      return v;

    }

    @Override
    public void onClick(View view) {
        // The unboxing cast needs the Integer tag set in getView. Download and view both call
        // goToIssue, and only delete calls deleteIssue.
        int tag = (Integer) view.getTag();
        if (view.getId() == R.id.delete_button) {
            Issue issue = current_array.get(tag - 100);
            ((IssueTableActivity)context).deleteIssue(issue);
        } else if (view.getId() == R.id.view_button) {
            Issue issue = current_array.get(tag - 100);
            ((IssueTableActivity)context).goToIssue(issue);
        } else if (view.getId() == R.id.download_button) {
            Issue issue = current_array.get(tag - 100);
            ((IssueTableActivity)context).goToIssue(issue);
        } 
    }
    
}
