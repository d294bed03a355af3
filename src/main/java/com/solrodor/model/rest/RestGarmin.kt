package com.solrodor.model.rest

import retrofit.Callback
import retrofit.client.Response
import retrofit.http.Body
import retrofit.http.POST

interface RestGarmin {
    class ConnectResponse {
        @JvmField var isConnected: Boolean = false
    }

    /**
     * Whether the user's Garmin account is linked on the server; the body is empty.
     */
    @POST("/api/garmin/connected")
    fun checkConnected(@Body body: Any,
                       callback: Callback<ConnectResponse>)

    @POST("/api/garmin/disconnect")
    fun disconnect(@Body body: Any,
                   callback: Callback<Response>)
}
