/*
 * Declares the Retrofit call that fetches steps consolidations, sending a days_ago count and a
 * time zone name as query parameters; results arrive through the callback.
 */
package com.solrodor.model.rest

import com.solrodor.model.StepsConsolidation
import retrofit.Callback
import retrofit.http.GET
import retrofit.http.Query

interface RestStepsConsolidation {
    class StepsConsolidationList {
        var stepsConsolidations: List<StepsConsolidation>? = null
    }

    @GET("/api/steps_consolidations")
    fun get(@Query("days_ago") days: Int?,
            @Query("time_zone") timeZone: String,
            callback: Callback<StepsConsolidationList>)
}
