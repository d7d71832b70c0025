/*
 * Mutable holder for one promoted app's dashboard values, filled by AppDashboardStatsRequester. A
 * fresh instance means unknown state, no rating and zero totals.
 */
package com.quameto.android.solitaires;

/**
 * One promoted app's line of the main menu dashboard.
 */
public class AppDashboardStatsData {
    static final int STATE_NOT_INSTALLED = 0;
    static final int STATE_UNKNOWN = 1;
    static final int STATE_INSTALLED = 2;

    /** 0 not installed, 2 installed with statistics, other values unknown. */
    public int appState = STATE_UNKNOWN;
    /** Integer.MIN_VALUE when there is no rating. */
    public int rating = Integer.MIN_VALUE;
    /** Its sign tells whether the rating went up or down. */
    public int ratingTrend;
    public int totalPlayed;
    public int totalSolved;
}
