/*
 * Declares Retrofit calls that upload one steps block and fetch blocks, either by a day count and
 * time zone or from a given start value.
 */
package com.solrodor.model.rest

import com.solrodor.model.StepsBlock
import retrofit.Callback
import retrofit.http.Body
import retrofit.http.GET
import retrofit.http.POST
import retrofit.http.Query

interface RestStepsBlock {
    /**
     * Under the underscore naming policy, the block sits under a steps_block key, both in the
     * upload and in the reply it receives.
     */
    class Wrapper(var stepsBlock: StepsBlock)

    class StepsBlockList {
        var stepsBlocks: List<StepsBlock>? = null
    }

    @POST("/api/steps_blocks")
    fun create(@Body stepsBlock: Wrapper,
               callback: Callback<Wrapper>)

    @GET("/api/steps_blocks")
    fun get(@Query("days") days: Int?,
            @Query("time_zone") timeZone: String,
            callback: Callback<StepsBlockList>)

    @GET("/api/steps_blocks")
    fun getFrom(@Query("from") from: String,
                callback: Callback<StepsBlockList>)
}
