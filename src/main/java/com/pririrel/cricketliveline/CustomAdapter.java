package com.pririrel.cricketliveline;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one MatchModel per row in the matches_row_list layout.
 */
public class CustomAdapter extends ArrayAdapter<MatchModel> {

    public CustomAdapter(Activity activity, ArrayList<MatchModel> dataSet) {
        // ArrayAdapter uses this layout only in its default getView; the override below inflates
        // the same layout itself.
        super(activity, R.layout.matches_row_list, dataSet);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // If there's no view to reuse, inflate a brand new view for row
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Passing parent with attachToRoot false applies the row's XML layout params, while
            // the list still adds the row itself.
            convertView = inflater.inflate(R.layout.matches_row_list, parent, false);
        }
        // Get the data items for this position
        MatchModel m = getItem(position);
        // Find views within the recycled template's layout
        TextView date = (TextView) convertView.findViewById(R.id.date);
        TextView type = (TextView) convertView.findViewById(R.id.type);
        TextView start_time = (TextView) convertView.findViewById(R.id.start_time);
        TextView venue = (TextView) convertView.findViewById(R.id.venue);
        TextView status = (TextView) convertView.findViewById(R.id.status);
        TextView team1 = (TextView) convertView.findViewById(R.id.team1);
        TextView team2 = (TextView) convertView.findViewById(R.id.team2);
        // Populate the data for this template with the data from the data object
        date.setText(m.getDate());
        // Type and description are joined with no separator, so any spacing has to come from the
        // data.
        type.setText(m.getType() + m.getDescription());
        start_time.setText(m.getStartTime());
        venue.setText(m.getVenue());
        status.setText(m.getStatus());
        team1.setText(m.getTeam1());
        team2.setText(m.getTeam2());

        // Return the completed view to render on screen
        return convertView;
    }
}
