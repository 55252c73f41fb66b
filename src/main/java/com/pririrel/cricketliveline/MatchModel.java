/*
 * Holds the fields of one match as MainActivity parses them from matches.json, for CustomAdapter
 * to show in a row. Every field is set once in the constructor and has no setter, so an entry
 * never changes after it is built.
 */
package com.pririrel.cricketliveline;

/**
 * One entry of the matches list, as CustomAdapter shows it in a row.
 */
public class MatchModel {
    private int id;
    private String date, type, description, start_time, venue, status, team1, team2;

    /**
     * Arguments follow the order in which MainActivity reads the JSON keys; strings are kept as
     * given, including null.
     */
    public MatchModel(int id, String date, String type, String description, String start_time,
                      String venue, String status, String team1, String team2) {
        this.id = id;
        this.date = date;
        this.type = type;
        this.description = description;
        this.start_time = start_time;
        this.venue = venue;
        this.status = status;
        this.team1 = team1;
        this.team2 = team2;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getStartTime() {
        return start_time;
    }

    public String getVenue() {
        return venue;
    }

    public String getStatus() {
        return status;
    }

    public String getTeam1() {
        return team1;
    }

    public String getTeam2() {
        return team2;
    }
}
