/*
 * Shows saved page files as a grid, three to a row, and lets each one be marked or deleted. The
 * file list given to the constructor is also handed to DataManager. Beside it, DataManager's
 * current_array_selected holds a 0 or 1 flag for the file at the same index, so the two lists must
 * keep the same length and order. Each row is built fresh, and each slot gets click listeners that
 * capture its file index. A delete removes the file from disk and from both lists, then asks the
 * hosting IssueTableActivity to refresh.
 */
package com.selvimex.npaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.selvimex.npaper.data_manager.DataManager;

import java.io.File;
import java.util.ArrayList;

public class MyFavoritesAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    ArrayList<File> current_array;

    public MyFavoritesAdapter(Context context, ArrayList<File> arr) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        current_array = arr;
        // The same list object is shared, not copied, so deletes made by this adapter are seen
        // through DataManager and by the caller.
        DataManager.sharedManager().current_array = current_array;
        for(int i = 0; i < arr.size(); i++) {
          // Inserts a 1 at each index from 0 to n-1, so every file starts selected. Flags already
          // in the list are pushed behind the new ones rather than replaced.
          DataManager.sharedManager().current_array_selected.add(i, 1);
        }

    }

    @Override
    public int getCount() {
      int array_count;
      // The row count is the ceiling of size / 3. For example, 7 files give 2 full rows plus 1 for
      // the leftover file, 3 rows in all, while 6 files give exactly 2.
      if (current_array.size() % 3 == 0) {
        array_count = current_array.size()/3;
      } else {
        array_count = current_array.size()/3 + 1;
      }
      // With no files, one row is still reported so that getView can show the empty message.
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
    public View getView(final int position, View convertView, ViewGroup parent) {

      View v;

      if (current_array.size() == 0) {
        // Every call inflates a new view and never reuses convertView, so listeners and visibility
        // never carry over from another row.
        v = inflater.inflate(R.layout.cell_issue_empty, null);
        TextView text_view = (TextView) v.findViewById(R.id.issue_title);
        text_view.setText("Unfortunately you don't have any favorite pages at the moment.");
      } else {

        v = inflater.inflate(R.layout.cell_issue_favorites, null);

        // Slot one of row p holds file index p*3, so row 2 starts at index 6.
        if (position * 3 < current_array.size()) {  
              v.findViewById(R.id.event_layout_1).setVisibility(View.VISIBLE);
              final File file = current_array.get(position * 3);
              ImageView event_image = (ImageView) v.findViewById(R.id.event_image_1);
              // Thumbnails are decoded at 150 by 180 pixels instead of full size.
              Picasso.with(context).load(file).resize(150, 180).into(event_image);

              final ImageView event_selected = (ImageView) v.findViewById(R.id.event_selected_1);
              RelativeLayout event_delete = (RelativeLayout) v.findViewById(R.id.event_btn_delete_1);

              // Only a 0 flag changes the check mark here. With a 1 it keeps whatever visibility
              // the layout gives it.
              if (DataManager.sharedManager().current_array_selected.get(position * 3) == 0) {
                event_selected.setVisibility(View.INVISIBLE);
              }

              event_image.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  // Toggles the flag by removing the entry at this index and inserting the new
                  // value in its place. This keeps the list length and every other index
                  // unchanged, and the check mark is shown or hidden to match.
                  if (DataManager.sharedManager().current_array_selected.get(position * 3) == 1) {
                    event_selected.setVisibility(View.INVISIBLE);
                    DataManager.sharedManager().current_array_selected.remove(position * 3);
                    DataManager.sharedManager().current_array_selected.add(position * 3,0);
                  } else {
                    event_selected.setVisibility(View.VISIBLE);
                    DataManager.sharedManager().current_array_selected.remove(position * 3);
                    DataManager.sharedManager().current_array_selected.add(position * 3,1);
                  }
               }
              });

              event_delete.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  // Deletes the file from storage, then removes it and its flag from the lists. The
                  // index and file are the ones captured when this row was built.
                  file.delete();
                  // Removing an entry shifts every later file and flag down by one, so indices
                  // captured in other rows' listeners no longer match their files until those rows
                  // are built again. The file and its flag are removed at the same index to keep
                  // the lists aligned, and refresh_favorites runs only after both lists change.
                  current_array.remove(position * 3);
                  DataManager.sharedManager().current_array_selected.remove(position * 3);
                  // Reports the deletion to the tracker that DataManager holds, before the screen
                  // refreshes.
                  DataManager.sharedManager().trackEvent("SavedPages", "delete", "", -1);
                  DataManager.sharedManager().current_array = current_array;
                  ((IssueTableActivity)context).refresh_favorites();
               }
              });


            } else {
              // INVISIBLE rather than GONE keeps the empty slot's space, so a short last row keeps
              // its other slots in their columns.
              v.findViewById(R.id.event_layout_1).setVisibility(View.INVISIBLE);
            }


            // The second slot repeats the first with offset 1, so row 2 uses index 7.
            if (position * 3 + 1 < current_array.size()) {  
              v.findViewById(R.id.event_layout_2).setVisibility(View.VISIBLE);
              final File file = current_array.get(position * 3 + 1);
              ImageView event_image = (ImageView) v.findViewById(R.id.event_image_2);
              Picasso.with(context).load(file).resize(150, 180).into(event_image);

              final ImageView event_selected = (ImageView) v.findViewById(R.id.event_selected_2);
              RelativeLayout event_delete = (RelativeLayout) v.findViewById(R.id.event_btn_delete_2);

              if (DataManager.sharedManager().current_array_selected.get(position * 3 + 1) == 0) {
                event_selected.setVisibility(View.INVISIBLE);
              }

              event_image.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  if (DataManager.sharedManager().current_array_selected.get(position * 3 + 1) == 1) {
                    event_selected.setVisibility(View.INVISIBLE);
                    DataManager.sharedManager().current_array_selected.remove(position * 3 + 1 );
                    DataManager.sharedManager().current_array_selected.add(position * 3 + 1,0);
                  } else {
                    event_selected.setVisibility(View.VISIBLE);
                    DataManager.sharedManager().current_array_selected.remove(position * 3 + 1);
                    DataManager.sharedManager().current_array_selected.add(position * 3 + 1,1);
                  }
               }
              });

              event_delete.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  file.delete();
                  // This is the same delete as in the first slot, at index p*3 + 1, and it shifts
                  // the later entries in the same way.
                  current_array.remove(position * 3 + 1);
                  DataManager.sharedManager().current_array_selected.remove(position * 3 + 1);
                  DataManager.sharedManager().trackEvent("SavedPages", "delete", "", -1);
                  DataManager.sharedManager().current_array = current_array;
                  ((IssueTableActivity)context).refresh_favorites();
               }
              });


            } else {
              v.findViewById(R.id.event_layout_2).setVisibility(View.INVISIBLE);
            }


            // The third slot uses offset 2, so row 2 ends at index 8. A row is full only when the
            // size is larger than p*3 + 2.
            if (position * 3 + 2 < current_array.size()) {  
              v.findViewById(R.id.event_layout_3).setVisibility(View.VISIBLE);
              final File file = current_array.get(position * 3 + 2);
              ImageView event_image = (ImageView) v.findViewById(R.id.event_image_3);
              Picasso.with(context).load(file).resize(150, 180).into(event_image);

              final ImageView event_selected = (ImageView) v.findViewById(R.id.event_selected_3);
              RelativeLayout event_delete = (RelativeLayout) v.findViewById(R.id.event_btn_delete_3);

              if (DataManager.sharedManager().current_array_selected.get(position * 3 + 2) == 0) {
                event_selected.setVisibility(View.INVISIBLE);
              }

              event_image.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  if (DataManager.sharedManager().current_array_selected.get(position * 3 + 2) == 1) {
                    event_selected.setVisibility(View.INVISIBLE);
                    DataManager.sharedManager().current_array_selected.remove(position * 3 + 2);
                    DataManager.sharedManager().current_array_selected.add(position * 3 + 2,0);
                  } else {
                    event_selected.setVisibility(View.VISIBLE);
                    DataManager.sharedManager().current_array_selected.remove(position * 3 + 2);
                    DataManager.sharedManager().current_array_selected.add(position * 3 + 2,1);
                  }
               }
              });

              event_delete.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                  file.delete();
                  current_array.remove(position * 3 + 2);
                  DataManager.sharedManager().current_array_selected.remove(position * 3 + 2);
                  DataManager.sharedManager().trackEvent("SavedPages", "delete", "", -1);
                  DataManager.sharedManager().current_array = current_array;
                  ((IssueTableActivity)context).refresh_favorites();
               }
              });


            } else {
              v.findViewById(R.id.event_layout_3).setVisibility(View.INVISIBLE);
            }


      }

      return v;

    }

}
