/*
 * Runs MainActivity under Robolectric against a JDK HttpServer on a free localhost port. The
 * server serves files from stubs/ or per-test bodies, and the tests check list rows, the
 * live-match pane, toasts and polling. Each test points AppConfig.URL_BASE at the server, taps
 * rows and moves the simulated main-looper clock. It uses waitFor because Volley answers arrive
 * from other threads. The server, the bodies map and the hits log are static and shared by all
 * tests, and they are cleared before each test.
 */
package com.pririrel.cricketliveline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririrel.cricketliveline.Network.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs the app through MainActivity against a local server that serves the stubs/ files. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Bodies that a test serves in place of the stubs/ file at the same path. */
    static Map<String, String> bodies = new HashMap<String, String>();
    /** Paths that the server was asked for. */
    static List<String> hits = new Vector<String>();
    /**
     * Set once the server has started, because the OS chooses the port.
     */
    static int port;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void serveStubs() throws Exception {
        // Port 0 asks the OS for any free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Runs on the server's own thread, which is why hits is a synchronized Vector.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            // Resolved against the working directory, so tests must run from the directory that
            // contains stubs/.
            File file = new File("stubs" + path);
            boolean found = bodies.containsKey(path) || file.isFile();
            // A body in bodies takes priority over the file; with neither, the reply is "Not
            // found" with status 404.
            byte[] body = bodies.containsKey(path) ? bodies.get(path).getBytes()
                    : found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @Before
    public void pointAtServer() {
        // Clearing here stops one test's overrides and request log from leaking into the next.
        bodies.clear();
        hits.clear();
        AppConfig.URL_BASE = "http://localhost:" + port + "/";
    }

    void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The stub matches.json is expected to hold two matches; row 0 is match 1 and row 1 is
        // match 2.
        waitFor(() -> list().getChildCount() == 2);
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.matches_list);
    }

    /** Taps a row, as a user does, then moves the clock on to the first poll. */
    void follow(int row) {
        // Goes through the activity's OnItemClickListener, so HomeFragment.update gets that row's
        // match id.
        list().performItemClick(list().getChildAt(row), row, row);
        poll();
    }

    static void poll() {
        // Runs every main-looper task due within the next 30 simulated seconds, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** Lets the main looper run in real time until done, for ten seconds at most. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Allows at most 200 rounds of 50 ms, about ten seconds; idle() runs the Volley callbacks
        // that other threads posted meanwhile.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Joins with single spaces, so five empty fields give four spaces, as the last test expects.
     */
    String texts(int... ids) {
        String texts = text(ids[0]);
        for (int i = 1; i < ids.length; i++)
            texts += " " + text(ids[i]);
        return texts;
    }

    boolean bold(int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Bold can come from the typeface or from the paint's fake-bold flag, so both are checked.
        return view.getTypeface().isBold() || view.getPaint().isFakeBoldText();
    }

    int starColour(int id) {
        BitmapDrawable star = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
        // Samples the centre pixel as ARGB, which the star tests compare with amber 0xFFFFC107 and
        // grey 0xFF9E9E9E.
        return star.getBitmap().getPixel(star.getBitmap().getWidth() / 2, star.getBitmap().getHeight() / 2);
    }

    @Test
    public void startShowsMatchesFromServer() throws Exception {
        launch();
        View row = list().getChildAt(0);
        assertEquals("17 Dec 2026", text(row, R.id.date));
        assertEquals("T20, 2nd Match", text(row, R.id.type));
        assertEquals("14:00", text(row, R.id.start_time));
        assertEquals("Eden Gardens, Kolkata", text(row, R.id.venue));
        assertEquals("Australia won by 12 runs", text(row, R.id.status));
        assertEquals("India", text(row, R.id.team1));
        assertEquals("Australia", text(row, R.id.team2));
        assertEquals("England", text(list().getChildAt(1), R.id.team1));
    }

    @Test
    public void failedMatchesRequestShowsToast() throws Exception {
        // Opening then closing a socket leaves a port with nothing listening, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppConfig.URL_BASE = "http://localhost:" + closed.getLocalPort() + "/";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        assertEquals(0, list().getCount());
    }

    @Test
    public void followFillsPaneFromServer() throws Exception {
        launch();
        follow(1);
        // The pane fills from asynchronous responses, so the test waits until three of its fields
        // have text before it asserts.
        waitFor(() -> !text(R.id.vs_top_tv).isEmpty() && !text(R.id.battingteam_name_tv).isEmpty()
                && !text(R.id.status_tv).isEmpty());
        assertEquals("England VS New Zealand", text(R.id.vs_top_tv));
        assertEquals("New Zealand won the toss and opt to Batting", text(R.id.toss_won_tv));
        assertEquals("England", text(R.id.fav_team_name));
        assertEquals("England", text(R.id.bowlingteam_name_tv));
        assertEquals("New Zealand", text(R.id.battingteam_name_tv));
        assertEquals("Inn 1: 312/10(98.4)", text(R.id.battingteam_score_inning1));
        assertEquals("Inn 2: 288/10(90.1)", text(R.id.bowlingteam_score_inning1));
        assertEquals("Inn 3: 16/1(7.0) *", text(R.id.battingteam_score_inning2));
        assertEquals("", text(R.id.bowlingteam_score_inning2));
        assertEquals("Latham at 9/1", text(R.id.last_wicket_tv));
        assertEquals("0 0 1 0 0 4 | 0 0 0 W 0 0", text(R.id.prev_overs_tv));
        assertEquals("Anderson", text(R.id.bowler_name_tv));
        assertEquals("Conway 11 25 2 0", texts(R.id.batsman_name1, R.id.R_batsman1, R.id.B_batsman1,
                R.id.s4_batsman1, R.id.s6_batsman1));
        assertEquals("Williamson 4 17 0 0", texts(R.id.batsman_name2, R.id.R_batsman2, R.id.B_batsman2,
                R.id.s4_batsman2, R.id.s6_batsman2));
        assertEquals("Day 3: England trail by 40 runs", text(R.id.status_tv));
        assertFalse(HomeFragment.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void followingAgainReplacesLoopAndDestroyStopsIt() throws Exception {
        launch();
        // Tapping row 0 and then row 1 in quick succession must leave only match 2 being fetched.
        list().performItemClick(list().getChildAt(0), 0, 0);
        follow(1);
        waitFor(() -> !text(R.id.vs_top_tv).isEmpty() && !text(R.id.battingteam_name_tv).isEmpty()
                && !text(R.id.status_tv).isEmpty());
        // Exactly one request for match 2's details in this window shows that a single loop is
        // running for it.
        assertEquals(1, Collections.frequency(hits, "/match/2/details.json"));
        controller.destroy();
        // After destroy, advancing the clock and giving the network threads time must not fetch
        // match 2 again.
        poll();
        Thread.sleep(500);
        assertEquals(1, Collections.frequency(hits, "/match/2/details.json"));
    }

    @Test
    public void starsPickFavouriteTeam() throws Exception {
        launch();
        follow(1);
        waitFor(() -> !text(R.id.battingteam_name_tv).isEmpty() && !text(R.id.bowlingteam_name_tv).isEmpty());
        activity.findViewById(R.id.batting_fav).performClick();
        assertEquals("New Zealand", text(R.id.fav_team_name));
        // The chosen side's star turns amber and the other turns grey.
        assertEquals(0xFFFFC107, starColour(R.id.batting_fav));
        assertEquals(0xFF9E9E9E, starColour(R.id.bowling_fav));
        ((TextView) activity.findViewById(R.id.vs_top_tv)).setText("");
        poll();
        waitFor(() -> !text(R.id.vs_top_tv).isEmpty());
        assertEquals("New Zealand", text(R.id.fav_team_name));
        activity.findViewById(R.id.bowling_fav).performClick();
        assertEquals("England", text(R.id.fav_team_name));
        assertEquals(0xFFFFC107, starColour(R.id.bowling_fav));
        assertEquals(0xFF9E9E9E, starColour(R.id.batting_fav));
        // Following another match resets the favourite to that match's first team, India, and
        // greys the bowling star.
        follow(0);
        waitFor(() -> text(R.id.vs_top_tv).startsWith("India"));
        assertEquals("India", text(R.id.fav_team_name));
        assertEquals(0xFF9E9E9E, starColour(R.id.bowling_fav));
    }

    @Test
    public void bowlingTeamFollowsToss() throws Exception {
        launch();
        follow(0);
        // Each case lists the toss winner, the decision and the expected bowling team; for
        // example, India (W) winning and batting makes Australia bowl.
        String[][] cases = {{"India (W)", "Batting", "Australia"}, {"India (W)", "Bowling", "India (W)"},
                {"Australia", "Batting", "India (W)"}, {"Australia", "Bowling", "Australia"}};
        for (String[] toss : cases) {
            // Replaces match 1's details for this round; the wait on the toss text confirms that
            // the new body was applied before the check.
            bodies.put("/match/1/details.json", "{\"team1\":{\"name\":\"India (W)\"},\"team2\":{\"name\":\"Australia\"},"
                    + "\"toss\":{\"winner\":\"" + toss[0] + "\",\"decision\":\"" + toss[1] + "\"}}");
            poll();
            waitFor(() -> text(R.id.toss_won_tv).equals(toss[0] + " won the toss and opt to " + toss[1]));
            assertEquals(toss[0] + " " + toss[1], toss[2], text(R.id.bowlingteam_name_tv));
        }
    }

    @Test
    public void currentInningsIsStarredAndBold() throws Exception {
        launch();
        follow(0);
        waitFor(() -> !text(R.id.bowlingteam_score_inning1).isEmpty());
        assertEquals("Inn 1: 186/6(20.0)", text(R.id.battingteam_score_inning1));
        assertFalse(bold(R.id.battingteam_score_inning1));
        // Match 1 is in its second innings, so that line gets " *" and bold while innings 1 stays
        // plain.
        assertEquals("Inn 2: 174/8(20.0) *", text(R.id.bowlingteam_score_inning1));
        assertTrue(bold(R.id.bowlingteam_score_inning1));
        assertEquals("", text(R.id.battingteam_score_inning2));

        follow(1);
        waitFor(() -> !text(R.id.battingteam_score_inning2).isEmpty());
        assertEquals("Inn 2: 288/10(90.1)", text(R.id.bowlingteam_score_inning1));
        assertFalse(bold(R.id.bowlingteam_score_inning1));
        assertFalse(bold(R.id.battingteam_score_inning1));
        // Match 2 is in its third innings, so only that line is marked.
        assertTrue(bold(R.id.battingteam_score_inning2));
    }

    @Test
    public void unknownMatchShowsToastsAndStopsSpinner() throws Exception {
        launch();
        // No stub exists for match 99, so every request gets a 404, which Volley reports as
        // ServerError; the test expects three toasts and the spinner stopped.
        HomeFragment.update(activity, 99);
        poll();
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("com.android.volley.ServerError", ShadowToast.getTextOfLatestToast());
        assertFalse(HomeFragment.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void singleBatsmanClearsSecondRow() throws Exception {
        launch();
        follow(0);
        waitFor(() -> !text(R.id.status_tv).isEmpty());
        // A single batsman in the leanback body must empty the second batsman's row instead of
        // leaving the old values.
        bodies.put("/match/1/leanback.json", "{\"last_wkt_name\":\"Bumrah\",\"last_wkt_score\":\"174/9\","
                + "\"prev_overs\":\"W\",\"bowler\":[{\"name\":\"Cummins\"}],\"header\":{\"status\":\"Over\"},"
                + "\"batsman\":[{\"name\":\"Kuldeep\",\"r\":\"3\",\"b\":\"5\",\"4s\":\"0\",\"6s\":\"0\"}]}");
        poll();
        waitFor(() -> text(R.id.last_wicket_tv).equals("Bumrah at 174/9"));
        assertEquals("W", text(R.id.prev_overs_tv));
        assertEquals("Cummins", text(R.id.bowler_name_tv));
        assertEquals("Kuldeep 3 5 0 0", texts(R.id.batsman_name1, R.id.R_batsman1, R.id.B_batsman1,
                R.id.s4_batsman1, R.id.s6_batsman1));
        assertEquals("    ", texts(R.id.batsman_name2, R.id.R_batsman2, R.id.B_batsman2,
                R.id.s4_batsman2, R.id.s6_batsman2));
        assertEquals("Over", text(R.id.status_tv));
    }
}
