/*
 * Builds the server URLs by appending fixed paths to URL_BASE. Each getter reads URL_BASE at call
 * time, so reassigning it affects only later requests; match_id is inserted exactly as given.
 */
package com.pririrel.cricketliveline.Network;

/**
 * Addresses of the live-score server. URL_BASE is a setting: by default this machine.
 */
public class AppConfig {
    public static String URL_BASE = "http://localhost:8080/";

    public static String get_matches_url() {
        return URL_BASE + "matches.json";
    }

    public static String get_match_url(String match_id) {
        return URL_BASE + "match/" + match_id + "/details.json";
    }

    public static String get_score_board_url(String match_id) {
        return URL_BASE + "match/" + match_id + "/scoreboard.json";
    }

    public static String get_lean_back_url(String match_id) {
        return URL_BASE + "match/" + match_id + "/leanback.json";
    }
}
