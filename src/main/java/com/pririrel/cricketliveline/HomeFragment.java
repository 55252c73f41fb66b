/*
 * Shows one live cricket match and refreshes it on a timer. onCreateView inflates the layout and
 * stores each view in a static field, so the static update() and the three static task classes can
 * reach the views without a fragment instance. onCreateView must therefore run before update(),
 * which reads view and those fields. update() records the match id in m_id and starts a Handler
 * loop. Every 30 s the loop launches MatchDetailsTask, ScoreBoardDetailsTask and LeanBackTask, and
 * each one queues a Volley GET. Their response listeners, delivered by Volley on the main thread,
 * write into the shared views; onDestroy ends the loop.
 */
package com.pririrel.cricketliveline;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pririrel.cricketliveline.Network.AppConfig;
import com.pririrel.cricketliveline.Network.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Reassigned on every onCreateView, so the static fields always point into the most recently
     * inflated layout; update() looks up toss_won_tv through it again.
     */
    static View view;

    static TextView vs_top_tv;
    /**
     * Each loop tick turns the spinner on, and each of the three response or error callbacks turns
     * it off, so the first request to finish hides it while the other two may still be pending.
     */
    static SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Row 1 and row 2 of the batting table: R is runs, B is balls, s4 and s6 are counts of fours
     * and sixes, all filled by LeanBackTask from the "batsman" array.
     */
    static TextView toss_won_tv, status_tv, bowler_name_tv, batsman_name1, batsman_name2, R_batsman1, B_batsman1, s4_batsman1,s6_batsman1, R_batsman2,
    B_batsman2, s4_batsman2, s6_batsman2, prev_overs;
    /**
     * Innings slots are chosen by innings number: 1 and 3 fill the two batting-team score labels,
     * 2 and 4 fill the two bowling-team ones.
     */
    static TextView battingteam_name_tv, bowlingteam_name_tv, battingteam_score_inning1, battingteam_score_inning2, bowlingteam_score_inning1, bowlingteam_score_inning2, last_wicket_tv, fav_team_name;
    /**
     * Star icons beside the two team names; at most one is filled, and update() empties both.
     */
    static ImageView batting_fav,bowling_fav;
    /** Runs the polling loop of the latest update() call. */
    static Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.homee, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_home);

        vs_top_tv = (TextView) view.findViewById(R.id.vs_top_tv);
        toss_won_tv = (TextView) view.findViewById(R.id.toss_won_tv);

        battingteam_name_tv = (TextView) view.findViewById(R.id.battingteam_name_tv);
        bowlingteam_name_tv = (TextView) view.findViewById(R.id.bowlingteam_name_tv);
        battingteam_score_inning1 = (TextView) view.findViewById(R.id.battingteam_score_inning1);
        battingteam_score_inning2 = (TextView) view.findViewById(R.id.battingteam_score_inning2);
        bowlingteam_score_inning1 = (TextView) view.findViewById(R.id.bowlingteam_score_inning1);
        bowlingteam_score_inning2 = (TextView) view.findViewById(R.id.bowlingteam_score_inning2);
        last_wicket_tv = (TextView) view.findViewById(R.id.last_wicket_tv);
        fav_team_name = (TextView) view.findViewById(R.id.fav_team_name);
        prev_overs = (TextView) view.findViewById(R.id.prev_overs_tv);

        bowler_name_tv = (TextView) view.findViewById(R.id.bowler_name_tv);
        batsman_name1 = (TextView) view.findViewById(R.id.batsman_name1);
        batsman_name2 = (TextView) view.findViewById(R.id.batsman_name2);
        R_batsman1 = (TextView) view.findViewById(R.id.R_batsman1);
        R_batsman2 = (TextView) view.findViewById(R.id.R_batsman2);
        B_batsman1 = (TextView) view.findViewById(R.id.B_batsman1);
        B_batsman2 = (TextView) view.findViewById(R.id.B_batsman2);
        s4_batsman1 = (TextView) view.findViewById(R.id.s4_batsman1);
        s4_batsman2 = (TextView) view.findViewById(R.id.s4_batsman2);
        s6_batsman1 = (TextView) view.findViewById(R.id.s6_batsman1);
        s6_batsman2 = (TextView) view.findViewById(R.id.s6_batsman2);
        status_tv = (TextView) view.findViewById(R.id.status_tv);

        bowling_fav = (ImageView) view.findViewById(R.id.bowling_fav);
        batting_fav = (ImageView) view.findViewById(R.id.batting_fav);

        // Both stars copy the team label's text as it is at click time. MatchDetailsTask sets
        // fav_team_name to team1 only while it is empty.
        batting_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever the label holds at click time, so a click before the first
                // scoreboard response copies the layout's initial text, not a team name.
                fav_team_name.setText(battingteam_name_tv.getText());
                // Filling one star and emptying the other keeps the two stars in step with the
                // single fav_team_name value.
                batting_fav.setImageResource(R.drawable.ic_star_filled);
                bowling_fav.setImageResource(R.drawable.ic_star_empty);
            }
        });

        bowling_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the batting star: the bowling team becomes the favourite and the
                // batting star is emptied.
                fav_team_name.setText(bowlingteam_name_tv.getText());
                bowling_fav.setImageResource(R.drawable.ic_star_filled);
                batting_fav.setImageResource(R.drawable.ic_star_empty);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling loop, which holds the activity's context.
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds the id being followed. The loop's Runnable reads it at each tick instead of capturing
     * it, so the id from the latest update() is the one fetched.
     */
    static class m_id{
        /**
         * Stays 0 until update() is first called.
         */
        private static int match_id;

        public static int getMatch_id() {
            return match_id;
        }

        public static void setMatch_id(int match_id) {
            m_id.match_id = match_id;
        }
    }

    /**
     * Stores the id, clears the favourite, stops the loop of an earlier call, then refreshes the
     * first time after 30 s and every 30 s after that.
     */
    public static void update(final Context context, int id){
        // Throws NullPointerException if onCreateView has not yet set view.
        toss_won_tv = (TextView) view.findViewById(R.id.toss_won_tv);
        // Stored before the loop starts, so the first tick, 30 s later, already uses this id.
        m_id.setMatch_id(id);
        // A new follow has no favourite yet: the first refresh sets the default, team1.
        fav_team_name.setText("");
        // Both stars are emptied to match the cleared favourite; MatchDetailsTask later fills only
        // the name, not a star.
        batting_fav.setImageResource(R.drawable.ic_star_empty);
        bowling_fav.setImageResource(R.drawable.ic_star_empty);
        // Without this, each update() call would add another loop on a separate Handler, and the
        // requests per 30 s would grow with every call.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // new Handler() binds to the calling thread's Looper, so update() must be called from a
        // thread that has one, such as the main thread.
        handler = new Handler();
        // Refresh all match data every 30 seconds
        handler.postDelayed(new Runnable(){
            // Each tick shows the spinner, starts the three tasks with the id read now, then
            // reposts itself. The next tick does not wait for responses: an update() at time 0
            // fires at 30 s, 60 s, 90 s and so on.
            public void run(){
                swipeRefreshLayout.setRefreshing(true);
                new MatchDetailsTask(context,m_id.getMatch_id()).execute();
                new ScoreBoardDetailsTask(context,m_id.getMatch_id()).execute();
                new LeanBackTask(context,m_id.getMatch_id()).execute();
                // Reposting last keeps the loop running until removeCallbacksAndMessages clears it
                // in update() or onDestroy().
                handler.postDelayed(this, 30000);
            }
        }, 30000);

    }

    /**
     * Fetches the match header: team names, the toss line, the default favourite and the
     * bowling-team label.
     */
    public static class MatchDetailsTask extends AsyncTask<Void,Void,Boolean>{

        private ProgressDialog progressDialog;
        private String TAG = "HomeLiveTask";
        private int match_id;
        private Context context;

        /**
         * The id is fixed when the task is built at a loop tick; a later update() does not change
         * it.
         */
        public MatchDetailsTask(Context context,int m_id){
            this.context = context;
            this.match_id = m_id;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Only adds the request to Volley's queue and returns at once. The network call and
            // the UI writes happen later in the listeners, not in this background thread.
            queueRequest();
            return true;
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        private void queueRequest() {
            // match_id + "" turns the int into its decimal string, e.g. 1234 becomes "1234", and
            // AppConfig builds the URL from it.
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    AppConfig.get_match_url(match_id+""), new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "Register Response: " + response);
                    try {
                        // A missing key anywhere below throws JSONException. Labels set before the
                        // failing key keep their new text and those after keep their old text,
                        // e.g. a response without "toss" still updates vs_top_tv.
                        JSONObject json_response = new JSONObject(response);
                        JSONObject team2_obj = json_response.getJSONObject("team2");

                        String team1 = json_response.getJSONObject("team1").getString("name");
                        String team2 = team2_obj.getString("name");

                        // With team1 "A" and team2 "B" the header reads "A VS B".
                        vs_top_tv.setText(team1 + " VS " + team2);

                        JSONObject toss_obj = json_response.getJSONObject("toss");
                        String toss_winner = toss_obj.getString("winner");
                        // decision is later tested with matches("Batting"), a whole-string regex
                        // match. Only exactly "Batting" counts as batting first; any other value,
                        // including "batting", takes the bowling branch.
                        String decision = toss_obj.getString("decision");

                        toss_won_tv.setText(toss_winner + " won the toss and opt to " + decision);

                        // default fav team
                        if (fav_team_name.length() == 0)
                            fav_team_name.setText(team1);

                        //set bowling team name: team2 when team1 won the toss and chose
                        // Batting or team2 won it and chose Bowling, otherwise team1.
                        if(toss_winner.equals(team1) == decision.matches("Batting"))
                            bowlingteam_name_tv.setText(team2);
                        else
                            bowlingteam_name_tv.setText(team1);

                        // Hides the spinner even if the other two requests of this tick are still
                        // in flight.
                        swipeRefreshLayout.setRefreshing(false);

                    } catch (JSONException e){
                        // On a malformed body the trace is printed, the spinner is cleared, and
                        // the loop retries on the next tick.
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Shows the error's toString() in a long toast using the task's context. The
                    // loop keeps running, so a failing server produces a toast every 30 s.
                    Log.e(TAG, "Registration Error: " + error.getMessage());
                    Toast.makeText(context,
                            error.toString(), Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Volley reads getParams only to build a request body, which a GET does not
                    // send, so this empty map does not change the request.
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }

            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "req_homefragment");

        }
    }

    /**
     * Fetches the innings list and fills the four score labels, marking the innings in progress
     * with " *" and bold.
     */
    public static class ScoreBoardDetailsTask extends AsyncTask<Void,Void,Boolean>{

        private ProgressDialog progressDialog;
        private String TAG = "ScoreBoardTask";
        private int match_id;
        private Context context;

        public ScoreBoardDetailsTask(Context context,int m_id){
            this.context = context;
            this.match_id = m_id;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            queueRequest();
            return true;
        }

        @Override
        protected void onCancelled() {
        }

        private void queueRequest() {
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    AppConfig.get_score_board_url(match_id+""), new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "Register Response: " + response);
                    try {
                        JSONObject json_response = new JSONObject(response);
                        JSONArray inningsArray = json_response.getJSONArray("Innings");
                        JSONObject inning1 = null;
                        JSONObject inning2 = null;
                        JSONObject inning3 = null;
                        JSONObject inning4 = null;

                        // Matches entries by innings_id, so array order does not matter. Ids
                        // outside 1 to 4 are ignored, and a repeated id keeps the last entry with
                        // that id.
                        for(int i=0;i<inningsArray.length();i++) {
                            JSONObject tempObj = inningsArray.getJSONObject(i);
                            if (tempObj.getInt("innings_id") == 1)
                                inning1 = tempObj;
                            if (tempObj.getInt("innings_id") == 2)
                                inning2 = tempObj;
                            if (tempObj.getInt("innings_id") == 3)
                                inning3 = tempObj;
                            if (tempObj.getInt("innings_id") == 4)
                                inning4 = tempObj;
                        }

                        //get the score1 of the batting team(inning1)
                        if(inning1!=null) {
                            // The batting-team label always names the side that batted in innings
                            // 1, not the side batting now.
                            battingteam_name_tv.setText(inning1.getString("bat_team_name"));
                            String score = inning1.getString("score");
                            String wkts = inning1.getString("wkts");
                            String ovr = inning1.getString("ovr");
                            // The live innings is chosen by the array's length, not by id. With
                            // two entries, ids 1 and 2, innings 1 shows as "Inn 1: 250/8(50.0)" in
                            // normal weight and innings 2 as "Inn 2: 120/3(25.4) *" in bold.
                            if (inningsArray.length() == 1) {
                                battingteam_score_inning1.setText("Inn 1: " + score + "/" + wkts + "(" + ovr + ")" + " *");
                                // Adds bold to the label's current typeface for the innings in
                                // progress.
                                battingteam_score_inning1.setTypeface(battingteam_score_inning1.getTypeface(), Typeface.BOLD);
                            }

                            else {
                                battingteam_score_inning1.setText("Inn 1: " + score + "/" + wkts + "(" + ovr + ")");
                                // Typeface.create with NORMAL removes the bold set on an earlier
                                // tick; without it a finished innings would stay bold because the
                                // same TextView is reused across ticks.
                                battingteam_score_inning1.setTypeface(Typeface.create(battingteam_score_inning1.getTypeface(), Typeface.NORMAL));
                            }
                        }
                        else
                            battingteam_score_inning1.setText("");
                        //get the score2 of the bowling team(inning2)
                        if(inning2!=null) {
                            // Innings 2 goes to the first bowling-team label.
                            String score = inning2.getString("score");
                            String wkts = inning2.getString("wkts");
                            String ovr = inning2.getString("ovr");
                            if (inningsArray.length() == 2) {
                                // Setting the typeface before or after the text gives the same
                                // result.
                                bowlingteam_score_inning1.setTypeface(bowlingteam_score_inning1.getTypeface(), Typeface.BOLD);
                                bowlingteam_score_inning1.setText("Inn 2: " + score + "/" + wkts + "(" + ovr + ")" + " *");
                            }

                            else {
                                bowlingteam_score_inning1.setTypeface(Typeface.create(bowlingteam_score_inning1.getTypeface(), Typeface.NORMAL));
                                bowlingteam_score_inning1.setText("Inn 2: " + score + "/" + wkts + "(" + ovr + ")");
                            }
                        }
                        else
                            bowlingteam_score_inning1.setText("");
                        //get the score3 of the batting team(inning3)
                        if(inning3!=null) {
                            // Innings 3 goes to the batting team's second label, chosen by innings
                            // number alone, whoever actually batted.
                            String score = inning3.getString("score");
                            String wkts = inning3.getString("wkts");
                            String ovr = inning3.getString("ovr");
                            if (inningsArray.length() == 3) {
                                battingteam_score_inning2.setTypeface(battingteam_score_inning2.getTypeface(), Typeface.BOLD);
                                battingteam_score_inning2.setText("Inn 3: " + score + "/" + wkts + "(" + ovr + ")" + " *");
                            }

                            else {
                                battingteam_score_inning2.setTypeface(Typeface.create(battingteam_score_inning2.getTypeface(), Typeface.NORMAL));
                                battingteam_score_inning2.setText("Inn 3: " + score + "/" + wkts + "(" + ovr + ")");
                            }
                        }
                        else
                            battingteam_score_inning2.setText("");
                        //get the score4 of the bowling team(inning4)
                        if(inning4!=null) {
                            // Innings 4 fills the bowling team's second label and is the only
                            // innings marked live when there are four entries.
                            String score = inning4.getString("score");
                            String wkts = inning4.getString("wkts");
                            String ovr = inning4.getString("ovr");
                            if (inningsArray.length() == 4) {
                                bowlingteam_score_inning2.setTypeface(bowlingteam_score_inning2.getTypeface(), Typeface.BOLD);
                                bowlingteam_score_inning2.setText("Inn 4: " + score + "/" + wkts + "(" + ovr + ")" + " *");
                            }

                            else {
                                bowlingteam_score_inning2.setTypeface(Typeface.create(bowlingteam_score_inning2.getTypeface(), Typeface.NORMAL));
                                bowlingteam_score_inning2.setText("Inn 4: " + score + "/" + wkts + "(" + ovr + ")");
                            }
                        }
                        else
                            bowlingteam_score_inning2.setText("");

                        // Reached only when every getString above succeeded; otherwise the catch
                        // clears the spinner.
                        swipeRefreshLayout.setRefreshing(false);

                    } catch (JSONException e){
                        // A missing "Innings" array or a missing score, wkts or ovr key lands
                        // here, leaving later labels with their previous text.
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Same handling as the match-details error: log, toast, hide the spinner, and
                    // retry on the next tick.
                    Log.e(TAG, "Registration Error: " + error.getMessage());
                    Toast.makeText(context,
                            error.toString(), Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }

            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "req_homefragment");

        }
    }

    /**
     * Fetches the live snapshot: last wicket, previous overs, current bowler, both batsmen and the
     * match status.
     */
    public static class LeanBackTask extends AsyncTask<Void,Void,Boolean>{

        private ProgressDialog progressDialog;
        private String TAG = "LeanBackTask";
        private int match_id;
        private Context context;

        public LeanBackTask(Context context,int m_id){
            this.context = context;
            this.match_id = m_id;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            queueRequest();
            return true;
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
        }

        private void queueRequest() {
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    AppConfig.get_lean_back_url(match_id+""), new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "Register Response: " + response);
                    try {
                        JSONObject json_response = new JSONObject(response);
                        // Joins two fields as "<name> at <score>"; a missing key throws before any
                        // label in this response is changed.
                        last_wicket_tv.setText(json_response.getString("last_wkt_name") + " at " + json_response.getString("last_wkt_score"));

                        prev_overs.setText(json_response.getString("prev_overs"));

                        JSONArray bowler_array = json_response.getJSONArray("bowler");

                        // Only the first bowler entry is shown. An empty array makes
                        // getJSONObject(0) throw JSONException, so the batsmen and status keep
                        // their previous values.
                        bowler_name_tv.setText(bowler_array.getJSONObject(0).getString("name"));

                        JSONArray batsman_array = json_response.getJSONArray("batsman");
                        // At least one batsman is required; an empty array throws here and skips
                        // the rest of the update.
                        JSONObject batsman1 = batsman_array.getJSONObject(0);
                        // With one batsman, as just after a wicket, the second row is cleared.
                        JSONObject batsman2 = batsman_array.length() > 1 ? batsman_array.getJSONObject(1)
                                : new JSONObject().put("name", "").put("r", "").put("b", "").put("4s", "").put("6s", "");

                        // getString also returns numeric JSON values as text, e.g. 45 runs becomes
                        // "45".
                        batsman_name1.setText(batsman1.getString("name"));
                        R_batsman1.setText(batsman1.getString("r"));
                        B_batsman1.setText(batsman1.getString("b"));
                        s4_batsman1.setText(batsman1.getString("4s"));
                        s6_batsman1.setText(batsman1.getString("6s"));

                        // When the placeholder was used, every field of row 2 is set to "",
                        // blanking the departed batsman's figures.
                        batsman_name2.setText(batsman2.getString("name"));
                        R_batsman2.setText(batsman2.getString("r"));
                        B_batsman2.setText(batsman2.getString("b"));
                        s4_batsman2.setText(batsman2.getString("4s"));
                        s6_batsman2.setText(batsman2.getString("6s"));

                        // Read last, so a failure in any earlier field leaves the status line
                        // unchanged for this tick.
                        status_tv.setText(json_response.getJSONObject("header").getString("status"));

                        // As in the other tasks, whichever response finishes first hides the
                        // spinner.
                        swipeRefreshLayout.setRefreshing(false);

                    } catch (JSONException e){
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Logs and toasts the failure. Labels keep their last values until a later
                    // tick succeeds.
                    Log.e(TAG, "Registration Error: " + error.getMessage());
                    Toast.makeText(context,
                            error.toString(), Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Empty map; it is not sent with this GET request.
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }

            };
            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "LeanBackTask");

        }
    }
}
