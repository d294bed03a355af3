/*
 * Reads one stat from a leaderboard path outside /api. Retrofit leaves a null name out of the
 * query.
 */
package com.solrodor.model.rest

import com.solrodor.model.Stat
import retrofit.Callback
import retrofit.http.GET
import retrofit.http.Query

interface RestStat {
    class StatsList {
        var stat: Stat? = null
    }

    @GET("/leaderboard/stats")
    fun get(@Query("name") eventName: String?,
            callback: Callback<StatsList>)
}
