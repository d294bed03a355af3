/*
 * Declares refresh, implemented by LeaderboardAdapter to reload its data.
 */
package com.solrodor.walkingchallenge.app.leaderboard

interface Refreshable {
    fun refresh()
}
