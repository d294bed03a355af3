/*
 * Declares the Retrofit call that fetches group rankings for a named event, and the list type its
 * JSON reply fills.
 */
package com.solrodor.model.rest

import com.solrodor.model.GroupRanking
import retrofit.Callback
import retrofit.http.GET
import retrofit.http.Query

interface RestGroupRanking {
    class GroupRankingsList {
        var groupRankings: List<GroupRanking>? = null
    }

    @GET("/leaderboard/group_rankings")
    fun queryForEvent(@Query("name") eventName: String,
                      callback: Callback<GroupRankingsList>)
}
