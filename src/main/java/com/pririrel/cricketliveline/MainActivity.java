/*
 * Shows the matches list and, when a row is tapped, passes that match's id to HomeFragment.update.
 * onCreate binds a CustomAdapter to the activity's matches list before any data exists, then
 * queues a Volley GET for matches.json through AppController. When the response arrives, the
 * listener parses it into MatchModel entries, appends them to that same list and tells the adapter
 * to redraw. The click handler reads the same list by position, so rows and list indices always
 * line up. A failed request is logged and shown as a long toast, and the list stays empty.
 */
package com.pririrel.cricketliveline;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pririrel.cricketliveline.Network.AppConfig;
import com.pririrel.cricketliveline.Network.AppController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the matches list above the live-match pane. Tapping a match follows it there.
 */
public class MainActivity extends FragmentActivity {
    private String TAG = "MainActivity";
    /**
     * Shared by the adapter, the click handler and the response listener; it starts empty and is
     * only appended to once the server answers.
     */
    private ArrayList<MatchModel> matches = new ArrayList<MatchModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ListView matches_list = (ListView) findViewById(R.id.matches_list);
        matches_list.setAdapter(new CustomAdapter(this, matches));
        matches_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built on the same list, so the row position is the index into
                // matches.
                HomeFragment.update(MainActivity.this, matches.get(position).getId());
            }
        });

        // Volley runs the request off the main thread and calls either listener back on the main
        // thread, so onCreate returns before any rows exist.
        StringRequest strReq = new StringRequest(Request.Method.GET,
                AppConfig.get_matches_url(), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // Expects a top-level JSON array of match objects; a body that is not an array
                    // throws here and no rows are added.
                    JSONArray matches_array = new JSONArray(response);
                    for (int i = 0; i < matches_array.length(); i++) {
                        JSONObject m = matches_array.getJSONObject(i);
                        // Every key is required: a missing key or a non-integer id throws
                        // JSONException, which ends the loop, so entries parsed before it stay in
                        // the list.
                        matches.add(new MatchModel(m.getInt("id"), m.getString("date"),
                                m.getString("type"), m.getString("description"),
                                m.getString("start_time"), m.getString("venue"),
                                m.getString("status"), m.getString("team1"), m.getString("team2")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((CustomAdapter) matches_list.getAdapter()).notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Matches Error: " + error.getMessage());
                // error.toString() includes the exception class, so a refused connection shows
                // text that contains ConnectException.
                Toast.makeText(MainActivity.this,
                        error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        // The tag lets requests queued under "req_matches" be cancelled together through the
        // queue's tag-based cancel.
        AppController.getInstance().addToRequestQueue(strReq, "req_matches");
    }
}
