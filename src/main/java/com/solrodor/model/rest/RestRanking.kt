/*
 * Declares the Retrofit call that fetches rankings for a named event; the parsed list arrives
 * through the callback rather than as a return value.
 */
package com.solrodor.model.rest

import com.solrodor.model.Ranking
import retrofit.Callback
import retrofit.http.GET
import retrofit.http.Query

interface RestRanking {
    class RankingsList {
        var rankings: List<Ranking>? = null
    }

    @GET("/leaderboard/rankings")
    fun queryForEvent(@Query("name") eventName: String,
                      callback: Callback<RankingsList>)
}
