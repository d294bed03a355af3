/*
 * Fetches the event list for one app name; the list arrives asynchronously on the callback.
 */
package com.solrodor.model.rest

import com.solrodor.model.Event
import retrofit.Callback
import retrofit.http.GET
import retrofit.http.Query

interface RestEvent {
    class EventList {
        var events: List<Event>? = null
    }

    @GET("/api/events")
    fun get(@Query("app") app: String,
            callback: Callback<EventList>)
}
