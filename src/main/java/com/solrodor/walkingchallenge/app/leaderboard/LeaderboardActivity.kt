/*
 * Hosts the leaderboard screen. It reads from the launching intent whether to show the group
 * board, and titles the screen with the active event's title, or "Leaderboard" when there is none.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.os.Bundle

import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

class LeaderboardActivity : ThemeableActivity() {
    var isGroupLeaderboard = false

    private fun getEventTitle(): String? {
        return UserService(this).currentUser?.activeAttendance?.event?.title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to the individual leaderboard when the intent has no such extra.
        isGroupLeaderboard = intent.getBooleanExtra("IsGroupLeaderboard", false)

        setContentView(R.layout.activity_leaderboard)

        setTitle(getEventTitle() ?: "Leaderboard")
    }
}
